/*
 * Drives the enrolment flow from start to finish against the local back-end stub. Each test starts
 * the stub from its sample data, with a temporary file it writes its state to, then starts the app
 * in managed mode, opens the enrolment screen from Home and works its widgets. Validating a code
 * fills the fixture, position and product spinners from the back-end, and assigning sends the
 * choice back and shows a result dialog. The tests then read the app's settings and the stub's
 * saved file, so the stub must run before the app starts and is stopped after every test.
 */
package com.ralvinia.smartcircle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.EnrolmentActivity;
import com.ralvinia.smartcircle.client.ui.HomeActivity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/** Enrolment against the back-end replacement (stubs/backend, its sample data). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EnrolmentTest {

    /**
     * The enrolment code the stub's sample data accepts; the wrong-code test changes only its last
     * digit.
     */
    private static final String CODE = "2468013579";
    /**
     * The device id that the success dialog and the stub's saved display record are expected to
     * carry.
     */
    private static final String MAC = "0A1B2C3D4E5F";
    private Application app;
    private File saved;

    @Before
    public void setUp() throws Exception {
        // The stub writes its updated data to this file, and savedLocation reads it back after an
        // assignment.
        saved = File.createTempFile("backend", ".json");
        AppHost.startBackend("stubs/backend/backend-data.json", saved.getPath());
        app = AppHost.start(AppHost.SUPPORTED_SDK);
        // The terms are agreed first; the settings below then put the app in the state Home needs
        // for its managed layout.
        AppHost.follow(TermsActivity.class).findViewById(R.id.btnAgree).performClick();
        // as the set-up wizard and UDPAdvertise leave them in managed mode
        SettingsFacade.updateBooleanSetting(app, "smartCircleMode", true);
        SettingsFacade.updateBooleanSetting(app, "AppSetupReady", true);
        // The stored MAC is Base64 of six raw bytes without line breaks, the same format
        // LanDiscoveryTest decodes this setting with.
        SettingsFacade.updateStringSetting(app, "savedMAC", Base64.encodeToString(new byte[] {10, 27, 44, 61, 78, 95}, Base64.NO_WRAP));
        // Empties the queue of started activities so that intents left over from start-up and the
        // terms screen are not picked up by a later follow.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the stub frees it for the next test, which starts its own from the same sample
        // data.
        AppHost.stopBackend();
        saved.delete();
    }

    @Test
    public void codeFixturePositionAndAssignEnrolTheDevice() throws Exception {
        EnrolmentActivity enrolment = validated(CODE);
        select(enrolment, R.id.spinnerFixture, "Phone table (T1)");
        select(enrolment, R.id.spinnerPosition, "Left (P1)");
        assign(enrolment);
        // The message is matched by its end, so its leading text need not be known here.
        waitForDialog("(SCID: " + MAC + ") has been successfully assigned to location: Main Street Store (ST-101), Phone table (T1), Left (P1).");

        // The settings keep the fixture and position names without the bracketed codes that the
        // spinner labels show.
        assertEquals("Phone table", SettingsFacade.getStringSetting(app, "fixture"));
        assertEquals("Left", SettingsFacade.getStringSetting(app, "position"));
        assertEquals("K7Q2MX-4TR9PA", SettingsFacade.getStringSetting(app, "locationKey"));
        assertEquals(1101, SettingsFacade.getIntSetting(app, "positionId"));
        JSONObject location = savedLocation();
        assertEquals("4", location.getString("VER"));
        JSONArray displays = location.getJSONArray("FIXTURE").getJSONObject(0).getJSONArray("DISPLAY");
        // The order of the fixture's displays in the saved file is not relied on; the one whose ID
        // is 1101, the position id stored above, is taken.
        JSONObject left = displays.getJSONObject(displays.getJSONObject(0).getString("ID").equals("1101") ? 0 : 1);
        assertEquals(MAC, left.getString("MAC"));
        assertEquals("SKU-100", left.getString("SKU"));
        assertEquals("Phone A5", left.getString("TAG"));
    }

    @Test
    public void aWrongCodeIsNotAccepted() throws Exception {
        EnrolmentActivity enrolment = home();
        ((EditText) enrolment.findViewById(R.id.code)).setText("2468013570");
        enrolment.findViewById(R.id.buttonValidate).performClick();
        waitForDialog("Your enrollment code has not been accepted. Please verify all digits.");
        // The fixture setting still reads XX after the refusal, so nothing from an assignment was
        // written.
        assertEquals("XX", SettingsFacade.getStringSetting(app, "fixture"));
    }

    @Test
    public void anUpdateOfDataChangedMeanwhileIsRefused() throws Exception {
        // Two enrolment screens validate the same code, and the second one assigns first, so the
        // data the first screen loaded is no longer current.
        EnrolmentActivity first = validated(CODE);
        assign(validated(CODE));
        waitForDialog("has been successfully assigned to location: Main Street Store (ST-101), Phone table (T1), Left (P1).");

        select(first, R.id.spinnerFixture, "Wall shelf (W1)");
        select(first, R.id.spinnerPosition, "Top (P1)");
        // The first screen now tries a different fixture and position with its older data.
        assign(first);
        waitForDialog("Planogram data has been changed recently. Please restart the process.");
        // Neither the app's settings nor the stub's stored version changed, so no part of the
        // refused update was applied.
        assertEquals("Left", SettingsFacade.getStringSetting(app, "position"));
        assertEquals("4", savedLocation().getString("VER"));
    }

    /** The location as the back-end replacement keeps it. */
    private JSONObject savedLocation() throws Exception {
        // Reads the stub's whole saved file and takes the first entry of its LOCATION array; the
        // file exists because setUp created it.
        return new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getJSONArray("LOCATION").getJSONObject(0);
    }

    /** Home (managed layout), its Enroll button, and the enrolment screen it opens. */
    private EnrolmentActivity home() {
        // setup() runs create, start and resume, so the Enroll button exists and responds to the
        // click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.buttonEnroll).performClick();
        return AppHost.follow(EnrolmentActivity.class);
    }

    /**
     * Opens the enrolment screen, enters the code and validates, and returns only once the
     * position spinner holds at least one entry, that is after the back-end's answer has been
     * applied.
     */
    private EnrolmentActivity validated(String code) throws Exception {
        EnrolmentActivity enrolment = home();
        ((EditText) enrolment.findViewById(R.id.code)).setText(code);
        enrolment.findViewById(R.id.buttonValidate).performClick();
        Spinner positions = enrolment.findViewById(R.id.spinnerPosition);
        waitFor(() -> positions.getAdapter() != null && positions.getAdapter().getCount() > 0);
        return enrolment;
    }

    private static void assign(EnrolmentActivity screen) {
        // The product choice is made last, just before Assign, in every flow that assigns.
        select(screen, R.id.spinnerSKU, "SKU-100 - Acme Phone A5");
        screen.findViewById(R.id.buttonAssign).performClick();
    }

    /**
     * Picks the item whose toString equals the label exactly, then idles the main looper so that
     * work posted by the selection runs before the next step; an absent label fails the test and
     * names the label.
     */
    private static void select(EnrolmentActivity screen, int spinnerId, String label) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(label)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the list");
    }

    /** Waits for a dialog whose message ends with the text given. */
    private static void waitForDialog(String message) throws Exception {
        // String.valueOf turns a missing message into "null", so the check fails rather than
        // throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith(message));
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 seconds), idling the main looper so that
     * results posted from background work are delivered; the final assert fails the test on
     * timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
