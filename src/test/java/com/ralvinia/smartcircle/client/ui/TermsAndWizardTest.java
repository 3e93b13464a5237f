/*
 * Robolectric tests that walk through a first start. terms() boots the app through AppHost, builds
 * the wizard from the package's launch intent, drops the start request the Application made on its
 * own, and follows the app to the Terms screen. Each test then clicks a button or calls a wizard
 * handler directly. It checks the SettingsFacade flags, the services and activities queued on the
 * Application's shadow, and whether screens finish. The app field is set only inside terms(), so
 * every test must call it first. The shadow's started-activity and started-service queues are read
 * in order, and each read consumes one entry.
 */
package com.ralvinia.smartcircle.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.services.AppGuardService;
import com.ralvinia.smartcircle.client.idlearmed.services.InfoService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Terms and the setup wizard, followed from the launcher on a first start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TermsAndWizardTest {

    /**
     * Null until terms() runs, so any SettingsFacade check made before it would get no Context.
     */
    private Application app;

    /** The launcher on a first start sends the user to the Terms screen. */
    private TermsActivity terms() {
        app = AppHost.start(AppHost.SUPPORTED_SDK);
        // Using the package's launch intent builds the wizard as the launcher would start it;
        // setup() takes it through create, start and resume.
        Robolectric.buildActivity(SetupWizActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(app).getNextStartedActivity(); // the Application's own start asked for Terms too
        return AppHost.follow(TermsActivity.class);
    }

    @Test
    public void agreeStoresTheTermsStartsTheAppAndOpensTheWizard() {
        // performClick runs the button's click listener synchronously, so the setting and the
        // service starts below are already queued when the assertions read them.
        terms().findViewById(R.id.btnAgree).performClick();

        assertTrue(SettingsFacade.getBooleanSetting(app, "smartCircleTerms"));
        // the app's state is created: its services are asked for
        assertEquals(AppGuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // getNextStartedService pops the queue in start order, so this assertion fails if the app
        // starts InfoService before AppGuardService.
        assertEquals(InfoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        SetupWizActivity wizard = AppHost.follow(SetupWizActivity.class);
        assertFalse(wizard.isFinishing());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.btnInstAdmin).getVisibility());
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        TermsActivity terms = terms();
        terms.findViewById(R.id.btnDisagree).performClick();

        assertTrue(terms.isFinishing());
        assertFalse(SettingsFacade.getBooleanSetting(app, "smartCircleTerms"));
        // terms() already consumed the earlier start requests, so null here means disagreeing
        // started no further activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void skippingDeviceAdminLeadsHomeInManagedMode() {
        terms().findViewById(R.id.btnAgree).performClick();
        SetupWizActivity wizard = AppHost.follow(SetupWizActivity.class);
        // The handler is called with a null View, so it must never dereference its argument, or
        // this test throws.
        wizard.skipAdminClicked(null);

        assertTrue(wizard.isFinishing());
        assertTrue(SettingsFacade.getBooleanSetting(app, "AppSetupReady"));
        assertTrue(SettingsFacade.getBooleanSetting(app, "smartCircleMode"));
        HomeActivity home = AppHost.follow(HomeActivity.class);
        assertFalse(home.isFinishing());
        assertTrue(home.findViewById(R.id.buttonEnroll) != null); // the managed layout
    }

    @Test
    public void standaloneModeChosenInTheWizardIsKept() {
        terms().findViewById(R.id.btnAgree).performClick();
        SetupWizActivity wizard = AppHost.follow(SetupWizActivity.class);
        // The mode dialog is an AlertDialog, so the shadow's latest alert gives its buttons; per
        // this test's name and its final assertion, the negative button picks standalone mode.
        wizard.setOperModeClicked(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs work the click posted, such as starting the PIN screen,
        // before the queue is read below.
        shadowOf(Looper.getMainLooper()).idle();
        // the PIN screen sets the PIN and returns, then device admin is skipped
        assertEquals(SetupWizActivity.REQUEST_SET_PIN, shadowOf(wizard).getNextStartedActivityForResult().requestCode);
        // The PIN screen's reply is delivered by hand with RESULT_OK and no data Intent, which the
        // wizard must accept.
        wizard.onActivityResult(SetupWizActivity.REQUEST_SET_PIN, Activity.RESULT_OK, null);
        wizard.skipAdminClicked(null);

        assertTrue(wizard.isFinishing());
        assertTrue(SettingsFacade.getBooleanSetting(app, "AppSetupReady"));
        // Unlike the managed test, the mode flag stays false after skipAdminClicked, so skipping
        // admin must not reset the mode chosen earlier.
        assertFalse(SettingsFacade.getBooleanSetting(app, "smartCircleMode"));
    }

    @Test
    public void displayDSDialogPlayOpensTheStoreAndSkipCloses() {
        terms().findViewById(R.id.btnAgree).performClick();
        SetupWizActivity wizard = AppHost.follow(SetupWizActivity.class);

        wizard.installDSClicked(null);
        // This is a plain Dialog rather than an AlertDialog, so it is taken from ShadowDialog and
        // its buttons are found by id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialogButtonPlay).performClick();
        assertFalse(dialog.isShowing());
        // The store is opened for a result, which lets the wizard react under REQUEST_INSTALL_DS
        // when the user comes back.
        IntentForResult store = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(SetupWizActivity.REQUEST_INSTALL_DS, store.requestCode);
        assertEquals("market://details?id=com.ralvinia.smartcircle.displayds", store.intent.getDataString());

        wizard.installDSClicked(null);
        // A second click builds a new dialog, so it is fetched again instead of reusing the one
        // dismissed above.
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialogButtonSkip).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SettingsFacade.getBooleanSetting(app, "displayDSInstall"));
        assertFalse(wizard.isFinishing()); // the device admin step still waits
    }
}
