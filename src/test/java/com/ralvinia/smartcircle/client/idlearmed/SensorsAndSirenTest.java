/*
 * Feeds synthetic accelerometer events into SensorsService and checks StateMachine's state bits
 * and the screens that follow. It also runs AlarmSoundService after a headset-removal alarm and
 * checks which player sounds and when the service stops itself. Sensor tests poll
 * StateMachine.getState with real sleeps because the service reacts on its own schedule. Siren
 * tests poll the shadow MediaPlayer or SoundPool that the service created. Every test leaves its
 * running service in the service field so that the teardown destroys it.
 */
package com.ralvinia.smartcircle.client.idlearmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.ralvinia.smartcircle.client.AppHost;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.alarm.services.AlarmSoundService;
import com.ralvinia.smartcircle.client.idlearmed.services.SensorsService;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.VideoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Lift detection and the media/home screens, the siren's tone and timeout. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SensorsAndSirenTest {

    private Application app;
    /**
     * Holds the controller of whichever service the test ran last. A test that runs a second
     * service first destroys the old one, then overwrites this field.
     */
    private ServiceController<?> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Shakes the phone (random accelerometer readings every 50 ms) until the state has the bit, at most 20 s. */
    private void shakeUntilState(SensorManager sensors, Sensor accelerometer, int bit) throws InterruptedException {
        // Seed 1 makes the shake readings identical on every run: x and y range from 0 to 20, and
        // z stays at gravity, 9.8.
        Random random = new Random(1);
        // At most 400 readings 50 ms apart, 20 s in all, stopping as soon as the bit is set.
        for (int i = 0; i < 400 && (StateMachine.getState() & bit) == 0; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(System.nanoTime())
                    .setValues(new float[] {random.nextFloat() * 20, random.nextFloat() * 20, 9.8f}).build());
            Thread.sleep(50);
        }
        assertTrue("state bit " + bit, (StateMachine.getState() & bit) != 0);
    }

    @Test
    public void liftAndRestChangeTheStateAndTheMediaAndHomeScreens() throws Exception {
        app = AppHost.startArmed("mediaOn");
        // A sensorIdleTimeout of 1 lets the phone count as put down soon after the shaking stops.
        SettingsFacade.updateIntSettingAsString(app, "sensorIdleTimeout", 1);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        service = AppHost.run(app, SensorsService.class);

        // Bit 2 is set once the shaking counts as a lift.
        shakeUntilState(sensors, accelerometer, 2);
        // put down: idle, and the armed phone shows the media screen
        Intent media = AppHost.waitForActivity(VideoActivity.class.getName());
        // Masking with 7 keeps the low three bits, and only bit 1 may be set there, so the lift
        // bit must be clear.
        assertEquals(1, StateMachine.getState() & 7);
        // The media screen is built from the very intent the service sent, so it is set up as the
        // app would set it up.
        Robolectric.buildActivity(VideoActivity.class, media).setup();

        // lifted again from the media screen: the home screen
        shakeUntilState(sensors, accelerometer, 2);
        // Leaving the media screen for home is seen as an activity intent with ACTION_MAIN.
        AppHost.waitForActivity(Intent.ACTION_MAIN);
    }

    /** The phone at rest with these accelerometer readings, sent every 100 ms for the given time. */
    private static void hold(SensorManager sensors, Sensor accelerometer, float[] values, int millis) throws InterruptedException {
        // The sleep sits in the loop's update, so a reading goes out first and then one every 100
        // ms until the time is up; 9000 ms gives about 90 readings.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(System.nanoTime()).setValues(values).build());
        }
    }

    @Test
    public void stoppedServiceRemovesItsOverlayAndOnRestartReportsNoLiftFromTheLastRunsSamples() throws Exception {
        app = AppHost.startArmed();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        service = AppHost.run(app, SensorsService.class);
        // lying flat: the start-up delay, then the samples that fill the ring
        hold(sensors, accelerometer, new float[] {0, 0, 9.8f}, 9000);
        // The count is taken while the service is running, so destroying it must remove exactly
        // one view, its overlay.
        int views = windows.getViews().size();
        service.destroy();
        assertEquals(views - 1, windows.getViews().size());

        // started again, standing upright and still: its first samples
        service = AppHost.run(app, SensorsService.class);
        hold(sensors, accelerometer, new float[] {0, 9.8f, 0}, 6500);
        // Bit 2 must stay clear: the change from flat to upright lies across the restart, and only
        // the new run's samples may count.
        assertEquals(0, StateMachine.getState() & 2);
    }

    /**
     * The armed phone's headset pulled; runs the siren service the alarm starts until its player
     * plays, that player then held to Android's MediaPlayer state rules. The players it creates are
     * added to players.
     */
    private AlarmSoundService sirenOfTheAlarm(int sirenTimeout, List<MediaPlayer> players) throws Exception {
        app = AppHost.startArmed("eventHeadphonesRemoval");
        // third_tone is chosen so the player's source can be matched to R.raw.third_tone below.
        SettingsFacade.updateStringSetting(app, "sirenSoundTone", "third_tone");
        SettingsFacade.updateIntSettingAsString(app, "sirenTimeout", sirenTimeout);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Idling delivers the headset broadcast, which raises the alarm. Robolectric only records
        // a started service, so the siren is run explicitly below.
        shadowOf(Looper.getMainLooper()).idle();

        // Registered before the service runs, so its player can prepare the resource: 3000 ms is
        // the tone's duration and 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.third_tone),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The create listener collects every player the service makes, so players.get(0) is the
        // first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<AlarmSoundService> sirenService = AppHost.run(app, AlarmSoundService.class);
        service = sirenService;
        // With EMULATE, a call made in the wrong player state behaves as Android's MediaPlayer
        // would instead of being ignored.
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Waits up to 3 s for playback to start.
        for (int i = 0; i < 30 && !players.get(0).isPlaying(); i++) {
            Thread.sleep(100);
        }
        assertTrue(players.get(0).isPlaying());
        return sirenService.get();
    }

    @Test
    public void sirenPlaysTheChosenToneUntilSirenTimeout() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        AlarmSoundService siren = sirenOfTheAlarm(10, players);
        // Timed from when playback is first seen, so the range allowed below covers the polling
        // and start-up lag.
        long started = System.currentTimeMillis();
        assertEquals(R.raw.third_tone, shadowOf(players.get(0)).getSourceResId());

        // Polls for up to 15 s for the service to stop itself at its 10 s timeout.
        for (int i = 0; i < 150 && !shadowOf(siren).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(siren).isStoppedBySelf());
        // not playing (isPlaying would throw once the player is released)
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        long seconds = (System.currentTimeMillis() - started) / 1000;
        // The 10 s timeout is accepted between 9 and 13 s to allow for the 100 ms polling steps.
        assertTrue("stopped after " + seconds + " s", seconds >= 9 && seconds <= 13);
    }

    @Test
    public void sirenSoundsAgainOnceAHeadsetIsPluggedInAndOut() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        AlarmSoundService siren = sirenOfTheAlarm(30, players);
        AudioManager audio = (AudioManager) siren.getSystemService(Context.AUDIO_SERVICE);

        // with a headset the siren plays through the sound pool instead
        audio.setWiredHeadsetOn(true);
        // The headset shows up through AudioManager at once, and the service has up to 3 s to
        // notice it and stop the player.
        for (int i = 0; i < 30 && players.get(0).isPlaying(); i++) {
            Thread.sleep(100);
        }
        assertFalse(players.get(0).isPlaying());
        audio.setWiredHeadsetOn(false);
        // Unplugging must bring the MediaPlayer back within 3 s.
        for (int i = 0; i < 30 && !players.get(0).isPlaying(); i++) {
            Thread.sleep(100);
        }
        assertTrue(players.get(0).isPlaying());
    }

    /** Plugs a headset in and waits up to 3 s for the siren's sound pool, once loaded, to play the tone. */
    private static SoundPool poolPlaysWithAHeadset(Service siren) throws InterruptedException {
        ((AudioManager) siren.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The pool is a static field of AlarmSoundService, so it is read from the class. A new
        // start replaces it, which is why each call reads it again.
        SoundPool pool = ReflectionHelpers.getStaticField(AlarmSoundService.class, "soundPool");
        // The shadow pool never finishes loading on its own, so the load is reported here to let
        // the service play the tone.
        shadowOf(pool).notifyResourceLoaded(R.raw.third_tone, true);
        for (int i = 0; i < 30 && !shadowOf(pool).wasResourcePlayed(R.raw.third_tone); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.third_tone));
        return pool;
    }

    @Test
    public void sirenPlaysThroughTheHeadsetAgainOnTheNextAlarm() throws Exception {
        poolPlaysWithAHeadset(sirenOfTheAlarm(30, new ArrayList<>()));
        // the alarm stopped (the service then stops itself), then the next one
        AlarmSoundService.stop(app);
        service.destroy();
        service = AppHost.run(app, AlarmSoundService.class);
        // The new run must reach a pool of its own that loads and plays through the headset.
        poolPlaysWithAHeadset((Service) service.get());
    }

    @Test
    public void sirenStartedAgainReleasesItsOldPoolAndTimesOutFromTheNewStart() throws Exception {
        AlarmSoundService siren = sirenOfTheAlarm(6, new ArrayList<>());
        SoundPool first = poolPlaysWithAHeadset(siren);
        // This is 3.5 s into the 6 s timeout, so a timer kept from the first start would fire 2.5
        // s later.
        Thread.sleep(3500);
        // A second start command, with start id 2, as when the alarm is raised again while the
        // siren is still running.
        service.startCommand(0, 2);
        // released (PlayerBase's state 0), and the new pool plays
        assertEquals(0, (int) ReflectionHelpers.getField(first, "mState"));
        poolPlaysWithAHeadset(siren);
        // one loop, its 6 s counted from the new start
        Thread.sleep(4000);
        assertFalse(shadowOf(siren).isStoppedBySelf());
    }
}
