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

/** J27: AppReceiver writes an installed and a removed package to the applications log. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppLogTest {

    @Test
    public void installedAndRemovedPackagesAreLogged() throws Exception {
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        AppHost.follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.versionName = "2.1";
        game.versionCode = 21;
        game.firstInstallTime = 1234;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        game.applicationInfo.targetSdkVersion = 22;

        shadowOf(app.getPackageManager()).installPackage(game);
        // Robolectric's manifest reader drops the filter's <data android:scheme="package">, so the
        // broadcast names the manifest receiver that Android's filter match picks
        ComponentName receiver = new ComponentName(app, AppReceiver.class);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")).setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getPackageManager()).deletePackage(game.packageName);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")).setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> lines = Files.readAllLines(new File(app.getFilesDir(),
                ApplicationsLog.getInstance().generateFilePattern(app)).toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(", 1, 'com.example.game', 'Game', 1234, '2.1', 21, 22, "));
        assertTrue(lines.get(1), lines.get(1).contains(", 0, 'com.example.game', 'Game', 1234, '2.1', 21, 22, "));
    }
}
