/*
 * Robolectric tests of the poll screen and of the screen that shows either the settings dump or
 * the current config, both opened from Home in managed mode. The poll tests check whether the
 * device home screen was started, by consuming the next started Intent. The config tests pick the
 * view through the flag passed to showSelf: 1 for the full settings dump, 2 for the applied
 * config.
 */
package com.ralvinia.smartcircle.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The poll screen and the settings dump / current config, once the app is set up and Home shows. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PollAndConfigScreensTest {

    private Application app;

    /**
     * Sets app as a side effect, which assertDeviceHomeShown needs.
     */
    private HomeActivity home() {
        HomeActivity home = AppHost.managedHome();
        app = home.getApplication();
        return home;
    }

    /**
     * Opens the poll screen with Home as its context and returns the activity that follows.
     */
    private PollActivity poll() {
        PollActivity.showSelf(home());
        return AppHost.follow(PollActivity.class);
    }

    private void assertDeviceHomeShown(boolean shown) {
        // Consumes one started Intent. A null Intent, or one without the home category, counts as
        // home not shown.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(shown, next != null && next.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aFiveDigitCodeThanksAndGoesHome() {
        PollActivity poll = poll();
        ((EditText) poll.findViewById(R.id.etZip)).setText("90210");
        // Five digits are accepted on typing alone, without pressing Submit.
        assertDeviceHomeShown(true);
    }

    @Test
    public void aShortCodeIsRefusedAndSkipGoesHome() {
        PollActivity poll = poll();
        EditText zip = (EditText) poll.findViewById(R.id.etZip);
        zip.setText("902");
        // Submitting three digits starts nothing and gives the focus back to the field.
        poll.findViewById(R.id.btnSubmit).performClick();
        assertDeviceHomeShown(false);
        assertTrue(zip.hasFocus());

        poll.findViewById(R.id.btnSkip).performClick();
        assertDeviceHomeShown(true);
    }

    @Test
    public void flagOneShowsTheSettingsDump() {
        CurrentConfigJSONActivity.showSelf(home(), 1);
        // The dump lists settings as "key: value" lines, each ending with a newline.
        String shown = ((TextView) AppHost.follow(CurrentConfigJSONActivity.class).findViewById(R.id.row1)).getText().toString();
        assertTrue(shown, shown.contains("fixture: XX\n"));
        assertTrue(shown, shown.contains("smartCircleTerms: true\n"));
    }

    @Test
    public void flagTwoShowsTheCurrentConfigSorted() throws Exception {
        HomeActivity home = home();
        // The main looper is idled after applying so the new values are in place before the screen
        // reads them.
        SettingsFacade.applySettingsFromJSONObject(app, new JSONObject("{\"sirenTimeout\":60,\"alarmDelay\":3}"), (byte) 1);
        shadowOf(Looper.getMainLooper()).idle();
        CurrentConfigJSONActivity.showSelf(home, 2);
        TextView row = (TextView) AppHost.follow(CurrentConfigJSONActivity.class).findViewById(R.id.row1);
        // Only the two applied keys appear, sorted by name: alarmDelay before sirenTimeout.
        assertEquals("alarmDelay: 3\nsirenTimeout: 60\n", row.getText().toString());
    }
}
