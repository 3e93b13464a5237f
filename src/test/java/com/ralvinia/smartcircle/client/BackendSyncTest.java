/*
 * Runs the app against the back-end replacement, started before each test with its sample data.
 * What the back end recorded is read from a temporary file parsed as JSON lists such as ALERT and
 * HEARTBEAT. setUp agrees to the terms and sets managed mode and the device's MAC. The tests then
 * raise an alarm, run a ConfigService cycle after a remote assignment, or run PowerService
 * unassigned, and poll with waitFor. Service workers are woken through notifyAll on the service
 * object.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.ralvinia.smartcircle.client.idlearmed.services.ConfigService;
import com.ralvinia.smartcircle.client.idlearmed.services.PowerService;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.TermsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * What the app sends the back-end replacement (stubs/backend with its sample data, where
 * display 1102 "Right" holds this device's MAC A0B1C2D3E4F5) and what it makes of the answers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BackendSyncTest {

    /**
     * The sample store's location key; a test with a key differing in its last letter expects the
     * back end to refuse it.
     */
    private static final String KEY = "K7Q2MX-4TR9PA";
    private Application app;
    /**
     * The file the back end writes its records to; it stays empty until the first record.
     */
    private File saved;
    private ServiceController<? extends Service> service;

    @Before
    public void setUp() throws Exception {
        saved = File.createTempFile("backend", ".json");
        AppHost.startBackend("stubs/backend/backend-data.json", saved.getPath());
        app = AppHost.start(AppHost.SUPPORTED_SDK);
        // static: a new process of the app starts with it at 0
        ConfigService.lastTimeDataUpdated = 0;
        AppHost.follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        // as the set-up wizard and UDPAdvertise leave them in managed mode
        SettingsFacade.updateBooleanSetting(app, "smartCircleMode", true);
        // The six bytes of MAC A0B1C2D3E4F5, stored as Base64 without line breaks.
        SettingsFacade.updateStringSetting(app, "savedMAC",
                Base64.encodeToString(new byte[] {(byte) 0xA0, (byte) 0xB1, (byte) 0xC2, (byte) 0xD3, (byte) 0xE4, (byte) 0xF5}, Base64.NO_WRAP));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // Destroyed before the notify, so a worker woken by it runs after the destroy.
            service.destroy();
            synchronized (service.get()) {
                service.get().notifyAll();
            }
        }
        AppHost.stopBackend();
        saved.delete();
    }

    @Test
    public void anAlarmPostsItsNoticeToTheBackEnd() throws Exception {
        SettingsFacade.updateBooleanSetting(app, "eventHeadphonesRemoval", true);
        SettingsFacade.updateStringSetting(app, "emailAddress1", "security@store.example");
        SettingsFacade.updateStringSetting(app, "emailAddress3", "owner@store.example");
        SettingsFacade.updateStringSetting(app, "pin", "1397");
        SettingsFacade.updateStringSetting(app, "captureGeoDefLatitude", "45.8150");
        SettingsFacade.updateStringSetting(app, "captureGeoDefLongitude", "15.9819");
        // Assigns the device to the store, the key, the fixture and position Right, as a remote
        // assign command would, before arming.
        StateMachine.takeDecisionOnRemoteAssignCommand("Main Street Store", KEY, "Phone table", "Right", 101, 1102, 11);
        SettingsFacade.updateBooleanSetting(app, "armedMode", true);

        // The unplug broadcast raises the alarm whose notice is posted to the back end.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(() -> recorded("ALERT").length() > 0, null);

        JSONObject alert = recorded("ALERT").getJSONObject(0);
        assertEquals(KEY, alert.getString("KEY"));
        assertEquals("HeadPhonesRemoval", alert.getString("EventType"));
        // Only the filled address slots are sent, in slot order.
        assertEquals("[\"security@store.example\",\"owner@store.example\"]", alert.getJSONArray("Emails").toString());
        assertEquals("1397", alert.getString("PIN"));
        assertEquals("45.8150", alert.getString("LAT"));
        assertEquals("15.9819", alert.getString("LON"));
    }

    @Test
    public void aSimAlarmPostsItsNoticeToo() throws Exception {
        SettingsFacade.updateBooleanSetting(app, "eventSimRemoval", true);
        SettingsFacade.updateBooleanSetting(app, "armedMode", true);
        // A SIM state change with ss set to ABSENT is the removal event.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
        waitFor(() -> recorded("ALERT").length() > 0, null);
        assertEquals("SimRemoval", recorded("ALERT").getJSONObject(0).getString("EventType"));
    }

    @Test
    public void positionInfoWithANewerConfigIsApplied() throws Exception {
        StateMachine.takeDecisionOnRemoteAssignCommand("Main Street Store", KEY, "Phone table", "Right", 101, 1102, 11);
        // The cycle counts as done once the config type is 2.
        runConfigCycle(() -> SettingsFacade.getIntSetting(app, "configCurrentTypeOfConfig") == 2);

        // the data's no-manager config, version 1 (no manager is around)
        assertEquals(1, SettingsFacade.getIntSetting(app, "configManagerNoman"));
        // The PIN comes from the back end's config, replacing the empty default.
        assertEquals("2580", SettingsFacade.getStringSetting(app, "pin"));
        assertEquals("Right", SettingsFacade.getStringSetting(app, "position"));
    }

    @Test
    public void positionInfoNamingAnotherDeviceUnenrols() throws Exception {
        // display 1101 "Left" holds no device at the back-end
        StateMachine.takeDecisionOnRemoteAssignCommand("Main Street Store", KEY, "Phone table", "Left", 101, 1101, 11);
        // Unenrolment resets the position to XX; the key and the fixture checked below get
        // placeholders too.
        runConfigCycle(() -> SettingsFacade.getStringSetting(app, "position").equals("XX"));

        assertEquals("XXXXXX-XXXXXX", SettingsFacade.getStringSetting(app, "locationKey"));
        assertEquals("XX", SettingsFacade.getStringSetting(app, "fixture"));
    }

    @Test
    public void positionInfoRefusedForAWrongKeyChangesNothing() throws Exception {
        StateMachine.takeDecisionOnRemoteAssignCommand("Main Street Store", "K7Q2MX-4TR9PB", "Phone table", "Right", 101, 1102, 11);
        // The cycle has run once the static time of the last update is set, even when nothing was
        // applied.
        runConfigCycle(() -> ConfigService.lastTimeDataUpdated != 0);

        assertEquals("Right", SettingsFacade.getStringSetting(app, "position"));
        // The defaults are untouched: -1 for the config and an empty PIN.
        assertEquals(-1, SettingsFacade.getIntSetting(app, "configManagerNoman"));
        assertEquals("", SettingsFacade.getStringSetting(app, "pin"));
    }

    @Test
    public void anUnassignedDeviceIsAssignedFromScidInfoAndItsHeartbeatReported() throws Exception {
        service = AppHost.run(app, PowerService.class);
        // Waits for a heartbeat reported as assigned, which follows the device taking its
        // assignment from the back end.
        waitFor(() -> heartbeat("1") != null, null);

        assertEquals("Phone table", SettingsFacade.getStringSetting(app, "fixture"));
        assertEquals("Right", SettingsFacade.getStringSetting(app, "position"));
        assertEquals(KEY, SettingsFacade.getStringSetting(app, "locationKey"));
        assertEquals(1102, SettingsFacade.getIntSetting(app, "positionId"));
        assertEquals(KEY, heartbeat("1").getString("_locationkey"));
    }

    /** The ConfigService the app asked for, its worker woken from its two-minute wait until done. */
    private void runConfigCycle(BooleanSupplier done) throws Exception {
        service = AppHost.run(app, ConfigService.class);
        Object worker = service.get();
        // Each polling round wakes the worker so it runs another cycle at once instead of after
        // its wait.
        waitFor(done, () -> {
            synchronized (worker) {
                worker.notifyAll();
            }
        });
    }

    /** The heartbeat of this device that the back-end recorded with _assigned as given, if any. */
    private JSONObject heartbeat(String assigned) {
        JSONArray beats = recorded("HEARTBEAT");
        for (int i = 0; i < beats.length(); i++) {
            JSONObject beat = beats.optJSONObject(i);
            // optString gives an empty string for a missing field, so beats without _scid or
            // _assigned never match.
            if ("A0B1C2D3E4F5".equals(beat.optString("_scid")) && assigned.equals(beat.optString("_assigned"))) {
                return beat;
            }
        }
        return null;
    }

    private JSONArray recorded(String list) {
        try {
            // An empty file means nothing has been recorded yet; a missing list or unreadable JSON
            // becomes an AssertionError that fails the test.
            return saved.length() == 0 ? new JSONArray() : new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getJSONArray(list);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier done, Runnable eachRound) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 s. eachRound runs before the sleep and the main
        // looper is idled after it, so posted work runs before the next check.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            if (eachRound != null) {
                eachRound.run();
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails here.
        assertTrue(done.getAsBoolean());
    }
}
