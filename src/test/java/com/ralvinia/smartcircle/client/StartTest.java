/*
 * Boots the app under Robolectric through AppHost and checks what a user meets first. On a
 * supported API level, the manifest's Application class is created and the launcher activity is
 * the setup wizard. The flow then reaches the terms screen with the terms still unagreed. At API
 * level 35, both AppHost's start and a directly built wizard end at the exit screen. Each test
 * starts its own application, so no stored setting carries over between them.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.ExitAppActivity;
import com.ralvinia.smartcircle.client.ui.SetupWizActivity;
import com.ralvinia.smartcircle.client.ui.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The start: the manifest's Application and launcher, and the API-level gate. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Test
    public void firstStartShowsTerms() throws Exception {
        // AppHost.SUPPORTED_SDK is the level that the API gate lets through; the second test
        // passes 35 to reach the other branch.
        Application app = AppHost.start(AppHost.SUPPORTED_SDK);
        assertTrue(app instanceof RalviNiaSmartCircleClientApplication);
        // The launcher is looked up the way Android finds it, from the component of the package's
        // launch intent. The check therefore follows the manifest's intent filter, not a
        // hard-coded activity.
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), 0);
        assertEquals(SetupWizActivity.class.getName(), launcher.name);
        // defaults from settings.xml are applied: the device is not yet enrolled
        assertEquals("XX", SettingsFacade.getStringSetting(app, "fixture"));

        // smartCircleTerms is checked only after the terms screen is reached, so reaching the
        // screen alone must leave it false.
        TermsActivity terms = AppHost.follow(TermsActivity.class);
        assertEquals("Agree", ((Button) terms.findViewById(R.id.btnAgree)).getText().toString());
        assertFalse(SettingsFacade.getBooleanSetting(app, "smartCircleTerms"));
    }

    @Test
    public void androidSixAndUpIsSentToTheExitScreen() {
        Application app = AppHost.start(35);
        AppHost.follow(ExitAppActivity.class);
        // the launcher itself sends the user to the same screen
        SetupWizActivity wizard = Robolectric.buildActivity(SetupWizActivity.class).create().get();
        assertTrue(wizard.isFinishing());
        assertEquals(ExitAppActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
