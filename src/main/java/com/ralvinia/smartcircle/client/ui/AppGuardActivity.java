/*
 * Shows a full-screen guard with a countdown that sends the user to the device home screen, unless
 * a keypad sequence opens the arming/disarming PIN screen first. onCreate loads the layouts, finds
 * landscape and portrait images through MediaLocator, and draws the one that matches the
 * orientation; onConfigurationChanged redraws it. While the screen is resumed, a Timer posts a
 * tick each second to tickHandler on the main thread, and tickHandler counts timeOutTime down on
 * screen; onPause stops the ticks. The digit handlers build dialedSequence, and
 * checkDialedSequence compares it with unlockSequence. Back, call, end-call and camera keys are
 * swallowed, and losing focus closes system dialogs.
 */
package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.media.IMediaHost;
import com.ralvinia.smartcircle.client.media.Media;
import com.ralvinia.smartcircle.client.media.MediaLocator;
import com.ralvinia.smartcircle.util.Common;

import java.util.Timer;
import java.util.TimerTask;

public class AppGuardActivity extends Activity implements IMediaHost {

	private TextView tvMessageTimeout;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Redraws for the new orientation without reloading media; imageHorizontal and
		// imageVerical still hold what onCreate found.
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		this.setMediaBasedOnFoundMediaAndOrientattion(orientation);
	}

	private LayoutInflater controlInflater = null;
	/**
	 * Digits pressed so far; always either a prefix of unlockSequence or just the latest digit,
	 * and cleared after a match.
	 */
	private String dialedSequence = "";
	private String unlockSequence = "1397";
	private String screenName = null;
	/**
	 * Remaining countdown in milliseconds; it is set to 5000 only in onCreate, so a pause and
	 * resume continues the count rather than restarting it.
	 */
	private int timeOutTime = 0;
	/**
	 * The Media found for each orientation; onCreate copies one into the other when only one
	 * exists, so afterwards both are null or both are set.
	 */
	private Media imageHorizontal = null;
	private Media imageVerical = null;
	private ImageView imageView = null;

	private Timer timer = new Timer();
	private final Handler tickHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Traced from 5000: ticks one second apart show 5, 4, 3, 2, 1, 0 and leave -1000, so
			// the seventh tick opens the home screen; every later tick calls it again until
			// onPause, because nothing here resets the value.
			if (timeOutTime < 0) {
				UIFacade.showDeviceHomeScreen(AppGuardActivity.this);
			} else {
				// Integer division gives whole seconds, so 4000 shows as "4".
				int timeInSec = timeOutTime / 1000;
				tvMessageTimeout.setText("" + timeInSec);
				timeOutTime -= 1000;
			}
			return false;
		}
	});

	private class MyTask extends TimerTask {

		@Override
		public void run() {
			// TimerTask runs on the Timer's own thread; posting to tickHandler moves the work to the main
			// thread.
			tickHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_appguard);

			tvMessageTimeout = (TextView) findViewById(R.id.tvMessageTimeOut);

			timeOutTime = 5 * 1000;
			// Null when the intent carries no "screenName" extra (the no-argument showSelf).
			screenName = getIntent().getStringExtra("screenName");
			RuntimeLog.append("AppGuardService: The reason for this screen is: " + screenName + ".", this);

			controlInflater = LayoutInflater.from(this);
			// Inflated with a null parent, so the FILL_PARENT params given to addContentView
			// decide its size over the base layout.
			View viewControl = controlInflater.inflate(R.layout.activity_9b_control, null);
			ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			this.addContentView(viewControl, layoutParamsControl);

			Common.BlockRotation(this);

			imageView = (ImageView) findViewById(R.id.image_view);

			MediaLocator ml = new MediaLocator(this);
			imageHorizontal = ml.findImageHorizontal();
			imageVerical = ml.findImageVertical();

			// Either image fills in for a missing one, so a single found image serves both
			// orientations.
			if (imageHorizontal == null && imageVerical != null) {
				imageHorizontal = imageVerical;
			}
			if (imageVerical == null && imageHorizontal != null) {
				imageVerical = imageHorizontal;
			}

			// Checks the orientation of the screen
			int orientation = this.getResources().getConfiguration().orientation;
			// Draws the first image; later orientation changes come through
			// onConfigurationChanged.
			this.setMediaBasedOnFoundMediaAndOrientattion(orientation);

		} catch (Exception ex) {
			// Any setup failure is only logged, and the activity stays open with whatever was set
			// before the failure.
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// Get tracker.
			Tracker tracker = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();

			if (tracker != null) {

				// Set screen name.
				tracker.setScreenName("AppGuardActivity");

				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}

			RuntimeLog.append("AppGuardService: Timer scheduled.", this);
			// The zero delay makes the first tick immediate, so the full seconds value appears at
			// once; the 1000 ms period matches the 1000 subtracted per tick.
			timer.schedule(new MyTask(), 0, 1000);

			RalviNiaSmartCircleClientApplication.isAppGuardAcitivyInFront = true;
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared before the timer is stopped; it is set again on the next onResume.
		RalviNiaSmartCircleClientApplication.isAppGuardAcitivyInFront = false;
		RuntimeLog.append("AppGuardService: Timer cancelled.", this);
		timer.cancel();
		// A cancelled timer cannot be scheduled again on the next resume
		timer = new Timer();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that no child view handles.
		return true;
	}

	// User clicks on 1 button
	public void firstClicked(View view) {

		// If appending the digit breaks the prefix, the entry restarts from this digit alone, so a
		// correct first digit pressed after a wrong one still begins a fresh attempt.
		dialedSequence += "1";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "1";
		}

		checkDialedSequence();
	}

	// User clicks on 2 button
	public void secondClicked(View view) {

		dialedSequence += "2";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "2";
		}

		checkDialedSequence();
	}

	// User clicks on 3 button
	public void thirdClicked(View view) {

		dialedSequence += "3";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "3";
		}

		checkDialedSequence();
	}

	// User clicks on 4 button
	public void fourthClicked(View view) {

		dialedSequence += "4";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "4";
		}

		checkDialedSequence();
	}

	// User clicks on 5 button
	public void fifthClicked(View view) {

		// The 5 button leaves at once for the device home screen and never touches dialedSequence.
		UIFacade.showDeviceHomeScreen(this);
	}

	// User clicks on 6 button
	public void sixthClicked(View view) {

		dialedSequence += "6";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "6";
		}

		checkDialedSequence();
	}

	// User clicks on 7 button
	public void seventhClicked(View view) {

		dialedSequence += "7";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "7";
		}

		checkDialedSequence();
	}

	// User clicks on 8 button
	public void eighthClicked(View view) {

		dialedSequence += "8";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "8";
		}

		checkDialedSequence();
	}

	// User clicks on 9 button
	public void ninthClicked(View view) {

		dialedSequence += "9";
		if (!unlockSequence.startsWith(dialedSequence)) {
			dialedSequence = "";
			dialedSequence += "9";
		}

		checkDialedSequence();
	}

	private void checkDialedSequence() {

		// On a full match, the sequence is cleared and this screen finished before the PIN screen
		// starts with AppGuardExtra set and the screenName this screen received, which is null
		// when launched without that extra.
		if (dialedSequence.equals(unlockSequence)) {
			dialedSequence = "";
			finish();

			Intent intent = new Intent(this, com.ralvinia.smartcircle.client.ui.ArmingDisarmingActivity.class);
			// Add a flag and screen name when arming disarming.
			intent.putExtra("AppGuardExtra", true);
			intent.putExtra("screenName", screenName);
			startActivity(intent);
		} else {
			if (dialedSequence.length() == unlockSequence.length()) // dialed
																	// wrong
																	// values
			{
				dialedSequence = "";
			}
		}
	}

	// User clicks Diagnostic button
	public void diagnosticClicked(View view) {
		// Only shows a hint; nothing is sent from here.
		UIFacade.toastMessage("Press logo from application home screen to send logs to server", this);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a non-Activity Context; with
	 * CLEAR_TOP and the standard launch mode, an existing instance is finished and recreated, so
	 * onCreate runs again and the countdown restarts from five seconds.
	 */
	public static void showSelf(Context context) {
		Intent appGuardScreen = new Intent(context, AppGuardActivity.class);
		appGuardScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appGuardScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(appGuardScreen);
	}

	/**
	 * Same launch plus one string extra; onCreate reads it only when extraName is "screenName".
	 */
	public static void showSelf(Context context, String extraName, String extraValue) {
		Intent appGuardScreen = new Intent(context, AppGuardActivity.class);
		appGuardScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appGuardScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		appGuardScreen.putExtra(extraName, extraValue);

		context.startActivity(appGuardScreen);
	}

	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// Runs once, one second after the window attaches, and switches the window type to
			// TYPE_KEYGUARD_DIALOG; the message number 100 is not read.
			AppGuardActivity.this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

		}
	};

	@Override
	public void onAttachedToWindow() {
		handler.sendEmptyMessageDelayed(100, 1000);
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		// Back is blocked on this screen
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the call, end-call and camera keys; all other keys take the
		// default path.
		boolean interacted = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			interacted = true;
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			interacted = true;
			break;
		case KeyEvent.KEYCODE_CAMERA:
			interacted = true;
			break;
		default:
			break;
		}
		if (interacted) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!hasFocus) {
			// Whenever focus moves elsewhere, for example to the notification shade, this
			// broadcast asks the system to close its dialogs.
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeDialog);
		}
	}

	//==================================IMediaHost iface stuff=========================
	@Override
	public String getImageHorizontalLink() {
		// Fixed names handed out through IMediaHost for the two images; neither video link is
		// given.
		return "sc-appguardscr-landscape";
	}

	@Override
	public String getImageVerticalLink() {
		return "sc-appguardscr-portrait";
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
		setImageViewBasedOnOrientation(orientation);
	}

	private void setImageViewBasedOnOrientation(int orientation) {
		try {
			// Clears the old image first, so an orientation that is neither portrait nor landscape
			// leaves the view empty.
			imageView.setImageResource(0);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}

		// Found media is used only when both are set, which the fallback in onCreate ensures
		// whenever either was found; otherwise the bundled drawables are shown.
		if (imageHorizontal != null && imageVerical != null) {

			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				imageView.setImageURI(Uri.parse(imageVerical.mFile));

			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

				imageView.setImageURI(Uri.parse(imageHorizontal.mFile));
			}

		} else {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				imageView.setImageResource(R.drawable.appguard_portrait);

			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

				imageView.setImageResource(R.drawable.appguard_landscape);
			}
		}

		// FIT_XY stretches the image over the whole view and ignores its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}
}
