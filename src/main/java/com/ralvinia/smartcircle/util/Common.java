package com.ralvinia.smartcircle.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * Package lookups and screen helpers shared by the SmartCircle apps.
 */
public class Common {

	/**
	 * True when the package manager knows the package; any failure counts as not installed.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same answer as isPackageInstalled, looked up in the list of installed packages.
	 */
	public static boolean isPackageInstalled2(Context context, String packageName) {
		try {
			for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
				if (info.packageName.equals(packageName)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Keeps the activity in the orientation it has now.
	 */
	public static void BlockRotation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
