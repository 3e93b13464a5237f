package com.ralvinia.smartcircle.client.license;

import android.content.Context;
import android.util.Log;

import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.util.Calendar;
import java.util.Date;

/**
 * License state and trial period helpers.
 */
public class LicenseFacade {

	/**
	 * Is license installed (there is a non-empty
	 * string license key in the settings)
	 */
	public static boolean isLicensed(Context context) {
		// A key equal to "XXXXXX-XXXXXX" counts as not licensed, the same as an empty key.
		return SettingsFacade.getStringSetting(context, "license").length() > 0
				&& !SettingsFacade.getStringSetting(context, "license").equals("XXXXXX-XXXXXX");
	}

	/**
	 * Get the number of days left
	 * for private testing. Negative
	 * values work and return number
	 * of days past.
	 */
	public static long getDaysLeft(Context context) {
		Date expDate = getExpDate(context);
		Date currDate = new Date();
		Log.d("LicenseFacade", "Current date: " + currDate.toGMTString());
		long diff = expDate.getTime() - currDate.getTime();
		// Integer division truncates toward zero: 36 hours left gives 1, 36 hours past gives -1,
		// and anything under a day either way gives 0.
		long daysDiff = diff / (1000 * 60 * 60 * 24);
		Log.d("LicenseFacade", "Days left: " + daysDiff);
		return daysDiff;
	}
	
	/**
	 * Expire date for private testing
	 * 30 days past install date.
	 */
	public static Date getExpDate(Context context) {
		Date init = SettingsFacade.getDateSetting(context, "InstallDate");
		Log.d("LicenseFacade", "Installation date: " + init.toGMTString());
		Calendar cal = Calendar.getInstance();
		cal.setTime(init);
		// Adds 30 calendar days in the default time zone, rolling over month and year ends.
		cal.add(Calendar.DAY_OF_MONTH, 30);
		Date exp = cal.getTime();
		Log.d("LicenseFacade", "Expire date: " + exp.toGMTString());
		return exp;
	}
	
}
