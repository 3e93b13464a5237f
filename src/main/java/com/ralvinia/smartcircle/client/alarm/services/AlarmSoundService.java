/*
 * Plays the alarm siren as a started service. onStart builds a looping MediaPlayer and a SoundPool
 * from the chosen tone, and one background thread running run() decides on every scan interval
 * which of them sounds. With a wired headset plugged in, the SoundPool plays on the enforced
 * system stream; otherwise the MediaPlayer plays with volumes raised. Players, IDs, thread and
 * flag are static, so the static stop() can end the loop and release the players from any caller,
 * including the loop itself on timeout.
 */
package com.ralvinia.smartcircle.client.alarm.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.Vibrator;

import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.constants.AlarmSoundConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

public class AlarmSoundService extends Service implements Runnable {

	private static MediaPlayer mediaPlayer = null;
	private boolean loaded = false;
	private static SoundPool soundPool = null;

	private static int soundID = 0;
	private static int streamID = 0;

	/**
	 * This is the loop condition for run(). It is volatile because onStart, stop and onDestroy
	 * change it from threads other than the loop.
	 */
	private static volatile boolean isRunning = false;

	private int alarmDuration = 0;
	private int timeElapsed = 0;

	private AudioManager audioManager = null;

	private static Thread mThread = null;

	private Vibrator vibrator = null;

	public static boolean mHasEnforcedStream;
	public static int STREAM_SYSTEM_ENFORCED;
	static {
		mHasEnforcedStream = true;
		STREAM_SYSTEM_ENFORCED = 1;
		try {
			STREAM_SYSTEM_ENFORCED = Class.forName("android.media.AudioSystem")
					.getDeclaredField("STREAM_SYSTEM_ENFORCED").getInt(null);
		} catch (Exception e) {
			mHasEnforcedStream = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RuntimeLog.append("AlarmSoundService: onCreate called.", this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// Example: a sirenTimeout of 30 becomes 30000 ms. Zero or a negative value disables the
		// timeout check in run().
		alarmDuration = SettingsFacade.getIntSettingAsString(this, "sirenTimeout");
		alarmDuration *= 1000; // convert seconds to millis

		int sirenResID;
		String soundTone = SettingsFacade.getStringSetting(this,"sirenSoundTone");
		
		// The same resource feeds both the MediaPlayer and the SoundPool, so the tone stays the
		// same when a headset is plugged in or out. Names not matched here fall back to
		// first_tone.
		if (soundTone.equals("first_tone")) {
			sirenResID = R.raw.first_tone;
		} else if (soundTone.equals("second_tone")) {
			sirenResID = R.raw.second_tone;
		} else if (soundTone.equals("third_tone")) {
			sirenResID = R.raw.third_tone;
		} else if (soundTone.equals("fourth_tone")) {
			sirenResID = R.raw.fourth_tone;
		} else if (soundTone.equals("fifth")) {
			sirenResID = R.raw.fifth;
		} else {
			sirenResID = R.raw.first_tone;
		}

		// Stops and releases a player left over from an earlier start before replacing the shared
		// static reference.
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			} finally {
				mediaPlayer = null;
			}
		}

		mediaPlayer = MediaPlayer.create(this, sirenResID);
		// Looping keeps the siren from ending on its own, and run() also calls start whenever it
		// finds the player idle.
		mediaPlayer.setLooping(true);

		int maxStreams = 1;
		int streamType = STREAM_SYSTEM_ENFORCED;
		int srcQuality = 0;
		int priority = 1;

		if (soundPool != null) {
			try {
				soundPool.stop(streamID);
				soundPool.release();
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			} finally {
				soundPool = null;
			}
		}

		// One stream is enough because only the siren plays through this pool. run() reads the
		// volume from the same enforced stream type.
		soundPool = new SoundPool(maxStreams, streamType, srcQuality);
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// run() checks this flag so that it does not call play before the sample
						// has finished loading.
						loaded = true;
					}
				});

		soundID = soundPool.load(this, sirenResID, priority);
		// the new pool plays nothing yet
		streamID = 0;
		// a start while the alarm sounds counts its timeout from now
		timeElapsed = 0;

		isRunning = true;

		// a running loop drives the new players
		if (mThread == null) {
			// A second start while the thread runs only swaps the players. The existing loop picks
			// up the new static references on its next pass.
			mThread = new Thread(this);
			mThread.start();
		}

		RuntimeLog.append("AlarmSoundService: onStart called.", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		isRunning = false;
		// The loop sees isRunning as false after its current pass and ends.
		mThread = null;
		mediaPlayer = null;
		soundPool = null;
		audioManager = null;
		vibrator = null;

		RuntimeLog.append("AlarmSoundService: onDestroy called.", this);
	}

	public void run() {

		try {
			audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

			while (isRunning) {

				try {
					if (SettingsFacade.getBooleanSetting(this,"sirenSoundEnabled")) {

						if (audioManager.isWiredHeadsetOn()) // headset plugged in
						{
							// pause mediaPlayer, so that start can resume it
							if (mediaPlayer != null) {
								try {
									if (mediaPlayer.isPlaying()) {
										mediaPlayer.pause();
									}
								} catch (Exception ex) {
									RuntimeLog.append(ex, this);
								}
							}
							setSoundNormal(this);
							// A streamID of 0 means nothing is playing. So play runs once, and
							// later passes leave the looping stream alone instead of starting
							// another.
							if (loaded && streamID == 0) {
								float actualVolume = audioManager.getStreamVolume(STREAM_SYSTEM_ENFORCED);
								float maxVolume = audioManager.getStreamMaxVolume(STREAM_SYSTEM_ENFORCED);
								// The volume is the enforced stream's level as a fraction: a level
								// of 5 out of 7 gives about 0.71 on both channels.
								float volume = actualVolume / maxVolume;
								int loop = -1; // loop forever
								float rate = 1f;
								int priority = 1;
								streamID = soundPool.play(soundID, volume, volume, priority, loop, rate);
							}
						} else {
              // stop sound
							if (soundPool != null) {
								try {
									soundPool.stop(streamID);
									streamID = 0;
								} catch (Exception ex) {
									RuntimeLog.append(ex, this);
								}
							}
							// Raises volumes before the MediaPlayer starts. Repeating the call on
							// each pass changes nothing once music volume is at maximum.
							setPhoneLoud(this);
							if (!mediaPlayer.isPlaying()) {
								try {
									mediaPlayer.start();
								} catch (Exception ex) {
								}
							}
						}
					} else {
						setSoundSilent(this);
						if (mediaPlayer.isPlaying()) {
							try {
								mediaPlayer.pause();
							} catch (Exception ex) {
							}
						}
						if (loaded && streamID != 0) {
							try {
								soundPool.stop(streamID);
								// Zeroing streamID lets the headset branch start a new stream if
								// sound is enabled again.
								streamID = 0;
							} catch (Exception ex) {
							}
						}
					}

					if (SettingsFacade.getBooleanSetting(this,"sirenVibration")) {
						vibrator.vibrate(250);
					}

					Thread.sleep(AlarmSoundConstants.SCAN_INTERVAL);
					timeElapsed += AlarmSoundConstants.SCAN_INTERVAL;
					// Example: with a 30000 ms timeout and a 1000 ms interval, the check trips on
					// the thirtieth pass. stop clears isRunning, so the loop ends and stopSelf
					// runs.
					if (alarmDuration > 0 && timeElapsed >= alarmDuration) { // non-positive duration means no timeout
						AlarmSoundService.stop(this);
					}

				} catch (InterruptedException ex) {
				}
			}
		} catch (Exception ex) {
			// on any error stop the service instead of crashing
			ex.printStackTrace();
		}

		// Reached once the loop ends, whether through stop, onDestroy or an exception, so the
		// service does not outlive its thread.
		stopSelf();
	}

	/**
	 * Sets music volume to its maximum with FLAG_PLAY_SOUND, then sets ring, notification and
	 * system volumes to their maximum with FLAG_REMOVE_SOUND_AND_VIBRATE. Nothing changes when
	 * music is already at maximum.
	 */
	public static synchronized void setPhoneLoud(Context context) {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (curVolume != maxVolume) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_PLAY_SOUND);
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			mAudioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
			mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	public static synchronized void setSoundSilent(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	public static synchronized void setSoundNormal(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	public static void start(Context context) {
		try {
			Intent intent = new Intent(context.getApplicationContext(), AlarmSoundService.class);
			context.startService(intent);
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

	/**
	 * Clears isRunning first so the loop ends, then releases both players. When called from
	 * another thread, it waits for the loop to finish its current pass before dropping the thread
	 * reference.
	 */
	public static void stop(Context context) {
		isRunning = false;

		try {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException ex) {
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (soundPool != null) {
				try {
					soundPool.stop(streamID);
					soundPool.unload(soundID);
					soundPool.release();
				} catch (IllegalStateException ex) {
				}
				soundPool = null;
			}
		} catch (Exception ex) {
		}

		if (mThread != null) {
			// the playing thread itself may call stop on timeout; it must not join itself
			if (mThread != Thread.currentThread()) {
				try {
					mThread.join();
				} catch (Exception ex) {
				}
			}
			mThread = null;
		}
	}

	/**
	 * Asks ActivityManager's list of running services rather than the static isRunning flag. Any
	 * exception gives false.
	 */
	public static boolean isRunning(Context context) {
		boolean reallity = false;
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (AlarmSoundService.class.getName().equals(service.service.getClassName())) {
					reallity = true;
					break;
				}
			}
		} catch (Exception ex) {
		}
		return reallity;
	}
}
