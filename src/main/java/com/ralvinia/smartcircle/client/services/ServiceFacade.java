/*
 * Starts, stops, restarts and queries Android services by class, always through the application
 * context. Every failure is appended to RuntimeLog instead of being thrown, so callers never see
 * an exception and isRunning falls back to false.
 */
package com.ralvinia.smartcircle.client.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;

public class ServiceFacade {

	public static void start(Class service, Context context) {
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), service);
			context.getApplicationContext().startService(serviceIntent);
		} catch (Exception ex) {
			RuntimeLog.append(ex, context.getApplicationContext());
		}
	}

	public static void stop(Class service, Context context) {
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), service);
			context.getApplicationContext().stopService(serviceIntent);
		} catch (Exception ex) {
			RuntimeLog.append(ex, context.getApplicationContext());
		}

	}

	/**
	 * Scans all running services, since the limit passed is Integer.MAX_VALUE, and reports a match
	 * on the fully qualified class name.
	 */
	public static boolean isRunning(Class service, Context context) {
		try {
			boolean reallity = false;
			ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (service.getName().equals(s.service.getClassName())) {
					reallity = true;
				}
			}
			return reallity;
		} catch (Exception ex) {
			RuntimeLog.append(ex, context.getApplicationContext());
		}
		return false;
	}

	/**
	 * Because stop logs and swallows its errors, start still runs after a failed stop.
	 */
	public static void restart(Class service, Context context) {
		ServiceFacade.stop(service, context);
		ServiceFacade.start(service, context);
	}
}
