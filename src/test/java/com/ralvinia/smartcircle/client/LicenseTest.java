/*
 * Registers a licence key from the standalone Home screen and checks which dialog is shown and
 * that no licence results. One test runs the back-end stub, which refuses the key; the other
 * starts none, so the connection fails. Both share register, which walks from Home to the licence
 * screen and presses Register, and waitForDialog, which polls for the exact message.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.ralvinia.smartcircle.client.license.LicenseFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.ArmingDisarmingActivity;
import com.ralvinia.smartcircle.client.ui.HomeActivity;
import com.ralvinia.smartcircle.client.ui.LicenseKeyActivity;
import com.ralvinia.smartcircle.client.ui.TermsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/** Licence registration in standalone mode; the licence server (stubs/backend) always refuses. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LicenseTest {

    @Test
    public void registerShowsTheRefusalAndStoresNoLicence() throws Exception {
        // The stub needs a file to write its data to, even though this test only looks at its
        // answer.
        File saved = File.createTempFile("backend", ".json");
        AppHost.startBackend("stubs/backend/backend-data.json", saved.getPath());
        try {
            Application app = register();
            waitForDialog("The provided license key is invalid. Please try again.");
            assertFalse(LicenseFacade.isLicensed(app));
            // The licence setting still reads XXXXXX-XXXXXX rather than the key entered, so the
            // refused key was not stored.
            assertEquals("XXXXXX-XXXXXX", SettingsFacade.getStringSetting(app, "license"));
        } finally {
            AppHost.stopBackend();
            saved.delete();
        }
    }

    @Test
    public void anUnreachableLicenceServerIsReported() throws Exception {
        // No stub is started here, so the licence request cannot connect.
        Application app = register();
        waitForDialog("Please check your internet connection. It appears that you are not currently connected to the licensing server!");
        assertFalse(LicenseFacade.isLicensed(app));
    }

    /** Standalone Home, Arm / Disarm, the licence screen the PIN screen sends to, a key and Register. */
    private static Application register() {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        AppHost.follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        // Only AppSetupReady is set, not smartCircleMode, so Home opens in standalone mode.
        SettingsFacade.updateBooleanSetting(app, "AppSetupReady", true);
        // Clears leftover started activities so that the follows below see only those started by
        // the Arm / Disarm click.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.btnArmDisarm).performClick();
        AppHost.follow(ArmingDisarmingActivity.class);
        LicenseKeyActivity licence = AppHost.follow(LicenseKeyActivity.class);
        ((EditText) licence.findViewById(R.id.keyPart1)).setText("Q7WX2K");
        ((EditText) licence.findViewById(R.id.keyPart2)).setText("M4PZ9T");
        licence.findViewById(R.id.buttonRegister).performClick();
        return app;
    }

    private static void waitForDialog(String message) throws InterruptedException {
        // Compares the whole message, not just its end, and waits up to about 30 seconds; the
        // assert then reports the last message seen.
        for (int i = 0; i < 300 && !message.equals(latestMessage()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(message, latestMessage());
    }

    private static String latestMessage() {
        // Gives null while no dialog has been shown, so the comparison simply fails and polling
        // goes on.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
