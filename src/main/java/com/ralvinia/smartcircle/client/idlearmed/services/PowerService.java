/*
 * Runs a background watchdog for the device's armed and alarm state. onCreate starts a worker
 * thread whose run loop wakes every PowerConstants.WAIT, and the battery receiver registered in
 * onStart keeps the static battery fields current for that loop and for other classes. Each pass
 * sends a heartbeat, first asking the server for an assignment when the device is unassigned. It
 * then checks the WiFi-loss, battery-save and power-removal triggers against settings and hands
 * positive cases to StateMachine, advances auto-arm, trims the runtime log, writes periodic logs
 * and wakes the screen when needed. onDestroy or setIsRunning(false) ends the loop, and the thread
 * then calls stopSelf.
 */
package com.ralvinia.smartcircle.client.idlearmed.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ralvinia.smartcircle.client.alarm.services.AlarmSoundService;
import com.ralvinia.smartcircle.client.alarm.services.AppTrackingService;
import com.ralvinia.smartcircle.client.alarm.services.FtpService;
import com.ralvinia.smartcircle.client.alarm.services.GeoService;
import com.ralvinia.smartcircle.client.alarm.services.PhotoService;
import com.ralvinia.smartcircle.client.alarm.services.SmsService;
import com.ralvinia.smartcircle.client.constants.PowerConstants;
import com.ralvinia.smartcircle.client.constants.RuntimeLogConstants;
import com.ralvinia.smartcircle.client.constants.SettingsConstants;
import com.ralvinia.smartcircle.client.external.CustomSSLSocketFactory;
import com.ralvinia.smartcircle.client.external.HTTPPostQuery;
import com.ralvinia.smartcircle.client.external.TCPAdvertise;
import com.ralvinia.smartcircle.client.external.TCPServer;
import com.ralvinia.smartcircle.client.external.UDPAdvertise;
import com.ralvinia.smartcircle.client.external.UDPServer;
import com.ralvinia.smartcircle.client.idlearmed.receivers.PowerChangeReceiver;
import com.ralvinia.smartcircle.client.idlearmed.receivers.WiFiConnectivityChangeReceiver;
import com.ralvinia.smartcircle.client.logging.ActionLog;
import com.ralvinia.smartcircle.client.logging.BatteryLog;
import com.ralvinia.smartcircle.client.logging.InteractionsLog;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.main.VersionAndBuildFacade;
import com.ralvinia.smartcircle.client.services.IService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.SmartPowerActivity;
import com.ralvinia.smartcircle.client.utils.Device;
import com.ralvinia.smartcircle.core.DeviceList;
import com.ralvinia.smartcircle.util.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

@SuppressLint("Wakelock")
public class PowerService extends Service implements Runnable, IService 
{
	//Variables
	private static boolean isRunning = false;
	/**
	 * System services are fetched in onCreate and kept in static fields, so later instances
	 * overwrite them; the heartbeat reads the WiFi and telephony managers through these fields.
	 */
	private static WifiManager wifiManager = null;
	private static TelephonyManager telephonyManager = null;
	/**
	 * Refreshed on each heartbeat before its SSID is read; the value is not used anywhere else
	 * here.
	 */
	private static WifiInfo wifiInfo = null;
	/**
	 * Set on every pass of run to 0x00 when the app process is in the foreground or the
	 * displayDSForegroundState setting is on, otherwise to SettingsConstants.APP_STATE_BACKGROUND;
	 * other classes read it.
	 */
	public static byte StateBackground = 0x00;
	/**
	 * All battery fields hold -100 or empty until the first ACTION_BATTERY_CHANGED broadcast
	 * reaches myBatteryReceiver, so heartbeats and battery logs sent before then carry -100.
	 */
	public static int mBatteryExtraLevel = -100;
    public static int mBatteryPlugged = -100;
    public static boolean mBatteryPresent = false;
    public static int mBatteryStatus = -100;
    public static int mBatteryTemperature = -100;
    public static int mBatteryVoltage = -100;
    public static int mBatteryScale = -100;
    public static String mBatteryTechnology = "";
    /**
     * Percentage derived from mBatteryExtraLevel and mBatteryScale in the receiver; this is the
     * level sent in the heartbeat and the battery log.
     */
    public static int mBatteryLevel = -100;
    /**
     * Volatile because other threads may set it; while true, handleAutoArmSetting still counts
     * passes but never arms the device.
     */
    public static volatile boolean preventArm = false;
    //Variables
    private Context mContext;
    /**
     * Cleared by onDestroy; the run loop tests it together with isRunning, so this instance's
     * thread stops even if a newer instance sets the static flag back to true.
     */
    private Thread mThread = null;
	private PowerManager mPowerManager;
	/**
	 * Replaced with a new wake lock on every pass of run; onDestroy releases only the lock last
	 * stored here, and only if it is held.
	 */
	private PowerManager.WakeLock mWakeLock;
	private boolean mIsArmed = false;
	private boolean mIsAssigned = false;
	/**
	 * Milliseconds that must pass after WiFiConnectivityChangeReceiver.time_lost before the WiFi
	 * trigger fires; recomputed on every pass.
	 */
	private int mWiFiAlarmDelay = 0;
	/**
	 * mState is a concatenation of the values that make up a heartbeat; a heartbeat is sent early
	 * whenever it differs from mOldState, the state at the last successful send.
	 */
	private String mState = "";
	private String mOldState = "";
	/**
	 * Time of the last heartbeat attempt made with a network present; 0 at start, so the first
	 * pass always counts as overdue.
	 */
	private long lastHitted = 0;
	private long lastLogCheck = 0;
	/**
	 * Milliseconds since the power cable was seen unplugged while armed; kept between passes so
	 * the disarmed branch of run can still read the last armed value.
	 */
	private long difference = 0;
	/**
	 * Number of loop passes since the count was last reset; compared directly with the
	 * autoArmDelay setting.
	 */
	private int waitingToAutoArm = 0;
	//Battery usage
	private int bmReadingsIndex = 0;
	private int bmReadingsCount = 0;
	private long bmReadingsTimestamp = 0;
	private double[] bmReadings = new double[3];
	/**
	 * Volatile because it may be written from another thread; a nonzero value under 10000 ms old
	 * fires the battery-save trigger in run.
	 */
	private volatile long bmLastTimestamp = 0;
	
    /**
     * Not a bound service; returning null makes bindService fail, so the service is only started.
     */
    @Override
    public IBinder onBind(Intent arg0) 
    {
            return null;
    }

	@Override
	public void onCreate()
	{
		//Call super
		super.onCreate();
		//Assign members
		mContext = this;
		// Set before the thread starts so the run loop's first test of isRunning passes.
		isRunning = true;
		mIsArmed = IsArmed();
		mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		//Variables from setup
		lastHitted = 0;
		// Starts the log-size timer at creation, so the first checkLogSize happens
		// LOG_SIZE_CHECK_TIME after start rather than on the first pass.
		lastLogCheck = System.currentTimeMillis();
		//Start Thread
		mThread = new Thread(this);
		// The thread runs this object's run method; all periodic work happens there, not on the
		// main thread.
		mThread.start();
		RuntimeLog.append("PowerService: onCreate called.",this);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Runs on every start request, so the receiver registration, keyguard disable and wake
		// lock creation repeat each time the service is started.
		super.onStart(intent, startId);
		//Register receiver
		try{this.registerReceiver(this.myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));}catch(Exception ex){RuntimeLog.append(ex,this);}
		try
		{
			//Disable lock screen
			KeyguardManager mKeyGuardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			// Disables the keyguard so the device shows no lock screen while this service runs.
			KeyguardManager.KeyguardLock mKeyguardLock = mKeyGuardManager.newKeyguardLock("keyguard");
			mKeyguardLock.disableKeyguard();
			//Screen wake lock
			int wakeLockLevel = PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE;
			// Only created here and never acquired in onStart; run replaces this field on every
			// pass.
			mWakeLock = mPowerManager.newWakeLock(wakeLockLevel,"SmartCircleClient"); 
			RuntimeLog.append("PowerService: onStart called.",this);
		}
		catch(Exception ex)
		{
			RuntimeLog.append(ex,this);
		}
	}

	@Override
	public void onDestroy()
	{
		// Teardown order: release the wake lock, unregister the battery receiver, then clear
		// isRunning and mThread so the worker loop exits on its next check.
		super.onDestroy();
		//Release wake lock
		if (mWakeLock!=null && mWakeLock.isHeld()) mWakeLock.release();
		//Unregister receiver
		try{this.unregisterReceiver(myBatteryReceiver);}catch(Exception ex){RuntimeLog.append(ex,this);}
		//Destroy
		isRunning = false;
		// Clearing mThread stops this instance's loop even when isRunning is true again because a
		// new instance has started.
		mThread = null;
		RuntimeLog.append("PowerService: onDestroy called.",this);
	}

	//RUN********************************************************************************************RUN
	public void run() 
	{
		try
		{
			// Sets the shared flag again in case onDestroy of an earlier instance cleared it after
			// this instance's onCreate.
			isRunning = true;
			// Grows by 1000 per pass regardless of the actual wait length, so the periodic logging
			// block runs on every 300th pass (1000*60*5 = 300000).
			int secCount = 0;
			//Loop - until this instance is destroyed (mThread cleared), even if a new instance set the static flag again
			while(isRunning&&mThread!=null)
			{
				// wait needs this object's monitor; without the synchronized block it would throw
				// IllegalMonitorStateException, and while waiting the monitor is released.
				synchronized(this)
				{
					//Sleep
					wait(PowerConstants.WAIT);
					// Device counts are reset at the start of each pass, before makeHearbeatCall
					// reads them into the state string and heartbeat URL.
					DeviceList.getInstance().resetDevices();
					//Build state and heartbeat call
					makeHearbeatCall();
					//Last event occurred?
					if((SettingsFacade.getStringSetting(this,"LastEventOccurred").equals("PinEnterSuccess")||SettingsFacade.getStringSetting(this,"LastEventOccurred").equals("ManagerUnlock"))&&System.currentTimeMillis()-SettingsFacade.getLongSetting(mContext,"LastEventTime")>60000)SettingsFacade.updateStringSetting(mContext, "LastEventOccurred", "");
					// alarmDelay is stored in seconds as a string setting; "5" gives 5000 ms.
					// Without a touch or lift the WiFi delay becomes 40000+5000 = 45000 ms.
					int alarmDelay = SettingsFacade.getIntSettingAsString(mContext, "alarmDelay")*1000;
					//Delay
					if(SensorsService.mTouched||SensorsService.mAccLifted)
					{
						//Delay small
						mWiFiAlarmDelay = alarmDelay;
					}
					else
					{
						//Delay large
						mWiFiAlarmDelay = 40000+alarmDelay;
					}	
					//Check alarm trigger - WiFi
					if(System.currentTimeMillis()-WiFiConnectivityChangeReceiver.time_lost>mWiFiAlarmDelay&&WiFiConnectivityChangeReceiver.time_lost!=0)
					{
						//Ready for alarming
						if(!SettingsFacade.getBooleanSetting(mContext,"alarmMode"))
						{
							//Alarm or sleep
							if(SettingsFacade.getBooleanSetting(mContext,"armedMode"))StateMachine.takeDecisionOnWiFiChangeBroadcast(mContext, false);
							else WiFiConnectivityChangeReceiver.time_lost = 0;
						}
					}
					//Check alarm trigger - Battery Save Mode
					if(System.currentTimeMillis()-bmLastTimestamp<10000&&bmLastTimestamp!=0)
					{
						//Ready for alarming
						if(!SettingsFacade.getBooleanSetting(mContext,"alarmMode"))
						{
							//Alarm or sleep
							if(SettingsFacade.getBooleanSetting(mContext,"armedMode"))StateMachine.takeDecisionOnWiFiChangeBroadcast(mContext, false);
							else bmLastTimestamp = 0;
						}
					}
					//Auto arm
					handleAutoArmSetting();
					//Check log
					if(System.currentTimeMillis() - lastLogCheck > SettingsConstants.LOG_SIZE_CHECK_TIME) 
					{
						checkLogSize();
						lastLogCheck = System.currentTimeMillis();
					}
					//Battery & interactions info
					secCount+=1000;
					// Every 300th pass writes one line each to the battery, action and interaction
					// logs and resets the counter.
					if(secCount==1000*60*5)
					{
						//Log battery PowerMonitor
						String bpText = BatteryLog.getInstance().generateText(Device.MACPlainUpper(this), System.currentTimeMillis(), mBatteryLevel, mBatteryVoltage, mBatteryTemperature, mBatteryTechnology, mBatteryStatus, mBatteryPlugged,SettingsFacade.getIntSetting(this,"locationId"), SettingsFacade.getIntSetting(this,"fixtureId"), SettingsFacade.getIntSetting(this,"positionId"),SystemClock.uptimeMillis());
						// Each log is given its own app directory and file pattern by its
						// singleton.
						BatteryLog.getInstance().append(bpText, BatteryLog.getInstance().getAppDir(this),BatteryLog.getInstance().generateFilePattern(this));
						//Log actions
						String actText = ActionLog.getInstance().generateText(Device.MACPlainUpper(this), System.currentTimeMillis(), 0, SettingsFacade.getIntSetting(this,"locationId"), SettingsFacade.getIntSetting(this,"fixtureId"), SettingsFacade.getIntSetting(this,"positionId"), DeviceList.getInstance().getDevicesCount(), DeviceList.getInstance().getDevicesManagerCount());
						ActionLog.getInstance().append(actText, ActionLog.getInstance().getAppDir(this),ActionLog.getInstance().generateFilePattern(this));
						// Read once so all interaction flags below come from the same event value.
						String eventOccurred = SettingsFacade.getStringSetting(this,"LastEventOccurred");
						//Log interactions - database object - keep order!!!!! keep order!!!!!!
						String text = InteractionsLog.getInstance().generateText(Device.MACPlainUpper(this), System.currentTimeMillis(), !SensorsService.mAccLifted?!SensorsService.mTouched?1:0:0, SensorsService.mAccLifted?1:0, SensorsService.mTouched?1:0, SettingsFacade.getBooleanSetting(this,"alarmMode")?1:0, SettingsFacade.getBooleanSetting(this,"armedMode")?1:0, SettingsFacade.getBooleanSetting(this,"sirenSoundEnabled")?1:0, eventOccurred.equals("WiFiLost")?1:0, eventOccurred.equals("SimRemoval")?1:0, eventOccurred.equals("PowerRemoval")?1:0, eventOccurred.equals("HeadPhonesRemoval")?1:0, eventOccurred.equals("ManagerLock")?1:0, 0, eventOccurred.equals("PinEnterSuccess")?1:0, eventOccurred.equals("DeviceRestart")?1:0, eventOccurred.equals("SmartPowerRemoval")?1:0, 0, 0, 0, SettingsFacade.getIntSetting(this,"locationId"), SettingsFacade.getIntSetting(this,"fixtureId"), SettingsFacade.getIntSetting(this,"positionId"));
						// The first three flags are mutually exclusive: "idle" is 1 only when
						// neither lifted nor touched, then lifted, then touched; the argument
						// order fixes the record layout, and the literal zeros fill positions not
						// tracked here.
						InteractionsLog.getInstance().append(text, InteractionsLog.getInstance().getAppDir(this),InteractionsLog.getInstance().generateFilePattern(this));
						secCount = 0;
					}
					//Choose background state
					if(IsOnForeground(mContext)||SettingsFacade.getBooleanSetting(this,"displayDSForegroundState")) StateBackground = 0x00;
					else StateBackground = SettingsConstants.APP_STATE_BACKGROUND;
					//Armed state
					mIsArmed = IsArmed();
					//Screen wake lock
					int wakeLockLevel = PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE;
					// A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when
					// acquired, and ON_AFTER_RELEASE keeps it on for a while after the immediate
					// release below.
					mWakeLock = mPowerManager.newWakeLock(wakeLockLevel,"SmartCircleClient");
					//Is screen off
					if(!mPowerManager.isScreenOn()&&SettingsFacade.getBooleanSetting(this,"alarmMode"))
					{
						//Turn on screen - no mp3 running but alarmed
						mWakeLock.acquire();
						// Acquire and release at once only to wake the screen; nothing is held
						// between passes.
						mWakeLock.release();
					}
					else if(!mPowerManager.isScreenOn()&&(StateMachine.getState()&SettingsConstants.APP_STATE_LIFTED)==SettingsConstants.APP_STATE_LIFTED&&SettingsFacade.getBooleanSetting(this,"mediaOn"))
					{
						//Turn on screen - mp3 running
						mWakeLock.acquire();
						// Same wake pulse when the screen is off, the StateMachine state has the
						// APP_STATE_LIFTED bit set and media is on.
						mWakeLock.release();
					}
					// Power-removal trigger: armed, the power-removal event enabled, and
					// PowerChangeReceiver having seen a disconnect while armed.
					if (SettingsFacade.getBooleanSetting(mContext, "armedMode") && SettingsFacade.getBooleanSetting(mContext, "eventPowerRemoval") && PowerChangeReceiver.DisconnectedReceivedOnArmedSratus)
					{
						RuntimeLog.append("PowerService: In power service - alarm waits...", this);
						Date now = new Date();
						// Example: unplugged at 12:00:00 and this pass at 12:00:12 gives
						// difference = 12000 ms.
						difference = now.getTime() - PowerChangeReceiver.LastTimeSeenDisconnected.getTime();
						RuntimeLog.append("PowerService: difference:" + difference + ".", this);
						RuntimeLog.append("PowerService: alarmDelay:" + alarmDelay + ".", this);
						// Both warning settings are seconds stored as strings; N is the quiet
						// period before the warning screen, X the visible warning time before the
						// alarm.
						int sirenWarningTimeoutInvisible = SettingsFacade.getIntSettingAsString(mContext, "eventWarningPowerN") * 1000;
						RuntimeLog.append("PowerService: sirenWarningTimeoutInvisible:" + sirenWarningTimeoutInvisible + ".", this);
						int sirenWarningTimeoutFinal = SettingsFacade.getIntSettingAsString(mContext, "eventWarningPowerX") * 1000;
						RuntimeLog.append("PowerService: sirenWarningTimeoutFinal:" + sirenWarningTimeoutFinal + ".", this);
						if (SettingsFacade.getBooleanSetting(mContext, "eventWarningPower"))
						{
							// A reconnect seen while armed or idle sends status 0 on the
							// smartpower broadcast and clears LastEventOccurred; the time checks
							// below still run on this pass.
							if (PowerChangeReceiver.ConnectedReceivedOnArmedSratus || PowerChangeReceiver.ConnectedReceivedOnIdleStatus)
							{
								RuntimeLog.append("com.ralvinia.smartcircle.client.smartpower - 0 sent.", mContext);
								Intent intent = new Intent();
								intent.setAction("com.ralvinia.smartcircle.client.smartpower");
								intent.putExtra("status", 0);
								sendBroadcast(intent);
								SettingsFacade.updateStringSetting(mContext, "LastEventOccurred", "");
							}
							// With N = 10 and X = 20, difference = 31000 exceeds 30000, so the
							// alarm path runs; between 10001 and 30000 the warning screen is shown
							// instead.
							if (difference > sirenWarningTimeoutFinal + sirenWarningTimeoutInvisible)
							{
								RuntimeLog.append("PowerService: In power service - alarm should trigger NOW after 'sirenWarningTimeoutFinal+sirenWarningTimeout' is reached.", this);
								//Kill smartpower if it exists
								Intent intent = new Intent();
								intent.setAction("com.ralvinia.smartcircle.client.smartpower");
								intent.putExtra("status", 0);
								sendBroadcast(intent);
								// When the smartPowerRemoval setting is on, the warning is closed
								// but no alarm decision is made.
								if (!SettingsFacade.getBooleanSetting(mContext, "smartPowerRemoval"))
								{
									//Set up alarm event last occurred
									SettingsFacade.updateStringSetting(mContext, "LastEventOccurred", "SmartPowerRemoval");
									StateMachine.takeDecisionOnPowerPlugChange(mContext, false);
								}
							}
							else if (difference > sirenWarningTimeoutInvisible)
							{
								// The warning screen is launched only when it is not already in
								// front, so repeated passes do not stack it.
								if (!RalviNiaSmartCircleClientApplication.isSmartPowerActivityInFront)
								{
									if (PowerChangeReceiver.DisconnectedReceivedOnArmedSratus)
									{
										RuntimeLog.append("com.ralvinia.smartcircle.client.smartpower - 1 sent.", mContext);
										Intent intent = new Intent();
										intent.setAction("com.ralvinia.smartcircle.client.smartpower");
										intent.putExtra("status", 1);
										sendBroadcast(intent);
									}
									// The remaining time is passed in ms; with N = 10, X = 20 and
									// difference = 12000 the screen gets 30000 - 12000 = 18000.
									SmartPowerActivity.showSelf(mContext, "screenTime", (int) (sirenWarningTimeoutFinal + sirenWarningTimeoutInvisible - difference));
								}
							}
						}
						else if (difference > alarmDelay)
						{
							// Without the warning option the alarm fires once difference passes
							// alarmDelay, e.g. 12000 > 5000 with alarmDelay "5".
							RuntimeLog.append("PowerService: In power service - alarm should trigger NOW", this);
							if (!SettingsFacade.getBooleanSetting(mContext, "smartPowerRemoval"))
							{
								//Shot alarm
								StateMachine.takeDecisionOnPowerPlugChange(mContext, false);
							}
						}
					}
					else if (!SettingsFacade.getBooleanSetting(mContext, "armedMode") && SettingsFacade.getBooleanSetting(mContext, "eventPowerRemoval") && PowerChangeReceiver.DisconnectedReceivedOnArmedSratus)
					{
						if (SettingsFacade.getBooleanSetting(mContext, "eventWarningPower"))
						{
							// After disarming within the warning window, the receiver's flags, the
							// last event and difference are reset, so the next arming starts
							// clean; difference != 0 keeps this to cases that passed through the
							// armed branch.
							if (difference != 0 && difference < (SettingsFacade.getIntSettingAsString(mContext, "eventWarningPowerN") * 1000 + (SettingsFacade.getIntSettingAsString(mContext, "eventWarningPowerX") * 1000)))
							{
								//Reset DisconnectedReceivedOnArmedSratus
								PowerChangeReceiver.cheatPowerChangeReceiver();
								//Clear alarm event last occurred
								SettingsFacade.updateStringSetting(mContext, "LastEventOccurred", "");
								difference = 0;
							}
						}
					}
				}
			}
			// Reached once the loop ends; the service stops itself so a stopped loop does not
			// leave an idle service.
			stopSelf();
		}
		catch(Exception ex){RuntimeLog.append(ex,this);}
	}
	//RUN********************************************************************************************RUN
	
	//Private methods
	private void handleAutoArmSetting()
	{
		//Up counter
		waitingToAutoArm++;
		//Arm prevented flag
		if(!preventArm)
		{
			//Delay elapsed and not armed
			if(SettingsFacade.getIntSettingAsString(this,"autoArmDelay")>0&&waitingToAutoArm>SettingsFacade.getIntSettingAsString(this,"autoArmDelay")&&!SettingsFacade.getBooleanSetting(mContext,"armedMode")) 
			{
				//Is smart circle
				if(SettingsFacade.getBooleanSetting(mContext,"smartCircleMode"))
				{
					//Auto arm
					if(SettingsFacade.getBooleanSetting(mContext,"autoArmMode"))
					{
						//Assigned
						if(!SettingsFacade.getStringSetting(mContext,"fixture").equals("XX")&&!SettingsFacade.getStringSetting(mContext,"position").equals("XX")&&!SettingsFacade.getStringSetting(mContext,"locationKey").equals("XXXXXX-XXXXXX"))
						{
							//Is not alarmed
							if(!SettingsFacade.getBooleanSetting(mContext,"alarmMode"))
							{
								//Init!!
								waitingToAutoArm = 0;
								//Update variable Armed Sratus
								SettingsFacade.updateBooleanSetting(mContext,"armedMode", true);
								//Take decision on Sensor Status Changed
								StateMachine.takeDecisionOnSensorStatusChanged(mContext, SensorsService.mTouched||SensorsService.mAccLifted?false:true);
							}
						}
					}
					else
					{
						//Init!!
						waitingToAutoArm = 0;
					}
				}
				else
				{
					//Auto arm
					if(SettingsFacade.getBooleanSetting(mContext,"autoArmMode"))
					{
						//Assigned
						if(!SettingsFacade.getStringSetting(mContext,"license").equals("XXXXXX-XXXXXX"))
						{
							//Is not alarmed
							if(!SettingsFacade.getBooleanSetting(mContext,"alarmMode"))
							{
								//Init!!
								waitingToAutoArm = 0;
								//Update variable Armed Sratus
								SettingsFacade.updateBooleanSetting(mContext,"armedMode", true);
								//Take decision on Sensor Status Changed
								StateMachine.takeDecisionOnSensorStatusChanged(mContext, SensorsService.mTouched||SensorsService.mAccLifted?false:true);
							}
						}
					}
					else
					{
						//Init!!
						waitingToAutoArm = 0;
					}
				}
			}
			else
			{
				// Any pass where the device is already armed restarts the count, so the delay is
				// measured from the moment it becomes disarmed.
				if(SettingsFacade.getBooleanSetting(mContext,"armedMode"))
				{
					//Init!!
					waitingToAutoArm = 0;
				}
			}
		}
	}
	//Private methods
	private boolean IsArmed()
	{
		// Returns true only when armedMode, disableDisplayTimeout and mediaOn are all on; any
		// missing setting gives false.
		boolean result = false;
		//Is armed ?
		if(SettingsFacade.getBooleanSetting(this, "armedMode") && SettingsFacade.getBooleanSetting(this, "disableDisplayTimeout")&&SettingsFacade.getBooleanSetting(this, "mediaOn"))
		{
			result = true;
		}
		//Return
		return result;
	}
    /**
     * Looks for a running process whose name equals this package name and whose importance is
     * IMPORTANCE_FOREGROUND.
     */
    private boolean IsOnForeground(Context context)
    {
    	boolean result = false;
    	ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    	// getRunningAppProcesses may return null, which here counts as not in the foreground.
    	List<ActivityManager.RunningAppProcessInfo> tasks = mActivityManager.getRunningAppProcesses();
    	if(tasks!=null)
    	{
    		String packageName = context.getPackageName();
    		for (ActivityManager.RunningAppProcessInfo task : tasks)
    		{
    			if(task.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    			if (task.processName.equals(packageName))
    			{
    				//Update switch
    				result = true;
    				//Exit loop
    				break;
    			}
    		}
    	}
    	// false unless a matching foreground process was found.
    	return result;
    } 
	/**
	 * Returns true only when an active network exists and reports itself connected; with no active
	 * network it returns false.
	 */
	private boolean isNetworkAvailable() 
	{
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    //Check if connected
	    if(networkInfo!=null&&networkInfo.isConnected())
	    {
	        return true;
	    }
	    return false;
	}
    /**
     * Called once per pass of run. The assignment query runs only while unassigned and at most
     * once per heartbeat interval; the heartbeat itself is sent when the interval has passed or
     * the state string changed.
     */
    private void makeHearbeatCall()
    {
		// Assigned means fixture and position differ from "XX" and locationKey differs from
		// "XXXXXX-XXXXXX", the same test used for auto-arm.
		mIsAssigned = !SettingsFacade.getStringSetting(mContext, "fixture").equals("XX") && !SettingsFacade.getStringSetting(mContext, "position").equals("XX") && !SettingsFacade.getStringSetting(mContext, "locationKey").equals("XXXXXX-XXXXXX");
		//If not assigned - lets try - but not ofthen
		if(!mIsAssigned&&System.currentTimeMillis()-lastHitted>(SettingsConstants.DEBUG_MODE_ON?SettingsConstants.HEARTBEAT_INTERVAL_DEBUG:SettingsConstants.HEARTBEAT_INTERVAL))
		{
			try
			{
	        	// The request body is a JSON object with SCID set to the upper-case plain MAC from
	        	// Device.
	        	JSONObject jobj = new JSONObject();
	        	jobj.put("SCID",Device.MACPlainUpper(this));
	        	String jsonResponse = HTTPPostQuery.post("https://service.example/api/?_op=scid_info", jobj.toString().getBytes());
	        	JSONObject jobjResponse = new JSONObject(jsonResponse);
	        	boolean success = jobjResponse.getBoolean("SUCCESS");
	        	boolean assigned = jobjResponse.getBoolean("ASSIGNED");
	        	// Only a response with both SUCCESS and ASSIGNED true applies the location,
	        	// fixture and position; a missing key throws a JSONException, which is printed and
	        	// ignored.
	        	if(success&&assigned)
	        	{
	        		String locationName = jobjResponse.getString("LOCATIONNAME");
	        		String locationKey = jobjResponse.getString("LOCATIONKEY");
	        		String fixtureName = jobjResponse.getString("FIXTURENAME");
	        		String positionName = jobjResponse.getString("POSITIONNAME");
	        		int locationId = jobjResponse.getInt("LOCATIONID");
	        		int positionId = jobjResponse.getInt("POSITIONID");
	        		int fixtureId = jobjResponse.getInt("FIXTUREID");
					StateMachine.takeDecisionOnRemoteAssignCommand(locationName, locationKey, fixtureName, positionName, locationId, positionId, fixtureId);
					// Resets ConfigService.lastTimeDataUpdated to 0 after a new assignment is
					// applied.
					ConfigService.lastTimeDataUpdated = 0;
	        	}
	        }
			catch (Exception e){e.printStackTrace();}
		}
    	//Build state
    	mState = Device.MACPlainUpper(this) + mBatteryLevel + DeviceList.getInstance().getDevicesManagerCount()+DeviceList.getInstance().getDevicesCount()+SettingsFacade.getIntSetting(this, "configManager")+SettingsFacade.getIntSetting(this, "configManagerNoman")+mIsAssigned+SettingsFacade.getBooleanSetting(this, "armedMode")+SettingsFacade.getBooleanSetting(this, "alarmMode")+SettingsFacade.getIntSetting(this,"configCurrentTypeOfConfig")+Common.isPackageInstalled(this, "com.ralvinia.smartcircle.xp");
    	//Compare and send
    	if(System.currentTimeMillis()-lastHitted>(SettingsConstants.DEBUG_MODE_ON?SettingsConstants.HEARTBEAT_INTERVAL_DEBUG:SettingsConstants.HEARTBEAT_INTERVAL)||!mState.equals(mOldState))
    	{
	    	//Check whether the XP package is installed
            boolean xpMissing = false;
            // getPackageInfo throws NameNotFoundException when the package is absent, so the catch
            // is what normally sets xpMissing.
            try
            {
            	//Install check
            	PackageInfo packageInfo; 
            	PackageManager pm = mContext.getPackageManager();
            	int flags = PackageManager.GET_ACTIVITIES;
            	packageInfo = pm.getPackageInfo("com.ralvinia.smartcircle.xp", flags);
            	if(packageInfo==null)xpMissing=true;
            }
            catch (Exception e)
            {
            	xpMissing=true;
            }
            // When the com.ralvinia.smartcircle.xp package is installed, the app triggers a remote
            // remove, sets smartCircleExit, stops every listed service including this one and ends
            // its process.
            if(!xpMissing)
            {
            	//Remote remove
            	byte[] data={1};
            	StateMachine.takeDecisionOnRemoteRemove(1,data);
            	//Update uninstall on exit flag
    			SettingsFacade.updateBooleanSetting(getApplicationContext(), "smartCircleExit", true);
            	//Kill everything
            	stopService(new Intent(this, AlarmSoundService.class));
            	stopService(new Intent(this, AppTrackingService.class));
            	stopService(new Intent(this, FtpService.class));
            	stopService(new Intent(this, GeoService.class));
            	stopService(new Intent(this, PhotoService.class));
            	stopService(new Intent(this, SmsService.class));
            	stopService(new Intent(this, TCPAdvertise.class));
            	stopService(new Intent(this, TCPServer.class));
            	stopService(new Intent(this, UDPAdvertise.class));
            	stopService(new Intent(this, UDPServer.class));
            	stopService(new Intent(this, AppGuardService.class));
            	stopService(new Intent(this, ConfigService.class));
            	stopService(new Intent(this, InfoService.class));
            	stopService(new Intent(this, SensorsService.class));
            	stopService(new Intent(this, WiFiService.class));
            	stopService(new Intent(this, WiperService.class));
            	stopService(new Intent(this, PowerService.class));
            	//Exit from Android
            	System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
			// With no network the heartbeat is skipped and lastHitted and mOldState stay
			// unchanged, so the next pass tries again.
			if(isNetworkAvailable()) 
			{
				//Try to make connection
				try
				{
					//Connection
					HttpURLConnection urlConnection = null;
					try
					{
						//Create wifiInfo object
						wifiInfo = wifiManager.getConnectionInfo();
						// getSSID usually returns the network name wrapped in double quotes; those
						// are stripped from the URL below.
						String ssid = wifiInfo!=null?wifiInfo.getSSID():"UNKNOWN";
						//Get IMEI
						String deviceId = telephonyManager!=null?telephonyManager.getDeviceId():"UNKNOWN";
						//Generate
						if(deviceId==null) { deviceId="UNKNOWN"; }
						//Generate
						String dds = Common.isPackageInstalled(this, "com.ralvinia.smartcircle.displayds")?"1":"0";
						//Make heartbeat
						String strurl = "http://data.service.example/api/?_op=heartbeat&_scid="+Device.MACPlainUpper(this)+"&_locationkey="+SettingsFacade.getStringSetting(this,"locationKey")+"&_type="+("1")+"&_brand="+Build.MANUFACTURER+"&_model="+Build.MODEL+"&_uptime="+SystemClock.uptimeMillis()+"&_appversion="+VersionAndBuildFacade.getVersion(this)+"("+VersionAndBuildFacade.getBuild(this)+")"+"&_batterylevel="+mBatteryLevel+"&_manageraround="+DeviceList.getInstance().getDevicesManagerCount()+"&_displaysaround="+DeviceList.getInstance().getDevicesCount()+"&_ssid="+ssid+"&_managerconfig="+SettingsFacade.getIntSetting(this, "configManager")+"&_nomanagerconfig="+SettingsFacade.getIntSetting(this, "configManagerNoman")+"&_assigned="+(mIsAssigned?"1":"0")+"&_armed="+(SettingsFacade.getBooleanSetting(this, "armedMode")?"1":"0")+"&_alarmed="+(SettingsFacade.getBooleanSetting(this, "alarmMode")?"1":"0")+"&_config="+(SettingsFacade.getIntSetting(this,"configCurrentTypeOfConfig")==1?"1":"0")+"&_appuptime="+RalviNiaSmartCircleClientApplication.getAppUptime()+"&_mc="+SettingsFacade.getIntSetting(this,"multicastMode")+"&_imei="+deviceId+"&_dds="+dds;
						// Spaces in values such as the model become "-" and double quotes are
						// removed; no other URL encoding is applied.
						strurl = strurl.replaceAll(" ", "-");
						strurl = strurl.replaceAll("\"", "");
						try
						{
							URL url = new URL(strurl);
				        	// The https branch below runs only when the built URL uses https.
				        	urlConnection = (HttpURLConnection)url.openConnection();
				        	//-------------------------------------------------------------------------------------------------------------------------------------
				        	if(url.getProtocol().equals("https"))
				        	{
								   // Use the default trust managers
								   SSLContext sc = SSLContext.getInstance("SSL");
								   // Passing null key and trust managers makes the context use the
								   // platform defaults.
								   sc.init(null, null, new java.security.SecureRandom());
								   CustomSSLSocketFactory sf = new CustomSSLSocketFactory(sc.getSocketFactory());
								   ((HttpsURLConnection)urlConnection).setSSLSocketFactory(sf);
				        	}
				        	//-------------------------------------------------------------------------------------------------------------------------------------
				        	//Parameters of connection
				        	urlConnection.setConnectTimeout(30000);
				            urlConnection.setReadTimeout(30000);
				            urlConnection.setDoInput(true);
				            urlConnection.setDoOutput(false);
				            urlConnection.setInstanceFollowRedirects(true);
				            urlConnection.setRequestMethod("GET");
				            urlConnection.setUseCaches(false);
				            // A GET with 30-second connect and read timeouts; redirects are
				            // followed and caching is off.
				            urlConnection.connect();
				            //Read from server
				        	InputStream in = new BufferedInputStream(urlConnection.getInputStream(),10240);
				        	// The response body is read to the end and discarded; only the request
				        	// itself matters.
				        	byte[] buffer = new byte[10240];
				        	while(in.read(buffer)>0){};
				        	in.close();
						}
						catch(Exception ex){ex.printStackTrace();}
						finally
						{
				            // urlConnection may still be null if URL creation failed, so
				            // disconnect is wrapped to ignore that.
				            try{urlConnection.disconnect();}catch(Exception ex){}
						}
					}
					catch(Exception ex){RuntimeLog.append(ex,this);}
				} 
				catch (Exception ex){RuntimeLog.append(ex,this);}
				//Update OLD state and last hit time
				mOldState = mState;
	        	// Updated after any attempt with a network, even if the request failed, so a
	        	// failed heartbeat waits for the next interval or state change.
	        	lastHitted = System.currentTimeMillis();
			}
			else
			{
				//Log
				RuntimeLog.append("Not connected to internet",this);
			}
    	}
    }
 
    private void checkLogSize() 
	{
		// File.length returns 0 for a missing file, so a missing log is left alone.
		File logFile = new File(RuntimeLogConstants.LOG_DIR_INTERNAL_STORAGE(mContext),RuntimeLogConstants.LOG_FILE_NAME);
		long length = logFile.length();
		// Deletes the whole runtime log once it passes 2,000,000 bytes; logging starts a new file
		// afterwards.
		if (length > 2000000)
			try 
			{
				logFile.delete();
			} 
			catch (Exception e){}
	}
	
	@Override
	public void setIsRunning(boolean value) 
	{
		// Setting false ends the run loop after its current wait, after which the thread calls
		// stopSelf.
		isRunning = value;
	}

	@Override
	public void fetchSharedPreferences() {}

	//On Battery changed
	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver()
	{
		// Receives ACTION_BATTERY_CHANGED, a sticky broadcast, so the first delivery comes right
		// after registerReceiver in onStart.
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					//Info about power, voltage and other battery params
					mBatteryExtraLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					mBatteryPlugged    = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
					mBatteryPresent    = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
					mBatteryStatus     = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					mBatteryTemperature= intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
					mBatteryVoltage    = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
					mBatteryScale 	   = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					// Missing extras default to 0 or false, and a missing technology to null.
					mBatteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
					//Battery level, in percent of the scale
					mBatteryLevel  = mBatteryScale>0?mBatteryExtraLevel*100/mBatteryScale:mBatteryExtraLevel;
				}
			}
			catch(Exception ex){RuntimeLog.append(ex,context);}
		}
	};
}
