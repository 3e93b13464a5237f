/*
 * Raises each alarming event the way Android delivers it, mostly as broadcasts to an app prepared
 * by AppHost.startArmed, and checks the alarm that follows. A raised alarm means the siren service
 * started, alarm mode on, armed mode off, the event's reason stored as LastEventOccurred and the
 * alarm screen opened. Events watched by PowerService need that service running, and the
 * managed-mode Wi-Fi test runs WiFiService. The negative test shows the same broadcast doing
 * nothing when the device is not armed. PowerService's loop thread is ended after each test
 * because its running flag outlives a single test.
 */
package com.ralvinia.smartcircle.client.idlearmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.alarm.services.AlarmSoundService;
import com.ralvinia.smartcircle.client.idlearmed.services.PowerService;
import com.ralvinia.smartcircle.client.idlearmed.services.SensorsService;
import com.ralvinia.smartcircle.client.idlearmed.services.WiFiService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.AlarmActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Each alarming event raises the alarm with its reason while armed, and nothing when not. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AlarmEventsTest {

    /**
     * Set by armedWith in every test and read by the helpers.
     */
    private Application app;
    /**
     * Set only by tests that call runPowerService and null otherwise, which the teardown checks.
     */
    private ServiceController<PowerService> powerService;

    @After
    public void stopPowerService() throws InterruptedException {
        if (powerService != null) {
            // its loop must end before the next test starts another one (the running flag is static)
            Thread loop = ReflectionHelpers.getField(powerService.get(), "mThread");
            powerService.destroy();
            loop.join(5000);
        }
    }

    /** The first start: Terms agreed (which registers the cable receiver and starts the services), setup done, the event on, armed or not. */
    private void armedWith(String event, boolean armed) {
        app = AppHost.startArmed(event);
        // Armed mode is written after startArmed, so armed=false gives the same setup with only
        // this flag cleared.
        SettingsFacade.updateBooleanSetting(app, "armedMode", armed);
    }

    private void runPowerService() {
        powerService = AppHost.run(app, PowerService.class);
    }

    /** Waits up to 10 s for the siren to be started, then checks the alarm's reason and screen. */
    private void assertAlarm(String reason) throws InterruptedException {
        boolean siren = false;
        // Up to 100 rounds of 100 ms each, about 10 s. Each round runs pending main-thread work
        // and drains every started service, because the alarm can come later than the broadcast,
        // for instance after the Wi-Fi delay.
        for (int i = 0; i < 100 && !siren; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // The flag is ORed in, so other services started along the way, such as the ones
                // the terms start, don't hide a siren start queued among them.
                siren |= started.getComponent().getClassName().equals(AlarmSoundService.class.getName());
            }
            // No sleep once the siren is found, so the loop ends at once.
            Thread.sleep(siren ? 0 : 100);
        }
        assertTrue("siren service started", siren);
        assertTrue(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        assertFalse(SettingsFacade.getBooleanSetting(app, "armedMode"));
        assertEquals(reason, SettingsFacade.getStringSetting(app, "LastEventOccurred"));
        // getNextStartedActivity takes the oldest started activity not yet read. This holds only
        // if no other unread activity was started before the alarm screen.
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cablePulledWhileArmed() throws Exception {
        armedWith("eventHeadphonesRemoval", true);
        // A state of 0 in ACTION_HEADSET_PLUG means the headset was unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertAlarm("HeadPhonesRemoval");
    }

    @Test
    public void powerRemovedWhileArmed() throws Exception {
        armedWith("eventPowerRemoval", true);
        runPowerService();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertAlarm("PowerRemoval");
    }

    @Test
    public void simAbsentWhileArmed() throws Exception {
        armedWith("eventSimRemoval", true);
        // The SIM state travels in the extra ss, and ABSENT marks a removed card.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
        assertAlarm("SimRemoval");
    }

    @Test
    public void wifiLostWhileArmedAfterTheDelay() throws Exception {
        armedWith("eventLostWiFi", true);
        // alarmDelay is stored as a string; a value of 1 keeps the wait before the Wi-Fi alarm
        // short.
        SettingsFacade.updateIntSettingAsString(app, "alarmDelay", 1);
        // the device is in a hand (SensorsService's touch state), so the short delay applies
        SensorsService.mTouched = true;
        runPowerService();
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // No active network, together with the disconnected Wi-Fi info and EXTRA_NO_CONNECTIVITY,
        // makes this broadcast look like a real loss of Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertAlarm("WiFiLost");
    }

    @Test
    public void wifiIsSwitchedOffAndOnAgainWhileNoPeerIsAroundInManagedMode() throws Exception {
        armedWith("eventLostWiFi", true);
        SettingsFacade.updateBooleanSetting(app, "smartCircleMode", true);
        ServiceController<WiFiService> service = AppHost.run(app, WiFiService.class);
        WifiManager wifi = (WifiManager) service.get().getSystemService(Context.WIFI_SERVICE);
        boolean off = false;
        // Polls up to 200 times at 50 ms, about 10 s, for the service to switch Wi-Fi off. The
        // sleep sits in the loop's update, so it runs after each check.
        for (int i = 0; i < 200 && !off; i++, Thread.sleep(50)) {
            off = !wifi.isWifiEnabled();
        }
        assertTrue("Wi-Fi switched off", off);
        // Then waits up to 3 s more for Wi-Fi to be switched back on.
        for (int i = 0; i < 30 && !wifi.isWifiEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(wifi.isWifiEnabled());
        // Destroyed here, because the teardown only stops PowerService.
        service.destroy();
    }

    @Test
    public void cablePulledWhileNotArmedDoesNothing() {
        armedWith("eventHeadphonesRemoval", false);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Idling runs the receivers of the delivered broadcast before the checks, so the negative
        // result can't come from work still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsFacade.getBooleanSetting(app, "alarmMode"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
