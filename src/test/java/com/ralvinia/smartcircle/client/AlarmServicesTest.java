/*
 * Drives the alarm's background services after an unplugged headset in armed mode, and checks what
 * each one leaves behind. That means photo files and their counter, texts caught by the AllTexts
 * shadow, uploads seen by a local Apache FtpServer, a stored position and address, and a tracking
 * loop that outlives a quick stop and restart. Every test first calls pullCableWhileArmed, then
 * builds one service with AppHost.run from the intent the app itself started, and polls with await
 * while idling the main looper. The service, the FTP server and the back end are torn down in
 * stopAll.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;

import com.ralvinia.smartcircle.client.alarm.FtpHelper;
import com.ralvinia.smartcircle.client.alarm.services.AppTrackingService;
import com.ralvinia.smartcircle.client.alarm.services.FtpService;
import com.ralvinia.smartcircle.client.alarm.services.GeoService;
import com.ralvinia.smartcircle.client.alarm.services.PhotoService;
import com.ralvinia.smartcircle.client.alarm.services.SmsService;
import com.ralvinia.smartcircle.client.constants.FtpConstants;
import com.ralvinia.smartcircle.client.constants.GeoConstants;
import com.ralvinia.smartcircle.client.constants.PhotoConstants;
import com.ralvinia.smartcircle.client.constants.SmsConstants;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.TermsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** What the alarm's services do once the armed device's cable is pulled. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AlarmServicesTest.AllTexts.class)
public class AlarmServicesTest {

    /** Robolectric's SmsManager keeps the last text only; this keeps every one (for the whole class: SmsManager is cached). */
    @Implements(SmsManager.class)
    public static class AllTexts extends ShadowSmsManager {
        /**
         * A thread-safe list, because service threads add texts while the test thread polls it;
         * being static, it holds every text sent during the class's run.
         */
        static final List<String> SENT = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            // Records the number and the text joined by one space, so an assertion can check both
            // with a single startsWith.
            SENT.add(to + " " + text);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The one service a test built, destroyed after the test so its worker ends with it.
     */
    private ServiceController<? extends Service> service;
    private FtpServer ftp;
    /**
     * Set only by the test that started the back end, so stopBackend is called only when one runs.
     */
    private boolean backend;

    @After
    public void stopAll() throws Exception {
        if (service != null) {
            service.destroy();
        }
        if (ftp != null) {
            ftp.stop();
        }
        if (backend) {
            AppHost.stopBackend();
        }
    }

    /** The terms agreed (the app then listens for the cable), armed, then the cable pulled. */
    private void pullCableWhileArmed() {
        app = AppHost.start(AppHost.SUPPORTED_SDK);
        AppHost.follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        // Takes every service queued while agreeing to the terms, so later checks and AppHost.run
        // start from what comes after; the loop does nothing but take entries.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services of the app's start
        }
        // The headphone event is enabled and the device armed before the broadcast, so the
        // receiver sees both at once.
        SettingsFacade.updateBooleanSetting(app, "eventHeadphonesRemoval", true);
        SettingsFacade.updateBooleanSetting(app, "armedMode", true);
        // A headset-plug broadcast with state 0 reports the headset as unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Runs the receiver queued on the main looper before the event is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HeadPhonesRemoval", SettingsFacade.getStringSetting(app, "LastEventOccurred"));
    }

    private static boolean await(long millis, BooleanSupplier done) throws InterruptedException {
        // Each round checks the condition first, then the deadline, then idles the main looper so
        // work posted by service threads runs, and sleeps 100 ms; it returns false once past the
        // deadline. With millis 1000 the condition is tried about ten times.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    private static File photoDir() {
        // Storage is marked mounted so the public pictures directory resolves; the folder is
        // created so that its listing is never null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PhotoConstants.PHOTO_DIR);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void photosAreTakenUpToTheCap() throws Exception {
        pullCableWhileArmed();
        File dir = photoDir();
        SettingsFacade.updateBooleanSetting(app, "capturePhoto", true);
        // The counter starts one below the cap, so exactly one photo may be taken: with a cap of N
        // it starts at N-1, and the first picture brings it to N.
        SettingsFacade.updateIntSetting(app, "numberLocalPhotosTaken", PhotoConstants.MAXIMUM_NUMBER_LOCAL_PHOTOS_TAKEN - 1);
        service = AppHost.run(app, PhotoService.class);

        // the picture is saved first, then counted
        assertTrue(await(PhotoConstants.PHOTO_INTERVAL + 5000, () -> dir.list().length == 1
                && SettingsFacade.getIntSettingDefaultZero(app, "numberLocalPhotosTaken") == PhotoConstants.MAXIMUM_NUMBER_LOCAL_PHOTOS_TAKEN));
        // The name is PicAlarm_ followed by a fourteen-digit stamp and .jpg.
        assertTrue(dir.list()[0].matches("PicAlarm_\\d{14}\\.jpg"));
        // at the cap, the next round takes none
        assertFalse(await(PhotoConstants.PHOTO_INTERVAL + 1000, () -> dir.list().length > 1));
    }

    @Test
    public void textsGoToTheNumbersOnlyWhileSmsSendIsOn() throws Exception {
        pullCableWhileArmed();
        // Only slots 2 and 5 hold numbers, and the test expects exactly two texts, in slot order.
        SettingsFacade.updateStringSetting(app, "smsNumber2", "+15550102");
        SettingsFacade.updateStringSetting(app, "smsNumber5", "+15550105");
        service = AppHost.run(app, SmsService.class);

        // smsSend is off until a manager or the config turns it on
        assertFalse(await(SmsConstants.SMS_INTERVAL + 1000, () -> !AllTexts.SENT.isEmpty()));
        // Turned on while the service is already running, so its next round must read the setting
        // afresh.
        SettingsFacade.updateBooleanSetting(app, "smsSend", true);
        assertTrue(await(SmsConstants.SMS_INTERVAL + 5000, () -> AllTexts.SENT.size() == 2));
        assertTrue(AllTexts.SENT.get(0), AllTexts.SENT.get(0).startsWith("+15550102 Alarm: HeadPhonesRemoval"));
        assertTrue(AllTexts.SENT.get(1), AllTexts.SENT.get(1).startsWith("+15550105 Alarm: HeadPhonesRemoval"));
    }

    @Test
    public void photoIsUploadedAndMarkedSentOnlyOnceTheServerTakesIt() throws Exception {
        pullCableWhileArmed();
        File photo = new File(photoDir(), "PicAlarm_20240102030405.jpg");
        // The five bytes begin with the JPEG start-of-image marker; the same bytes are compared on
        // the server side.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        File home = tmp.newFolder("ftp");

        // The server's account has a password other than the app's, so every login fails.
        ftp = AppHost.startFtp(FtpConstants.user, "another password", home);
        service = AppHost.run(app, FtpService.class);
        // Cast to the implementation to read its login statistics.
        DefaultFtpServer refusing = (DefaultFtpServer) ftp;
        // refused twice: the first round is over and the photo is kept for the next one
        assertTrue(await(10000, () -> refusing.getServerContext().getFtpStatistics().getTotalFailedLoginNumber() >= 2));
        // A failed upload leaves the photo where it was.
        assertTrue(photo.exists());

        // A new server on the same port and home directory, now with the password the app sends.
        ftp.stop();
        ftp = AppHost.startFtp(FtpConstants.user, FtpConstants.pass, home);
        // After an upload the local file is renamed from PicAlarm_ to PicUp_, keeping the same
        // stamp.
        assertTrue(await(10000, () -> new File(photo.getParentFile(), "PicUp_20240102030405.jpg").exists()));
        // The upload lands under the FTP home at the path FtpHelper.buildFtpPath gives for the
        // app, under the original file name.
        File arrived = new File(home, FtpHelper.buildFtpPath(app) + "/" + photo.getName());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, Files.readAllBytes(arrived.toPath()));
    }

    @Test
    public void photoTheServerRefusesToStoreIsNotMarkedSent() throws Exception {
        pullCableWhileArmed();
        File photo = new File(photoDir(), "PicAlarm_20240102030405.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        ftp = AppHost.startFtp(FtpConstants.user, FtpConstants.pass, tmp.newFolder("ftp"));
        DefaultFtpServer server = (DefaultFtpServer) ftp;
        // the account may log in but not write
        UserManager users = server.getServerContext().getUserManager();
        // The account keeps its password but loses WritePermission, so the login succeeds and
        // storing is refused.
        BaseUser account = (BaseUser) users.getUserByName(FtpConstants.user);
        account.setPassword(FtpConstants.pass);
        account.setAuthorities(Collections.emptyList());
        users.save(account);
        service = AppHost.run(app, FtpService.class);

        // a second login: the first round is over
        assertTrue(await(10000, () -> server.getServerContext().getFtpStatistics().getTotalLoginNumber() >= 2));
        // A refused store leaves the photo unrenamed.
        assertTrue(photo.exists());
    }

    @Test
    public void positionAndItsAddressAreStored() throws Exception {
        // The back-end replacement runs before the app starts and records what it receives into a
        // temporary file.
        AppHost.startBackend("stubs/backend/backend-data.json", tmp.newFile("saved.json").getPath());
        backend = true;
        pullCableWhileArmed();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(-2.2945);
        // The fix is given as the last known GPS location, not as a live update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        service = AppHost.run(app, GeoService.class);

        // Polls until the stored address contains N, which marks the formatted position as
        // written.
        assertTrue(await(GeoConstants.GEO_INTERVAL + 10000, () -> SettingsFacade.getStringSetting(app, "capturedGeoAddress").contains("N")));
        // Latitude 48.8584 becomes "48.858400 N" and longitude -2.2945 becomes "2.294500 W": six
        // decimals, with the sign turned into a hemisphere letter. The raw coordinates are kept as
        // strings beside it.
        assertEquals("48.858400 N, 2.294500 W", SettingsFacade.getStringSetting(app, "capturedGeoAddress"));
        assertEquals("48.8584", SettingsFacade.getStringSetting(app, "captureGeoDefLatitude"));
        assertEquals("-2.2945", SettingsFacade.getStringSetting(app, "captureGeoDefLongitude"));
    }

    @Test
    public void trackingStartedAgainRightAfterItsStopKeepsRunning() throws Exception {
        pullCableWhileArmed();
        ServiceController<AppTrackingService> tracking = AppHost.run(app, AppTrackingService.class);
        // Kept in the field so stopAll destroys it.
        service = tracking;
        // the alarm stopped, and the next one raised while the loop, past its check, waits for its next tick
        Thread loop = ReflectionHelpers.getField(tracking.get(), "mAppTrackingThread");
        synchronized (tracking.get()) {
            // While the test holds the service's monitor, it polls for up to 5000 one-millisecond
            // sleeps until the loop thread is BLOCKED on a monitor. That way the stop and the new
            // start command both happen before the loop can go on.
            for (int i = 0; i < 5000 && loop.getState() != Thread.State.BLOCKED; i++) Thread.sleep(1);
            AppTrackingService.stop(app);
            // The second start, with start id 2.
            tracking.startCommand(0, 2);
        }
        // Lets the loop run past its next ticks before the check.
        Thread.sleep(2500);
        // The service must not have stopped itself after being started again.
        assertFalse(shadowOf(tracking.get()).isStoppedBySelf());
    }
}
