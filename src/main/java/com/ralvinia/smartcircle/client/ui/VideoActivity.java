/*
 * Shows a full-screen image or looping video, picked by screen orientation, over the lock screen,
 * and closes itself once it is paused or stopped. onCreate asks a MediaLocator for landscape,
 * portrait and version-one media. It fills a missing orientation from its partner, then lets
 * setMediaBasedOnFoundMediaAndOrientattion choose what to show, and onConfigurationChanged repeats
 * that choice on rotation. Touches are recorded and only logged. Hardware keys such as volume,
 * power, camera and call set SensorsService.mTouchedAt instead of acting normally. A static flag
 * on the application object tells other code whether this screen is in front.
 */
package com.ralvinia.smartcircle.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.idlearmed.services.SensorsService;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.media.IMediaHost;
import com.ralvinia.smartcircle.client.media.Media;
import com.ralvinia.smartcircle.client.media.MediaLocator;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

/**
 * IdleArmed Media screen
 */
public class VideoActivity extends Activity implements IMediaHost {

	/**
	 * Kept so the anonymous OnPreparedListener can read settings once playback is ready.
	 */
	private Context mContext = null;

	private ImageView imageView = null;
	private VideoView videoView = null;

	/**
	 * After onCreate each orientation pair is either both null or both set, because a missing side
	 * is copied from the other; the media choosers rely on this.
	 */
	private Media imageHorizontal = null;
	private Media imageVerical = null;
	private Media videoHorizontal = null;
	private Media videoVertical = null;
	/**
	 * Only shown when neither orientation pair yields anything to show.
	 */
	private Media videoVersionOne = null;
	private Media imageVersionOne = null;

	/**
	 * Raw screen coordinates of the last DOWN and UP events and their difference.
	 */
	private float initialX = 0.0f;
	private float initialY = 0.0f;
	private float endX = 0.0f;
	private float endY = 0.0f;
	private float deltaX = 0.0f;
	private float deltaY = 0.0f;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation re-runs the media choice, so a portrait file is swapped for a landscape one
		// without restarting the activity.
		setMediaBasedOnFoundMediaAndOrientattion(newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.ralvinia.smartcircle.client.R.layout.activity_video);
		mContext = this;

		// Keeps the display awake and lets the window appear over the keyguard and dismiss it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		this.videoView = (VideoView) this
				.findViewById(com.ralvinia.smartcircle.client.R.id.video_view);
		this.imageView = (ImageView) this
				.findViewById(com.ralvinia.smartcircle.client.R.id.image_view);

		MediaLocator ml = new MediaLocator(this);
		imageHorizontal = ml.findImageHorizontal();
		imageVerical = ml.findImageVertical();
		// Example: only a portrait image found, so both fields hold it and landscape shows the
		// portrait file.
		if (imageHorizontal == null && imageVerical != null) {
			imageHorizontal = imageVerical;
		}

		if (imageVerical == null && imageHorizontal != null) {
			imageVerical = imageHorizontal;
		}

		videoHorizontal = ml.findVideoHorizontal();
		videoVertical = ml.findVideoVertical();
		// Same mirroring for video, so the video branch needs only one file to exist.
		if (videoHorizontal == null && videoVertical != null) {
			videoHorizontal = videoVertical;
		}

		if (videoVertical == null && videoHorizontal != null) {
			videoVertical = videoHorizontal;
		}

		videoVersionOne = ml.findVideoVersionOne();
		imageVersionOne = ml.findImageVersionOne();

		int orientation = this.getResources().getConfiguration().orientation;
		// The first choice uses the orientation the activity starts in.
		setMediaBasedOnFoundMediaAndOrientattion(orientation);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen ends the activity, so each showing goes through onCreate again.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tracker may be null, in which case no screen view is sent.
		Tracker t = RalviNiaSmartCircleClientApplication.getAppContext()
				.getDefaultTracker();
		if (t != null) {
			t.setScreenName("AlarmActivity");
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// Notify that videoActivity is running.
		RalviNiaSmartCircleClientApplication.isVideoActivityInFront = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Finishing on pause means any interruption, such as another activity coming forward,
		// closes this screen.
		finish();

		// Notify that videoActivity is not running.
		RalviNiaSmartCircleClientApplication.isVideoActivityInFront = false;
	}

	// Detecting and reporting touch events
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Masking strips the pointer index, so multi-touch variants still match the cases below.
		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Deltas are reset so a stale swipe from an earlier gesture is not kept.
			this.deltaY = 0;
			this.deltaX = 0;
			this.initialX = ev.getRawX();
			this.initialY = ev.getRawY();
			RuntimeLog.append("VideoActivity: Action was DOWN: "
					+ this.initialX + " " + this.initialY + ".", this);
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			RuntimeLog.append("VideoActivity: Action was MOVE.", this);
			return true;
		}
		case MotionEvent.ACTION_UP: {
			this.endX = ev.getRawX();
			this.endY = ev.getRawY();

			// Example: DOWN at (100, 400) and UP at (100, 150) gives deltaX 0 and deltaY -250; the
			// values are only logged.
			this.deltaX = this.endX - this.initialX;
			this.deltaY = this.endY - this.initialY;

			RuntimeLog.append("VideoActivity: Action was UP: " + this.endX
					+ " " + this.endY + ".", this);

			RuntimeLog.append("VideoActivity: Action was UP: " + this.deltaX
					+ " " + this.deltaY + ".", this);

			return true;
		}
		default:
			// Any other action, such as CANCEL, goes to the default handling.
			return super.onTouchEvent(ev);
		}
	}

	// Disabling Back Button
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each listed key records a touch for SensorsService and is consumed by returning true;
		// startTracking lets the framework follow a long press.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			event.startTracking();
			SensorsService.mTouchedAt = true;
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			event.startTracking();
			SensorsService.mTouchedAt = true;
		} else if ((keyCode == KeyEvent.KEYCODE_POWER)) {

			event.startTracking();
			SensorsService.mTouchedAt = true;
		} else if ((keyCode == KeyEvent.KEYCODE_CAMERA)) {
			event.startTracking();
			SensorsService.mTouchedAt = true;
		} else if ((keyCode == KeyEvent.KEYCODE_CALL)) {
			event.startTracking();
			SensorsService.mTouchedAt = true;
		} else if ((keyCode == KeyEvent.KEYCODE_ENDCALL)) {
			event.startTracking();
			SensorsService.mTouchedAt = true;
		} else {
			// Keys not listed keep their default behaviour.
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Starts the activity from any Context; NEW_TASK is needed when that context is not an
	 * Activity, and CLEAR_TOP removes activities above an existing instance.
	 */
	public static void showSelf(Context context) {
		Intent videoScreen = new Intent(context, VideoActivity.class);
		// These flags are for this to be run Activity from the Service.
		videoScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		videoScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(videoScreen);
	}

	/*
	 * Reacting to application focus changes
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Whenever focus is lost, for example to the notification shade, a broadcast asks the
		// system to close its dialogs.
		if (!hasFocus) {
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeDialog);
		}
	}

	@Override
	public String getImageHorizontalLink() {
		// Image and video getters return the same name for each orientation, one for landscape and
		// one for portrait.
		return "sc-quickmedia-landscape";
	}

	@Override
	public String getImageVerticalLink() {
		return "sc-quickmedia-portrait";
	}

	@Override
	public String getVideoHorizontalLink() {
		return "sc-quickmedia-landscape";
	}

	@Override
	public String getVideoVerticalLink() {
		return "sc-quickmedia-portrait";
	}

	@Override
	public void setMediaBasedOnFoundMediaAndOrientattion(int orientation) {

		// A video pair always wins over images; otherwise the image path decides between images,
		// version-one media and the bundled drawables.
		if (this.videoHorizontal != null && this.videoVertical != null) {
			setVideoViewBasedOnOrientation(orientation);
		} else {
			setImageViewBasedOnOrientation(orientation);
		}
	}

	private void setImageViewBasedOnOrientation(int orientation) {
		try {
			// Clears the previous picture first; a failure is logged and the method goes on.
			this.imageView.setImageResource(0);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
		// Portrait shows the vertical file, landscape the horizontal one; any other orientation
		// value leaves the image cleared.
		if (this.imageHorizontal != null && this.imageVerical != null) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.imageView.setImageURI(Uri.parse(imageVerical.mFile));
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.imageView.setImageURI(Uri.parse(imageHorizontal.mFile));
			}
		} else if (videoVersionOne != null || imageVersionOne != null) {
			setMediaVersionOne();
		} else {
			// Bundled drawables are the last fallback when nothing was found.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.imageView
						.setImageResource(com.ralvinia.smartcircle.client.R.drawable.quickmedia_portrait);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.imageView
						.setImageResource(com.ralvinia.smartcircle.client.R.drawable.quickmedia_landscape);
			}
		}
		
		// Stretches the picture to fill the view, ignoring aspect ratio.
		this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	private void setVideoViewBasedOnOrientation(int orientation) {
		if (this.videoHorizontal != null && this.videoVertical != null) {
			this.videoView.setVisibility(View.VISIBLE);
			// The video view is brought up and the image view hidden, because both occupy the same
			// screen.
			this.imageView.setVisibility(View.INVISIBLE);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.videoView.setVideoPath(this.videoVertical.mFile);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.videoView.setVideoPath(this.videoHorizontal.mFile);
			}
			this.videoView.requestFocus();
			// The listener is set before start so it runs for this file and applies mute and
			// looping.
			this.videoView.setOnPreparedListener(mOnPreparedListener);
			this.videoView.start();
		} else {
			// Not reached from setMediaBasedOnFoundMediaAndOrientattion, which calls this method
			// only when both videos exist.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.imageView
						.setImageResource(com.ralvinia.smartcircle.client.R.drawable.quickmedia_portrait);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.imageView
						.setImageResource(com.ralvinia.smartcircle.client.R.drawable.quickmedia_landscape);
			}
		}
	}

	private void setMediaVersionOne() {
		// Version-one video is preferred over version-one image.
		if (videoVersionOne != null) {

			this.videoView.setVisibility(View.VISIBLE);
			this.imageView.setVisibility(View.INVISIBLE);

			this.videoView.setVideoPath(this.videoVersionOne.mFile);

			this.videoView.requestFocus();
			this.videoView.setOnPreparedListener(mOnPreparedListener);
			this.videoView.start();
		} else {
			try {
				this.imageView.setImageResource(0);
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			}
			// imageVersionOne is non-null here because the caller requires at least one
			// version-one item and the video was null.
			this.imageView.setImageURI(Uri.parse(imageVersionOne.mFile));
		}
	}

	/**
	 * Runs once a file is prepared, so both video paths get the same mute and loop behaviour.
	 */
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Check if this media has sound ON.
			if (!SettingsFacade.getBooleanSetting(mContext, "mediaSoundOn")) {
				// When the mediaSoundOn setting is false, both channels are set to zero, which
				// mutes playback.
				mp.setVolume(0, 0);
			}
					
			// Loop video!
			mp.setLooping(true);
		}
	};

}
