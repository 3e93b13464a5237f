/*
 * Robolectric tests of the PIN screen reached from Home in managed mode with the PIN 1234. Typing
 * into the PIN field is enough to trigger the check; only the short-PIN test presses the button.
 * The tests cover arming and disarming, opening Settings, and stopping a running alarm. They also
 * check that a wrong PIN is refused with a toast, and that a too-short PIN is refused without one.
 */
package com.ralvinia.smartcircle.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.alarm.services.AlarmSoundService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The PIN screen, reached from Home (launcher, Terms, wizard, skip device admin). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PinScreenTest {

    private Application app;
    /**
     * Set together with app by home(), which must run first in each test.
     */
    private HomeActivity home;

    /** Home in managed mode, with the PIN a manager's configuration gives the device. */
    private void home() throws Exception {
        home = AppHost.managedHome();
        app = home.getApplication();
        // The PIN is stored after Home is up, so every PIN screen in the test compares against
        // 1234.
        SettingsFacade.updateStringSetting(app, "pin", "1234");
    }

    /**
     * Clicks the given Home button and returns the PIN screen that the click started.
     */
    private ArmingDisarmingActivity pinScreen(int button) {
        home.findViewById(button).performClick();
        return AppHost.follow(ArmingDisarmingActivity.class);
    }

    /**
     * Only sets the text; the tests show that a full-length entry is checked without pressing any
     * button.
     */
    private static void type(ArmingDisarmingActivity pin, String digits) {
        ((EditText) pin.findViewById(R.id.etPin)).setText(digits);
    }

    @Test
    public void rightPinArmsAndThenDisarms() throws Exception {
        home();
        ArmingDisarmingActivity pin = pinScreen(R.id.btnArmDisarm);
        assertEquals("Enter the PIN to arm!", ((TextView) pin.findViewById(R.id.tvPin)).getText().toString());
        type(pin, "1234");
        assertTrue(SettingsFacade.getBooleanSetting(app, "armedMode"));
        assertTrue(pin.isFinishing());

        // The same Home button now asks for disarming, because armedMode is true after the first
        // entry.
        pin = pinScreen(R.id.btnArmDisarm);
        assertEquals("Enter the PIN to disarm!", ((TextView) pin.findViewById(R.id.tvPin)).getText().toString());
        type(pin, "1234");
        assertFalse(SettingsFacade.getBooleanSetting(app, "armedMode"));
    }

    @Test
    public void rightPinOpensSettings() throws Exception {
        home();
        type(pinScreen(R.id.btnSettings), "1234");
        AppHost.follow(SettingsActivity.class);
    }

    @Test
    public void rightPinStopsARunningAlarm() throws Exception {
        home();
        // Headphone removal must be an alarming event before arming, or unplugging would raise
        // nothing.
        SettingsFacade.updateBooleanSetting(app, "eventHeadphonesRemoval", true);
        type(pinScreen(R.id.btnArmDisarm), "1234");
        // the cable is pulled while armed: the app raises the alarm and starts the siren
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        // Every source reports a 60000 ms duration, so the siren's MediaPlayer can prepare
        // whatever it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AlarmSoundService> siren = AppHost.run(app, AlarmSoundService.class);
        // AlarmSoundService is listed as a running service, so a query of running services finds
        // the siren.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AlarmSoundService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // a touch on the alarm screen asks for the PIN
        AlarmActivity alarm = AppHost.follow(AlarmActivity.class);
        // One timestamp serves as both down time and event time of the synthetic touch.
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (10, 10) is the touch that moves the alarm screen to the PIN screen.
        alarm.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        ArmingDisarmingActivity pin = AppHost.follow(ArmingDisarmingActivity.class);
        assertEquals("Enter PIN to stop the alarm!", ((TextView) pin.findViewById(R.id.tvPin)).getText().toString());
        type(pin, "1234");

        assertFalse(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        // A successful PIN entry is recorded as the last event.
        assertEquals("PinEnterSuccess", SettingsFacade.getStringSetting(app, "LastEventOccurred"));
        // Polls up to 50 times 100 ms apart, about 5 s, for the siren service to stop itself.
        for (int i = 0; i < 50 && !shadowOf(siren.get()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(siren.get()).isStoppedBySelf());
        // Stopping the alarm finishes by returning to Home; the siren controller is destroyed by
        // hand because this class has no @After.
        AppHost.follow(HomeActivity.class);
        siren.destroy();
    }

    @Test
    public void wrongPinSaysSo() throws Exception {
        home();
        ArmingDisarmingActivity pin = pinScreen(R.id.btnArmDisarm);
        type(pin, "9999");
        // A wrong four-digit PIN shows the toast and closes the screen without arming.
        assertEquals("Incorrect PIN!", ShadowToast.getTextOfLatestToast());
        assertFalse(SettingsFacade.getBooleanSetting(app, "armedMode"));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void aShortPinIsOnlyRefused() throws Exception {
        home();
        ArmingDisarmingActivity pin = pinScreen(R.id.btnArmDisarm);
        // Two digits do not trigger the check when typed, so the button is pressed explicitly.
        type(pin, "12");
        pin.findViewById(R.id.btnPin).performClick();
        assertFalse(pin.isFinishing());
        assertFalse(SettingsFacade.getBooleanSetting(app, "armedMode"));
        // A null latest toast shows the short PIN was refused silently.
        assertNull(ShadowToast.getLatestToast());
    }
}
