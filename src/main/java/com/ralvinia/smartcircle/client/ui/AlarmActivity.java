package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.constants.AlarmConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.media.IMediaHost;
import com.ralvinia.smartcircle.client.media.Media;
import com.ralvinia.smartcircle.client.media.MediaLocator;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

/**
 * Alarm screen shown over the lock screen while alarmMode is on. It shows the alarm image found by
 * MediaLocator (AlarmConstants.ALARM_MEDIA_NAME), else the bundled drawables. A touch on the
 * screen is the unlock: StateMachine.takeDecisionOnCorrectUnlockSequence. It closes on the
 * AlarmConstants.ALARM_ACTIVITY_FINISH_INTENT broadcast and on resume when alarmMode is off.
 */
public class AlarmActivity extends Activity implements IMediaHost {

	private Media imageHorizontal = null;
	private Media imageVerical = null;
	private ImageView imageView = null;

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setMediaBasedOnFoundMediaAndOrientattion(newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_alarm_photo);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			// Registered for the whole life of the screen, unregistered in onDestroy.
			registerReceiver(finishReceiver, new IntentFilter(AlarmConstants.ALARM_ACTIVITY_FINISH_INTENT));

			imageView = (ImageView) findViewById(R.id.image_view);

			MediaLocator ml = new MediaLocator(this);
			imageHorizontal = ml.findImageHorizontal();
			imageVerical = ml.findImageVertical();

			// After these two steps both images are set or both are null.
			if (imageHorizontal == null && imageVerical != null) {
				imageHorizontal = imageVerical;
			}
			if (imageVerical == null && imageHorizontal != null) {
				imageVerical = imageHorizontal;
			}

			setMediaBasedOnFoundMediaAndOrientattion(getResources().getConfiguration().orientation);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			Tracker tracker = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();
			if (tracker != null) {
				tracker.setScreenName(AlarmConstants.ALARM_ACTIVITY_TAG);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			RalviNiaSmartCircleClientApplication.isAlarmActivityInFront = true;
			// The alarm may have been stopped while this screen was behind another one.
			if (!SettingsFacade.getBooleanSetting(this, "alarmMode")) {
				finish();
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		RalviNiaSmartCircleClientApplication.isAlarmActivityInFront = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(finishReceiver);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the screen leads to the unlock, once per gesture.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			StateMachine.takeDecisionOnCorrectUnlockSequence(this);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back is blocked on this screen
	}

	public static void showSelf(Context context) {
		Intent alarmScreen = new Intent(context, AlarmActivity.class);
		// NEW_TASK lets services and the application context start this screen.
		alarmScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alarmScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(alarmScreen);
	}

	//==================================IMediaHost iface stuff=========================
	@Override
	public String getImageHorizontalLink() {
		return AlarmConstants.ALARM_MEDIA_NAME + "landscape";
	}

	@Override
	public String getImageVerticalLink() {
		return AlarmConstants.ALARM_MEDIA_NAME + "portrait";
	}

	@Override
	public String getVideoHorizontalLink() {
		return null;
	}

	@Override
	public String getVideoVerticalLink() {
		return null;
	}

	@Override
	public void setMediaBasedOnFoundMediaAndOrientattion(int orientation) {
		try {
			imageView.setImageResource(0);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}

		// Found media wins; otherwise the built-in drawables are used.
		if (imageHorizontal != null && imageVerical != null) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				imageView.setImageURI(Uri.parse(imageVerical.mFile));
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				imageView.setImageURI(Uri.parse(imageHorizontal.mFile));
			}
		} else {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				imageView.setImageResource(R.drawable.alarm_portrait);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				imageView.setImageResource(R.drawable.alarm_landscape);
			}
		}

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}
}
