/*
 * Shows a full-screen, screen-on countdown that vibrates once per second and closes to the device
 * home screen when time runs out. A Timer posts one message per second to tickHandler, which runs
 * on the main thread and owns the countdown and the plugged-in check. If PowerChangeReceiver's
 * static flag reports power connected, the screen broadcasts a status of 0 and closes early. The
 * background image comes from MediaLocator when an image was found, otherwise from bundled
 * drawables, and it is redrawn on configuration changes. The timer is started in onResume and
 * replaced in onPause, so ticks run only while the screen is in the foreground.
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
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.receivers.PowerChangeReceiver;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.media.IMediaHost;
import com.ralvinia.smartcircle.client.media.Media;
import com.ralvinia.smartcircle.client.media.MediaLocator;
import com.ralvinia.smartcircle.util.Common;

import java.util.Timer;
import java.util.TimerTask;

public class SmartPowerActivity extends Activity implements IMediaHost {
	
	/**
	 * Remaining time in milliseconds. It drops by 1000 per tick and may go negative, which tells
	 * tickHandler to close.
	 */
	private int timeOutTime = 0;
    private TextView tvMessageTimeout = null;
    private Media imageHorizontal = null;
	private Media imageVerical = null;
	private ImageView imageView = null;
	private Vibrator vibrator = null;

    /**
     * The Handler is created while the activity is constructed, so it is bound to the main
     * thread's looper and may touch views.
     */
    private final Handler tickHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			// Vibrates for 800 ms on every tick, including the tick that closes the screen.
			vibrator.vibrate(800);

			// Example with screenTime 3000: the ticks at 0, 1, 2 and 3 s show 3, 2, 1 and 0, and
			// the tick at 4 s finds -1000 and closes.
			if (timeOutTime < 0) {
				SmartPowerActivity.this.finish();
				UIFacade.showDeviceHomeScreen(SmartPowerActivity.this);
				
			} else {
				int secondsLeft = timeOutTime / 1000;
				tvMessageTimeout.setText(secondsLeft+"");
				timeOutTime = timeOutTime - 1000;
			}
            // Polled on every tick regardless of the countdown, so plugging in ends the screen
            // within about a second.
            boolean pluggedIn = PowerChangeReceiver.ConnectedReceivedOnArmedSratus;
            if(pluggedIn) {
                Intent intent = new Intent();
                intent.setAction("com.ralvinia.smartcircle.client.smartpower");
                intent.putExtra("status", 0);
                sendBroadcast(intent);
                SmartPowerActivity.this.finish();
                UIFacade.showDeviceHomeScreen(SmartPowerActivity.this);
            }
            // The Handler has no subclass override, so returning false leads to no further
            // handling.
            return false;
		}
	});
	private Timer timer = new Timer();

    /**
     * Runs on the Timer's own thread, so it only posts a message to tickHandler.
     */
    private class MyTask extends TimerTask{
		public MyTask(){}

		@Override
		public void run() {
            tickHandler.sendEmptyMessage(0);
		}
	};

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
    	super.onConfigurationChanged(newConfig);
    	// Redraws the image for the new orientation without recreating the activity.
    	setMediaBasedOnFoundMediaAndOrientattion(newConfig.orientation);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_smartpower);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            tvMessageTimeout = (TextView) findViewById(R.id.tvMessageTimeOut);
            // Expects an int extra "screenTime" in milliseconds. If the intent lacks it (the
            // one-argument showSelf), the countdown is 0 and the screen closes on the second tick.
            timeOutTime = getIntent().getIntExtra("screenTime", 0);

            Common.BlockRotation(this);

            imageView = (ImageView) findViewById(R.id.image_view);

            MediaLocator ml = new MediaLocator(this);
            imageHorizontal = ml.findImageHorizontal();
            imageVerical = ml.findImageVertical();

            // If only one orientation's image was found, it is used for both, so afterwards both
            // are null or both are set.
            if (imageHorizontal == null && imageVerical != null)
                imageHorizontal = imageVerical;

            if (imageVerical == null && imageHorizontal != null)
                imageVerical = imageHorizontal;

            int orientation = getResources().getConfiguration().orientation;
            // Draws the initial image for the current orientation; the countdown does not start
            // until onResume.
            setMediaBasedOnFoundMediaAndOrientattion(orientation);
        }
        catch(Exception ex) {
            RuntimeLog.append(ex, this);
        }
	}
	
	@Override
	protected void onResume() {
        try {
            super.onResume();
            Tracker t = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();

            if(t != null) {
                // Set screen name.
                t.setScreenName("SmartPowerActivity");

                // Send a screen view.
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
            RuntimeLog.append("smartPower: Timer scheduled.", this);
            // The first tick fires immediately, then one tick every 1000 ms.
            timer.schedule(new MyTask(), 0, 1000);
            RalviNiaSmartCircleClientApplication.isSmartPowerActivityInFront = true;
        }
        catch(Exception ex) {
            RuntimeLog.append(ex, this);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		RalviNiaSmartCircleClientApplication.isSmartPowerActivityInFront = false;
        RuntimeLog.append("smartPower: Timer cancelled.", this);
        // Ticks already posted to tickHandler before cancel may still be handled.
        this.timer.cancel();
        // A cancelled Timer cannot be scheduled again on the next resume.
        this.timer = new Timer();
	}
	/**
	 * Starts the screen without a "screenTime" extra, so the countdown is 0.
	 */
	public static void showSelf(final Context context) {
		final Intent smartPowerScreen = new Intent(context,
				SmartPowerActivity.class);
		smartPowerScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With CLEAR_TOP, an instance already on top of the task is reused rather than stacked
		// again.
		smartPowerScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		context.startActivity(smartPowerScreen);
	}
	/**
	 * extraName is used as the extra key. onCreate reads only "screenTime", so any other key leaves
	 * the countdown at 0.
	 */
	public static void showSelf(final Context context, String extraName, int extraValue) {
		final Intent smartPowerScreen = new Intent(context,
				SmartPowerActivity.class);
		smartPowerScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		smartPowerScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		smartPowerScreen.putExtra(extraName, extraValue);
		context.startActivity(smartPowerScreen);
	}

    @Override
    public String getImageHorizontalLink() { return "sc-smartpowerscr-landscape"; }

    @Override
    public String getImageVerticalLink() { return "sc-smartpowerscr-portrait"; }

    @Override
    public String getVideoHorizontalLink() { return null; }

    @Override
    public String getVideoVerticalLink() { return null; }

    @Override
	public void setMediaBasedOnFoundMediaAndOrientattion(int orientation) {
		setImageViewBasedOnOrientation(orientation);
	}
	private void setImageViewBasedOnOrientation(int orientation) {
		try {
			// Clears the previous image first, so an orientation that is neither portrait nor
			// landscape leaves the view empty.
			imageView.setImageResource(0);
		} catch (Exception ex) {
            RuntimeLog.append(ex, this);
		}

		// Because onCreate pairs up the found images, checking either one for null decides between
		// the bundled drawables and the found media.
		if (imageHorizontal == null || imageVerical == null)
		{
			// Use the app's own images when no media was found.
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
                imageView.setImageResource(R.drawable.smartpower_portrait);
			else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			    imageView.setImageResource(R.drawable.smartpower_landscape);
		}
		else
		{
			// Use the media found by MediaLocator.
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				imageView.setImageURI(Uri.parse(imageVerical.mFile));
			else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				imageView.setImageURI(Uri.parse(imageHorizontal.mFile));
		}

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}
}
