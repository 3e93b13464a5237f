package com.ralvinia.smartcircle.client.alarm.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.ralvinia.smartcircle.client.constants.SmsConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.services.ServiceFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

/**
 * While the alarm lasts, every SmsConstants.SMS_INTERVAL texts the alarm to the non-empty
 * smsNumber1..5, as long as smsSend is on, at most smsFreq times per start.
 */
public class SmsService extends Service implements Runnable {

	private static boolean isRunning = false;
	private Thread mSmsThread = null;
	private int mSmsSent = 0;

	// Logs what the radio reports through the SENT and DELIVERED pending intents.
	private BroadcastReceiver mSmsResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RuntimeLog.append("SmsService: " + intent.getAction() + " result " + getResultCode(), context);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter(SmsConstants.SENT);
		filter.addAction(SmsConstants.DELIVERED);
		registerReceiver(mSmsResultReceiver, filter);

		isRunning = true;
		mSmsThread = new Thread(this);
		mSmsThread.start();
		RuntimeLog.append("SmsService: onCreate called.", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		mSmsThread = null;
		try {
			unregisterReceiver(mSmsResultReceiver);
		} catch (Exception ex) {
			RuntimeLog.append(ex, this);
		}
		RuntimeLog.append("SmsService: onDestroy called", this);
	}

	public void run() {
		while (isRunning) {
			try {
				// The wait comes first: the alarm's reason and address are stored after the start.
				Thread.sleep(SmsConstants.SMS_INTERVAL);
				if (isRunning && SettingsFacade.getBooleanSetting(this, "smsSend")
						&& mSmsSent < SettingsFacade.getIntSettingAsString(this, "smsFreq")) {
					sendAlarmSms();
					mSmsSent++;
				}
			} catch (Exception ex) {
				RuntimeLog.append(ex, this);
			}
		}
		stopSelf();
	}

	private void sendAlarmSms() {
		String text = "Alarm: " + SettingsFacade.getStringSetting(this, "LastEventOccurred")
				+ ". Location: " + SettingsFacade.getStringSetting(this, "location")
				+ ", Fixture: " + SettingsFacade.getStringSetting(this, "fixture")
				+ ", Position: " + SettingsFacade.getStringSetting(this, "position");
		if (SettingsFacade.getBooleanSetting(this, "smsGeo")) {
			text += ". Address: " + SettingsFacade.getStringSetting(this, "capturedGeoAddress");
		}
		if (SettingsFacade.getBooleanSetting(this, "smsPin")) {
			text += ". PIN: " + SettingsFacade.getStringSetting(this, "pin");
		}

		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SmsConstants.SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(SmsConstants.DELIVERED), 0);
		SmsManager smsManager = SmsManager.getDefault();

		for (int i = 1; i <= 5; i++) {
			String number = SettingsFacade.getStringSetting(this, "smsNumber" + i);
			if (number != null && number.trim().length() > 0) {
				try {
					smsManager.sendTextMessage(number.trim(), null, text, sentPI, deliveredPI);
					RuntimeLog.append("SmsService: SMS sent to smsNumber" + i, this);
				} catch (Exception ex) {
					RuntimeLog.append(ex, this);
				}
			}
		}
	}

	public static void start(Context context) {
		ServiceFacade.start(SmsService.class, context);
	}

	/**
	 * Only clears the flag; the service stops itself once its loop notices.
	 */
	public static void stop(Context context) {
		isRunning = false;
	}

	public static boolean isRunning(Context context) {
		return ServiceFacade.isRunning(SmsService.class, context);
	}
}
