/*
 * Restarts Wi-Fi when, in smartCircleMode, DeviceList shows no manager and at most one device. A
 * worker started by the first start request wakes every WiFiConstants.WAIT ms and reads both
 * counts. It toggles Wi-Fi off and on with one-second pauses, counting attempts against
 * WiFiConstants.RETRIES. The static isRunning flag links the loop to start, stop and onDestroy,
 * and the service stops itself when the loop ends.
 */
package com.ralvinia.smartcircle.client.idlearmed.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.constants.WiFiConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.core.DeviceList;

import java.util.List;

public class WiFiService extends Service implements Runnable
{
	// WiFi
	int mManAroundLastTime = -1;
	int mClientsAroundLastTime = -1;
    /**
     * Restarts done in a row since someone was last seen, compared with WiFiConstants.RETRIES.
     */
    int mCurrentRetries;
	
    // service run flag
    private static boolean isRunning = false;
    private Thread mThread = null;
    
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
    	super.onCreate();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId)
    {
    	super.onStart(intent, startId);
    	// The first start request starts the check loop; later ones leave the running loop alone.
    	if (mThread == null)
    	{
    		mThread = new Thread(this);
    		mThread.start();
    	}
    }

    public void onDestroy()
    {
    	super.onDestroy();
        isRunning = false;
        mThread = null;
        RuntimeLog.append("WiFiService: onDestroy called.", this);
    }

	/**
	 * Checks every 7 s while isRunning and this instance is not destroyed (mThread cleared, even if a
	 * new instance set isRunning again). With smartCircleMode on, no manager and at most one client
	 * listed, Wi-Fi is switched off and on, at most 4 times in a row. The count resets as soon as
	 * a manager or a second client shows up.
	 */
	public void run()
	{
    	try
    	{
    		isRunning = true;
    		while (isRunning && mThread != null)
    		{
    		    synchronized (this)
    		    {
					// wait releases the monitor and, as nothing in this class calls notify, acts
					// as a timed sleep; an interrupt throws, is logged and ends the loop.
					wait(WiFiConstants.WAIT);
					if (SettingsFacade.getBooleanSetting(this, "smartCircleMode") == true)
					{
					    int ManAroundNow = DeviceList.getInstance().getDevicesManagerCount();
					    int ClientsAroundNow = DeviceList.getInstance().getDevicesCount();
					    if (ManAroundNow <= 0 && ClientsAroundNow <= 1)
					    {
				            // nobody around: restart WiFi a limited number of times
				            if (mCurrentRetries < WiFiConstants.RETRIES)
                            {
                                // If eventLostWiFi was on, it is cleared for the toggle and set
                                // again afterwards, so the setting ends as it started.
                                boolean wifiTrigger = SettingsFacade.getBooleanSetting(this, "eventLostWiFi");
                                if (wifiTrigger)
                                {
                                    SettingsFacade.updateBooleanSetting(this, "eventLostWiFi", false);
                                }
                                WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                                wifi.setWifiEnabled(false);
                                wait(1000);
                                wifi.setWifiEnabled(true);
                                wait(1000);
                                if (wifiTrigger)
                                {
                                    SettingsFacade.updateBooleanSetting(this, "eventLostWiFi", true);
                                }
                                mCurrentRetries++;
                            }
					    }
					    else if (ManAroundNow >= 1 || ClientsAroundNow >= 2)
					    {
					        mCurrentRetries = 0;
					    }
					    mManAroundLastTime = ManAroundNow;
					    mClientsAroundLastTime = ClientsAroundNow;
					}
    		    }
    		}
    		// Reached only when the loop condition fails; an exception skips it and is only
    		// logged.
    		stopSelf();    		
    	}
    	catch (Exception e)
    	{
            RuntimeLog.append(e, this);
    	}
	}
		
    public static void start(Context ctx)
    {
        try
        {
            Intent startIntent=new Intent(ctx.getApplicationContext(), WiFiService.class);
            ctx.startService(startIntent);
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
    }
    
    public static void stop(Context ctx)
    {
    	isRunning = false;
    }

    public static boolean isRunning(Context ctx)
    {
        try
        {
            ActivityManager actMngr=(ActivityManager)ctx.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services=actMngr.getRunningServices(Integer.MAX_VALUE);
    
            for (ActivityManager.RunningServiceInfo s : services) 
            {
                if (WiFiService.class.getName().equals(s.service.getClassName())) 
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
        return false;
    }
}
