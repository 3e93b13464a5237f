/*
 * Robolectric tests of the Settings screen, reached from Home through the PIN screen after a
 * manager's configuration has set the PIN. The helpers act the way a user would: touch finds the
 * preference's row in the list and clicks it, enter fills and confirms a text dialog, and pick
 * chooses a list entry. Each helper idles the main looper so change handlers run before the stored
 * setting is read. The tests check what is stored, what is refused and kept, and that pausing the
 * screen leads to a stop of AppGuardService.
 */
package com.ralvinia.smartcircle.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.services.AppGuardService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Settings, opened from Home through the PIN screen (launcher, Terms, wizard, skip device admin first). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsScreenTest {

    private Application app;

    /**
     * Builds SettingsActivity from the Intent that the PIN entry started and returns its
     * controller, so a test can drive its lifecycle.
     */
    private ActivityController<SettingsActivity> settings() throws Exception {
        HomeActivity home = AppHost.managedHome();
        app = home.getApplication();
        // a manager's configuration gives the device its PIN
        SettingsFacade.applySettingsFromJSONObject(app, new JSONObject().put("pin", "1234"), (byte) 1);
        // Lets the applied configuration take effect before the PIN screen checks against it.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.btnSettings).performClick();
        ((EditText) AppHost.follow(ArmingDisarmingActivity.class).findViewById(R.id.etPin)).setText("1234");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Touches the preference in the list, as the user does. */
    private static void touch(SettingsActivity s, String key) {
        // Rows are matched to the preference by identity, and every matching row is clicked. A key
        // with no row leads to no click and no error.
        ListView list = s.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == s.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a text preference, types the text and presses OK. */
    private static void enter(SettingsActivity s, String key, String text) {
        touch(s, key);
        EditTextPreference pref = (EditTextPreference) s.findPreference(key);
        // The text is set in the dialog's own field and confirmed with OK, so change listeners see
        // it as user input.
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a list preference and picks the entry at index. */
    private static void pick(SettingsActivity s, String key, int index) {
        touch(s, key);
        AlertDialog dialog = (AlertDialog) ((DialogPreference) s.findPreference(key)).getDialog();
        // The index counts from 0 in the dialog's entry list.
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPreferenceIsStoredAndLeavingTellsTheStateMachine() throws Exception {
        ActivityController<SettingsActivity> controller = settings();
        SettingsActivity s = controller.get();

        touch(s, "eventHeadphonesRemoval");
        assertTrue(SettingsFacade.getBooleanSetting(app, "eventHeadphonesRemoval"));
        touch(s, "armedMode");
        assertTrue(SettingsFacade.getBooleanSetting(app, "armedMode"));
        // The third entry stores 3, and the first entry of sirenTimeout stores 10.
        pick(s, "alarmDelay", 2);
        assertEquals(3, SettingsFacade.getIntSettingAsString(app, "alarmDelay"));
        pick(s, "sirenTimeout", 0);
        assertEquals(10, SettingsFacade.getIntSettingAsString(app, "sirenTimeout"));
        enter(s, "eventWarningPowerN", "7");
        assertEquals(7, SettingsFacade.getIntSettingAsString(app, "eventWarningPowerN"));
        enter(s, "emailAddress1", "shop@example.com");
        assertEquals("shop@example.com", SettingsFacade.getStringSetting(app, "emailAddress1"));
        enter(s, "smsNumber1", "+15550100");
        assertEquals("+15550100", SettingsFacade.getStringSetting(app, "smsNumber1"));
        enter(s, "pin", "4321");
        assertEquals("4321", SettingsFacade.getStringSetting(app, "pin"));

        // Stops queued before leaving are drained, so the next one read comes from pausing the
        // screen.
        while (shadowOf(app).getNextStoppedService() != null) {
            // stops asked for before leaving
        }
        // Pausing the screen is what counts as leaving Settings here.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // ConfigAndSettingsReceiver hands settings.completed to the StateMachine, which restarts the guard
        Intent restarted = shadowOf(app).getNextStoppedService();
        // The first stop after leaving is that of AppGuardService, part of its restart.
        assertEquals(AppGuardService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void aBadPinEmailOrDelayIsRefused() throws Exception {
        SettingsActivity s = settings().get();

        // A two-digit PIN is refused and 1234 stays stored.
        enter(s, "pin", "12");
        assertEquals("1234", SettingsFacade.getStringSetting(app, "pin"));
        // An address without @ is not stored; the setting stays empty and the summary shows the
        // no-email text.
        enter(s, "emailAddress1", "shop.example.com");
        assertEquals("", SettingsFacade.getStringSetting(app, "emailAddress1"));
        assertEquals(s.getString(R.string.preference_no_email), s.findPreference("emailAddress1").getSummary());
        // Text that is not a number leaves the stored value at 5.
        enter(s, "eventWarningPowerN", "soon");
        assertEquals(5, SettingsFacade.getIntSettingAsString(app, "eventWarningPowerN"));
    }

    @Test
    public void armingWithNoAlarmingEventIsRefused() throws Exception {
        SettingsActivity s = settings().get();

        // With no alarming event on, touching armedMode leaves both the checkbox and the setting
        // off.
        touch(s, "armedMode");
        assertFalse(((CheckBoxPreference) s.findPreference("armedMode")).isChecked());
        assertFalse(SettingsFacade.getBooleanSetting(app, "armedMode"));
        touch(s, "autoArmMode");
        assertFalse(SettingsFacade.getBooleanSetting(app, "autoArmMode"));
    }

    @Test
    public void anEmptyDelayOrAnIdleTimeoutOutOfRangeIsRefused() throws Exception {
        SettingsActivity s = settings().get();

        // An empty delay stores 0.
        enter(s, "autoArmDelay", "");
        assertEquals(0, SettingsFacade.getIntSettingAsString(app, "autoArmDelay"));
        enter(s, "sensorIdleTimeout", "");
        // Neither the empty entry nor 3000 is taken; the stored value stays 10.
        enter(s, "sensorIdleTimeout", "3000");
        assertEquals(10, SettingsFacade.getIntSettingAsString(app, "sensorIdleTimeout"));
        // seconds, as the service reads it
        enter(s, "sensorIdleTimeout", "20");
        assertEquals(20, SettingsFacade.getIntSettingAsString(app, "sensorIdleTimeout"));
    }

    @Test
    public void anEmailWithASubdomainIsStoredAndCanBeCleared() throws Exception {
        SettingsActivity s = settings().get();

        // Mixed case and a subdomain are stored as typed, and an empty entry clears the address.
        for (String email : new String[] {"Alarm.Desk@mail.Example.com", ""}) {
            enter(s, "emailAddress1", email);
            assertEquals(email, SettingsFacade.getStringSetting(app, "emailAddress1"));
        }
    }

    @Test
    public void theMediaCheckboxCanBeTurnedOnAgain() throws Exception {
        SettingsActivity s = settings().get();

        // Three touches toggle the checkbox three times and leave it checked, so turning it back
        // on is not blocked.
        touch(s, "mediaOn");
        touch(s, "mediaOn");
        touch(s, "mediaOn");
        assertTrue(((CheckBoxPreference) s.findPreference("mediaOn")).isChecked());
    }
}
