/*
 * Installs and removes fake packages through Robolectric's package manager, tells the app with
 * package broadcasts, then reads back the applications log file. log runs a whole scenario on a
 * fresh app and returns the file's lines in order. The tests check that each event adds one line
 * with a flag of 1 for an install and 0 for a removal. The flag is followed by the package name,
 * label, install time, version name, version code and target SDK.
 */
package com.ralvinia.smartcircle.client.idlearmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.receivers.AppReceiver;
import com.ralvinia.smartcircle.client.logging.ApplicationsLog;
import com.ralvinia.smartcircle.client.ui.TermsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** AppReceiver writes an installed and a removed package to the applications log. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppLogTest {

    /**
     * Agrees to the terms (which registers the app's receivers), then installs ("+name") or removes
     * ("-name") com.example.name in turn; returns the lines of the applications log.
     */
    private static List<String> log(String... events) throws Exception {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        // Agreeing is done by clicking the button, so the app's own click handler registers the
        // receivers.
        AppHost.follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        // Robolectric's manifest reader drops the filter's <data android:scheme="package">, so the
        // broadcast names the manifest receiver that Android's filter match picks
        ComponentName receiver = new ComponentName(app, AppReceiver.class);
        for (String event : events) {
            // The first character picks the action and the rest is the short name; for example,
            // "-game" removes com.example.game.
            String name = event.substring(1);
            if (event.startsWith("+")) {
                // Every field that a log line shows is filled with a fixed value, so the expected
                // text can be matched exactly.
                PackageInfo info = new PackageInfo();
                info.packageName = "com.example." + name;
                info.versionName = "2.1";
                info.versionCode = 21;
                info.firstInstallTime = 1234;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                info.applicationInfo.nonLocalizedLabel = name;
                info.applicationInfo.targetSdkVersion = 22;
                shadowOf(app.getPackageManager()).installPackage(info);
            } else {
                // The package is gone before the broadcast, as on a device. The removal line is
                // still expected to carry the install's details.
                shadowOf(app.getPackageManager()).deletePackage("com.example." + name);
            }
            app.sendBroadcast(new Intent(event.startsWith("+") ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED,
                    Uri.parse("package:com.example." + name)).setComponent(receiver));
            // Idling after each broadcast lets its receiver finish before the next event, which
            // keeps the log lines in event order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The file name comes from ApplicationsLog's own pattern, so the test reads under
        // getFilesDir the same file the app writes.
        return Files.readAllLines(new File(app.getFilesDir(),
                ApplicationsLog.getInstance().generateFilePattern(app)).toPath());
    }

    @Test
    public void installedAndRemovedPackagesAreLogged() throws Exception {
        List<String> lines = log("+game", "-game");
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(", 1, 'com.example.game', 'game', 1234, '2.1', 21, 22, "));
        assertTrue(lines.get(1), lines.get(1).contains(", 0, 'com.example.game', 'game', 1234, '2.1', 21, 22, "));
    }

    @Test
    public void removingAnAppInstalledBeforeTheLastOneIsLogged() throws Exception {
        // The removed package is not the latest install, so the removal line must carry game's
        // details, not chat's.
        List<String> lines = log("+game", "+chat", "-game");
        assertEquals(3, lines.size());
        assertTrue(lines.get(2), lines.get(2).contains(", 0, 'com.example.game', 'game', 1234, '2.1', 21, 22, "));
    }
}
