package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.ralvinia.smartcircle.client.constants.AlarmConstants;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.AlarmActivity;
import com.ralvinia.smartcircle.client.ui.HomeActivity;
import com.ralvinia.smartcircle.client.ui.TermsActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

/** The alarm screen and its unlock without a PIN (with one: PinScreenTest), and the alarm on a restart. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AlarmScreenTest {

    private Application app;

    @Before
    public void newProcess() {
        // a static of the app that outlives a test's screens
        RalviNiaSmartCircleClientApplication.isAlarmActivityInFront = false;
    }

    /** The terms agreed (the app then listens for the cable), armed, then the cable pulled. */
    private AlarmActivity alarmFromPulledCable() {
        app = AppHost.start(AppHost.SUPPORTED_SDK);
        AppHost.follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        shadowOf(app).clearNextStartedActivities();
        SettingsFacade.updateBooleanSetting(app, "eventHeadphonesRemoval", true);
        SettingsFacade.updateBooleanSetting(app, "armedMode", true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        return AppHost.follow(AlarmActivity.class);
    }

    /** A tap in the middle of the screen (the title bar at its top takes touches of its own). */
    private static void touch(AlarmActivity alarm) {
        float x = alarm.getWindow().getDecorView().getWidth() / 2f;
        float y = alarm.getWindow().getDecorView().getHeight() / 2f;
        alarm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        alarm.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pulledCableShowsTheAlarmUntilTheFinishBroadcast() {
        AlarmActivity alarm = alarmFromPulledCable();
        assertEquals("HeadPhonesRemoval", SettingsFacade.getStringSetting(app, "LastEventOccurred"));
        assertTrue(RalviNiaSmartCircleClientApplication.isAlarmActivityInFront);
        assertFalse(alarm.isFinishing());

        app.sendBroadcast(new Intent(AlarmConstants.ALARM_ACTIVITY_FINISH_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void unlockWithoutPinStopsTheAlarmAndKeepsTheNewestHundredPhotos() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartCircleDisplay");
        photos.mkdirs();
        for (int i = 0; i < 103; i++) {
            new File(photos, String.format("PicAlarm_20240101%06d.jpg", i)).createNewFile();
        }
        touch(alarmFromPulledCable());
        assertFalse(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        assertEquals("PinEnterSuccess", SettingsFacade.getStringSetting(app, "LastEventOccurred"));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the three oldest go
        String[] kept = photos.list();
        Arrays.sort(kept);
        assertEquals(100, kept.length);
        assertArrayEquals(new String[] {"PicAlarm_20240101000003.jpg", "PicAlarm_20240101000102.jpg"},
                new String[] {kept[0], kept[99]});
    }

    @Test
    public void restartRaisesTheAlarmOnlyWhenArmed() {
        app = AppHost.start(AppHost.SUPPORTED_SDK);
        shadowOf(app).clearNextStartedActivities();
        SettingsFacade.updateBooleanSetting(app, "eventHeadphonesRemoval", true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        assertNull(shadowOf(app).getNextStartedActivity());

        SettingsFacade.updateBooleanSetting(app, "armedMode", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        assertEquals("DeviceRestart", SettingsFacade.getStringSetting(app, "LastEventOccurred"));
        AppHost.follow(AlarmActivity.class);
    }
}
