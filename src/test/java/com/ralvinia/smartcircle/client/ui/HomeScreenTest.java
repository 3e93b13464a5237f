/*
 * Robolectric tests of the Home screen in managed mode. They cover the status lines that
 * InfoService fills, the debug toggle in the title menu, and where Home's buttons lead. Each test
 * gets Home from AppHost.managedHome and reads its views directly. Tests that run InfoService
 * destroy it themselves, since this class has no @After. Started activities are checked in the
 * order they were started, because each getNextStartedActivity call consumes one.
 */
package com.ralvinia.smartcircle.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.services.InfoService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPopupMenu;

/** Home in managed mode, reached from the launcher: Terms, Agree, wizard, skip device admin. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HomeScreenTest {

    /**
     * Set by home(), so every test calls home() before using it.
     */
    private Application app;

    private HomeActivity home() {
        HomeActivity home = AppHost.managedHome();
        app = home.getApplication();
        return home;
    }

    /**
     * The id must belong to a TextView, or the cast fails.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void statusLinesFillFromInfoServiceAndTheDebugItemTogglesItsTitle() {
        HomeActivity home = home();
        // Home asked for InfoService; it runs as Android runs it
        ServiceController<InfoService> service = AppHost.run(app, InfoService.class);
        // 600 ms of main-looper time is given for the service's results to reach the status lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals("Managed mode", text(home, R.id.tvAppMode));
        assertEquals("Fixture/Position: XX/XX", text(home, R.id.tvFixPos));
        assertEquals("Location key: ******-XXXXXX", text(home, R.id.tvLocation));
        assertEquals("Managers around: 0", text(home, R.id.tvManagers));
        // Only the prefixes are checked here, since the SSID and the version text come from the
        // environment.
        assertTrue(text(home, R.id.tvSSID).startsWith("SSID: "));
        assertTrue(text(home, R.id.tvBuildVer).startsWith("Ver: "));

        // The title's right-hand view opens a popup menu, which is read back from the shadow.
        home.findViewById(R.id.id_title_right).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.id_set_debug, 0);
        // The debug item's title flips to the OFF wording as soon as debug is turned on.
        assertEquals(home.getString(R.string.ui_Set_debug_to_OFF), menu.getMenu().getItem(0).getTitle().toString());
        // The mode line shows the debug state only after main-looper time passes, so 5 s are idled
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Managed mode (debug)", text(home, R.id.tvAppMode));
        // A second selection turns debug off, and the title goes back to the ON wording.
        menu.getMenu().performIdentifierAction(R.id.id_set_debug, 0);
        assertEquals(home.getString(R.string.ui_Set_debug_to_ON), menu.getMenu().getItem(0).getTitle().toString());
        service.destroy();
    }

    @Test
    public void statusLinesStillComeWhenTheWifiManagerRefusesTheConnectionInfo() {
        HomeActivity home = home();
        ServiceController<InfoService> service = AppHost.run(app, InfoService.class);
        // The permission is withdrawn after the service starts but before the looper runs. This is
        // so that the first status update already meets the refusal.
        shadowOf((WifiManager) service.get().getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // The SSID line falls back to <Not found> and the managers line is still filled.
        assertEquals("SSID: <Not found>", text(home, R.id.tvSSID));
        assertEquals("Managers around: 0", text(home, R.id.tvManagers));
        service.destroy();
    }

    @Test
    public void buttonsOpenThePinScreenEnrolmentAndDeviceAdmin() {
        HomeActivity home = home();

        home.findViewById(R.id.btnArmDisarm).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ArmingDisarmingActivity.class.getName(), next.getComponent().getClassName());
        // Both buttons open the same PIN screen; only the boolean extra tells arming from
        // settings.
        assertTrue(next.getBooleanExtra("ArmDisarmExtra", false));

        home.findViewById(R.id.btnSettings).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(ArmingDisarmingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SettingExtra", false));

        home.findViewById(R.id.buttonEnroll).performClick();
        AppHost.follow(EnrolmentActivity.class);

        // The device admin handler is called directly with its view instead of through a click.
        home.activateAdminMode(home.findViewById(R.id.tvDeviceAdmin));
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());
    }
}
