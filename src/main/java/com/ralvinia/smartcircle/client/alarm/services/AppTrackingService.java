/*
 * Keeps the alarm screen in front. A background thread started in onCreate wakes on every scan
 * interval and calls AlarmActivity.showSelf unless the alarm or the arming/disarming activity is
 * already in front. The static isRunning flag is the loop's only stop signal: onCreate and onStart
 * set it, and stop and onDestroy clear it.
 */
package com.ralvinia.smartcircle.client.alarm.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.constants.AppTrackingConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.ui.AlarmActivity;

public class AppTrackingService extends Service implements Runnable {

	private static volatile boolean isRunning = false;
	private Thread mAppTrackingThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		isRunning = true;
		mAppTrackingThread = new Thread(this); 
		mAppTrackingThread.start();
		RuntimeLog.append("AppTrackingService: onCreate called.", this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// a start before the loop noticed a stop keeps it running
		isRunning = true;
		RuntimeLog.append("AppTrackingService: onStart called", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		mAppTrackingThread = null;
		RuntimeLog.append("AppTrackingService: onDestroy called", this);
	}

	public void run() {	
		// Exceptions from sleep or showSelf are swallowed, so one failed pass does not end the
		// loop. After the flag clears, the loop exits within one interval and stopSelf ends the
		// service.
		while (isRunning){
			try {
				synchronized (this) {
					Thread.sleep(AppTrackingConstants.SCAN_INTERVAL);
					if (!(RalviNiaSmartCircleClientApplication.isAlarmActivityInFront || RalviNiaSmartCircleClientApplication.isArmingDisarmingActivityInFront)) {
						AlarmActivity.showSelf(this);
					}
				}
			} catch (Exception ex) {}
		}
		stopSelf();
	}

	public static void start(Context context) {
		try {
			Intent intent = new Intent(context.getApplicationContext(), AppTrackingService.class);
			context.startService(intent);
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

	/**
	 * Only clears the flag and returns at once. The service stops itself when the thread next
	 * checks the flag.
	 */
	public static void stop(Context context) {
		try {
			isRunning = false;
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);	
		}
	}

	/**
	 * Checks the system's list of running services for this class. Errors are logged and give
	 * false.
	 */
	public static boolean isRunning(Context context) {
		try {
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (AppTrackingService.class.getName().equals(
						service.service.getClassName())) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
			return false;
		}
	}
}
