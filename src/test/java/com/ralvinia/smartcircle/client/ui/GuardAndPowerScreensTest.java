/*
 * Robolectric tests that drive the guard, smart power and media screens through the services that
 * open them. Each test starts the app armed with chosen settings and fakes the device state: the
 * foreground app through the shadow ActivityManager, the power state by broadcast, a touch on the
 * service overlay. It then runs a service and builds the activity from the Intent that
 * AppHost.waitForActivity hands back. The foreground fakes are set before the service runs, and
 * again to the app's own package before the guard activity is built. The @After method destroys
 * the kept service controller and clears the static allowance, so no test inherits another test's
 * state.
 */
package com.ralvinia.smartcircle.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.services.AppGuardService;
import com.ralvinia.smartcircle.client.idlearmed.services.PowerService;
import com.ralvinia.smartcircle.client.idlearmed.services.SensorsService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The app guard screen and service, the smart power screen, the media screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GuardAndPowerScreensTest {

    /**
     * Assigned by each test before anything else, because inFront reaches the ActivityManager
     * through it.
     */
    private Application app;
    private ServiceController<?> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        // the allowance is kept in a static, as in the app's process: the next test starts without it
        AppGuardService.setTempAllowed(false);
    }

    /** The activity manager reports this package's app in front. */
    private void inFront(String packageName) {
        // Both lists are replaced with one entry each, so a later call fully switches the
        // foreground app rather than adding to it.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The class part of the component is arbitrary; the tests only compare package names.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(am).setTasks(Collections.singletonList(task));
        shadowOf(am).setProcesses(Collections.singletonList(process(packageName, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        // The pid of 1000 is arbitrary, and the package is the only pkgList entry. Importance is
        // set afterwards because this constructor does not take it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, 1000, new String[] {name});
        process.importance = importance;
        return process;
    }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly. It returns
     * null when none matches, so a missing key shows up as a NullPointerException at the caller's
     * performClick.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void appGuardServiceShowsTheGuardScreenOverAGuardedAppWhichCountsDownToHome() throws Exception {
        // With appGuardMode on and Settings in front, the service should put the guard screen over
        // Settings.
        app = AppHost.startArmed("appGuardMode");
        inFront("com.android.settings");
        service = AppHost.run(app, AppGuardService.class);
        Intent shown = AppHost.waitForActivity(AppGuardActivity.class.getName());
        // The screenName extra carries the package of the guarded app, here the one inFront just
        // reported.
        assertEquals("com.android.settings", shown.getStringExtra("screenName"));
        // The app's own package is put in front before the guard screen is built, so its countdown
        // runs as if the guard covered the screen.
        inFront(app.getPackageName());
        Robolectric.buildActivity(AppGuardActivity.class, shown).setup();
        // The countdown ends by starting a home Intent; the test passes once an ACTION_MAIN start
        // is seen.
        AppHost.waitForActivity(Intent.ACTION_MAIN);
    }

    @Test
    public void guardScreenOpenedWithoutAReasonStillShowsItsKeypad() throws Exception {
        app = AppHost.start(AppHost.SUPPORTED_SDK);
        // No screenName extra is given here; the keypad must still be laid out.
        AppGuardActivity.showSelf(app);
        AppGuardActivity guard = Robolectric.buildActivity(AppGuardActivity.class,
                AppHost.waitForActivity(AppGuardActivity.class.getName())).setup().get();
        assertTrue(button(guard.getWindow().getDecorView(), "1") != null);
    }

    @Test
    public void guardFindsTheForegroundAppBehindItsOwnProcessInTheList() throws Exception {
        app = AppHost.startArmed("appGuardMode");
        // as on Android 5: the tasks list holds the app's own task, processes the foreground one too
        inFront(app.getPackageName());
        // The tasks list from inFront names only the app itself, so Settings can be found only
        // through the process list. There it sits behind the app's own process, which has
        // IMPORTANCE_SERVICE.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                process(app.getPackageName(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE),
                process("com.android.settings", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        service = AppHost.run(app, AppGuardService.class);
        assertEquals("com.android.settings", AppHost.waitForActivity(AppGuardActivity.class.getName()).getStringExtra("screenName"));
    }

    @Test
    public void guardRestartedWhileItsScanSleepsLeavesOneScanLoop() throws Exception {
        app = AppHost.startArmed("appGuardMode");
        // A long scan interval keeps the first instance asleep in its scan when it is destroyed.
        SettingsFacade.updateIntSettingAsString(app, "appGuardScanInterval", 10);
        inFront(app.getPackageName());
        // The first instance is destroyed at once and its controller is dropped; only the
        // restarted one is kept for @After.
        AppHost.run(app, AppGuardService.class).destroy();
        service = AppHost.run(app, AppGuardService.class);
        // Exactly one scan loop may remain for the service after the restart.
        AppHost.assertLoops(AppGuardService.class, 1);
    }

    /** The guard screen over Settings, its keypad code dialed: the PIN screen the app opens. */
    private ArmingDisarmingActivity pinScreenFromTheGuardKeypad() throws Exception {
        app = AppHost.startArmed("appGuardMode");
        SettingsFacade.updateStringSetting(app, "pin", "2468");
        inFront("com.android.settings");
        service = AppHost.run(app, AppGuardService.class);
        Intent shown = AppHost.waitForActivity(AppGuardActivity.class.getName());
        inFront(app.getPackageName());
        AppGuardActivity guard = Robolectric.buildActivity(AppGuardActivity.class, shown).setup().get();
        // Idling the main looper lets the guard screen write its first countdown value, 5, before
        // the keypad is used.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", ((TextView) guard.findViewById(R.id.tvMessageTimeOut)).getText().toString());
        View root = guard.getWindow().getDecorView();
        // The code 1, 3, 9, 7 on the guard keypad closes the guard and starts the PIN screen,
        // which is built from the Intent that follows.
        for (String digit : new String[] {"1", "3", "9", "7"}) {
            button(root, digit).performClick();
        }
        assertTrue(guard.isFinishing());
        return Robolectric.buildActivity(ArmingDisarmingActivity.class,
                AppHost.waitForActivity(ArmingDisarmingActivity.class.getName())).setup().get();
    }

    /** Settings comes back in front; true when the guard screen is shown again within 5 s (scans are 1 s apart). */
    private boolean guardComesBack() throws InterruptedException {
        inFront("com.android.settings");
        // The sleep sits in the loop's update part, so it runs after each pass: 50 passes 100 ms
        // apart give about 5 s.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Intent next;
            // Every started activity is drained on each pass; anything other than the guard screen
            // is skipped.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (AppGuardActivity.class.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void guardScreenKeypadCodeAndPinLetTheAppThrough() throws Exception {
        ArmingDisarmingActivity pin = pinScreenFromTheGuardKeypad();
        ((EditText) pin.findViewById(R.id.etPin)).setText("2468");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler finish before the PIN screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pin.isFinishing());
        // The right PIN sets the temporary allowance, so Settings can stay in front; this is why
        // @After clears it.
        assertFalse(guardComesBack());
    }

    @Test
    public void wrongPinKeepsTheAppGuarded() throws Exception {
        ArmingDisarmingActivity pin = pinScreenFromTheGuardKeypad();
        ((EditText) pin.findViewById(R.id.etPin)).setText("1111");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isFinishing());
        // After a wrong PIN the next scan finds Settings again and the guard screen returns.
        assertTrue(guardComesBack());
    }

    @Test
    public void smartPowerCountdownWhilePowerIsOffClosesWhenPowerIsBack() throws Exception {
        app = AppHost.startArmed("eventPowerRemoval", "eventWarningPower");
        // With eventWarningPowerX at 30, the countdown read below must be above 20 and at most 30.
        // That leaves up to 10 s for the time spent before it is read.
        SettingsFacade.updateIntSettingAsString(app, "eventWarningPowerN", 1);
        SettingsFacade.updateIntSettingAsString(app, "eventWarningPowerX", 30);
        service = AppHost.run(app, PowerService.class);
        // Unplugging while armed for eventPowerRemoval opens the smart power screen.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        SmartPowerActivity warning = Robolectric.buildActivity(SmartPowerActivity.class,
                AppHost.waitForActivity(SmartPowerActivity.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int seconds = Integer.parseInt(((TextView) warning.findViewById(R.id.tvMessageTimeOut)).getText().toString());
        assertTrue("countdown " + seconds, seconds > 20 && seconds <= 30);

        // Plugging back in closes the warning and starts home, and the alarm stays off.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppHost.waitForActivity(Intent.ACTION_MAIN);
        assertTrue(warning.isFinishing());
        assertFalse(SettingsFacade.getBooleanSetting(app, "alarmMode"));
    }

    @Test
    public void mediaScreenShowsTheVideoFromTheDownloadFolderWhenArmedAndIdle() throws Exception {
        // Mounting external storage makes the download folder writable for the test file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File video = new File(Environment.getExternalStorageDirectory(), "Download/sc-quickmedia-landscape.mp4");
        video.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so the assertion also proves the
        // file is new.
        assertTrue(video.createNewFile());
        app = AppHost.startArmed("mediaOn");
        // An idle timeout of 1 (seconds, as SettingsScreenTest notes) keeps the wait for the media
        // screen short.
        SettingsFacade.updateIntSettingAsString(app, "sensorIdleTimeout", 1);
        service = AppHost.run(app, SensorsService.class);
        // a touch on the screen (the service's overlay), then the device is left alone
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The overlay is taken to be the last view added to the window manager, the one
        // SensorsService placed.
        View overlay = windows.get(windows.size() - 1);
        // A single ACTION_DOWN at (1, 1) counts as the touch; after that the device is left idle
        // until the media screen opens.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        VideoActivity media = Robolectric.buildActivity(VideoActivity.class,
                AppHost.waitForActivity(VideoActivity.class.getName())).setup().get();
        VideoView view = (VideoView) media.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The video view must be playing exactly the file created above.
        assertEquals(video.getPath(), shadowOf(view).getVideoPath());
    }
}
