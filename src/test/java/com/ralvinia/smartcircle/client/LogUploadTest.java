/*
 * Taps the Home screen's logo and checks the log upload against an in-process FTP server whose
 * home is a temporary folder. logoResult starts the app, opens Home, turns on debug if asked, taps
 * the logo and returns the text of the first alert that is not a progress dialog. The tests then
 * look for the log dump both in the FTP folder and in the app's files folder. A login that works
 * leaves the dump only on the server, while a refused one leaves it only on the device.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.HomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** The Home screen's logo sends the logs to the FTP server (LogsToFileFacade's account). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LogUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every test sets this, and stopFtp stops it after each test.
     */
    private FtpServer ftp;

    @After
    public void stopFtp() {
        ftp.stop();
    }

    /** Home, reached once set up; debug turned on from its menu if asked; its logo tapped; the dialog that follows the progress dialog. */
    private static String logoResult(boolean debug) throws Exception {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        SettingsFacade.updateBooleanSetting(app, "AppSetupReady", true);
        shadowOf(app).clearNextStartedActivities();
        // showSelf starts Home from the application; follow then builds the activity it started.
        HomeActivity.showSelf(app);
        HomeActivity home = AppHost.follow(HomeActivity.class);
        if (debug) {
            // Debug is turned on through the options menu item, as a user would do it.
            shadowOf(home).clickMenuItem(R.id.id_set_debug);
        }
        home.findViewById(R.id.imageViewLogo).performClick();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded here, which means the wait
            // goes on until the dialog that reports the result appears.
            if (shown instanceof AlertDialog && !(shown instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) shown).getMessage().toString();
            }
        }
        // Returned after 20 seconds without a result dialog, so the test's assertEquals shows this
        // text.
        return "no answer";
    }

    private static File dump(File dir) throws Exception {
        // Walks the folder and its subfolders and takes the first file with the dump prefix, or
        // null; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.filter(f -> f.getFileName().toString().startsWith("RalviNiaSmartCircleClientLog_"))
                    .findFirst().map(Path::toFile).orElse(null);
        }
    }

    @Test
    public void logoSendsTheLogs() throws Exception {
        File home = tmp.newFolder("ftp");
        // The same login the app uses, so the upload is accepted.
        ftp = AppHost.startFtp("client@mail.example", "PLACEHOLDER_PASSWORD", home);
        assertEquals("Congratulations! You sent debugging information successfully", logoResult(false));
        // the dump of the runtime log arrives and is then deleted here
        assertTrue(dump(home) != null);
        // The local dump is deleted after a successful upload.
        assertEquals(null, dump(RuntimeEnvironment.getApplication().getFilesDir()));
    }

    @Test
    public void refusedLoginShowsTheErrorAndKeepsTheLogs() throws Exception {
        File home = tmp.newFolder("ftp");
        // A different password makes the FTP login fail.
        ftp = AppHost.startFtp("client@mail.example", "another password", home);
        assertEquals("Error! Please check your Internet connection or try again", logoResult(false));
        assertEquals(null, dump(home));
        // The dump stays on the device when the upload fails.
        assertTrue(dump(RuntimeEnvironment.getApplication().getFilesDir()) != null);
    }

    @Test
    public void withDebugOnTheSentLogHoldsTheMemoryLines() throws Exception {
        File home = tmp.newFolder("ftp");
        ftp = AppHost.startFtp("client@mail.example", "PLACEHOLDER_PASSWORD", home);
        assertEquals("Congratulations! You sent debugging information successfully", logoResult(true));
        String log = new String(Files.readAllBytes(dump(home).toPath()));
        // The log text serves as the assert message, so a failure shows what was sent.
        assertTrue(log, log.contains("VM Heap Size: ") && log.contains("Total Allocated: "));
    }
}
