/*
 * Runs a background thread for as long as the static isRunning flag is set, waking every
 * WiperConstants.WAIT ms and doing nothing else each round. onCreate sets the flag, stores the
 * instance as the static context and starts the thread. onDestroy clears both, and the thread then
 * leaves its loop at the next wake-up and calls stopSelf. Static helpers start, stop and look up
 * the service.
 */
package com.ralvinia.smartcircle.client.idlearmed.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.constants.WiperConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;

import java.util.List;

public class WiperService extends Service implements Runnable
{
    private static boolean isRunning = false;
    private static Context mContext = null;
    private Thread mWiperThread = null;
    
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
    	super.onCreate();
    	isRunning = true;
    	mContext = WiperService.this;
    	mWiperThread = new Thread(this);
    	mWiperThread.start();
    	RuntimeLog.append("WiperService: onCreate called.", this);
    }

    /**
     * Further start requests only log; the thread was started once in onCreate.
     */
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) 
    {
    	RuntimeLog.append("WiperService: onStart called.", this);
    }

    public void onDestroy()
    {
    	super.onDestroy();
    	isRunning = false;
    	mWiperThread = null;
    	mContext = null;
    	RuntimeLog.append("WiperService: onDestroy called.", this);
    }

	public void run()
	{
		while (isRunning == true)
		{
			synchronized(this)
	        {
				try
				{
			        // Timed wait: nothing in this class notifies, so each round lasts the full
			        // interval; exceptions are logged and the loop goes on.
			        wait(WiperConstants.WAIT);
				}
		        catch (Exception e)
		        {
		            RuntimeLog.append(e, this);
		        }
			}
		}		
		stopSelf();		
	}
	
    public static void start(Context ctx)
    {
        try
        {
            ctx.startService(new Intent(ctx, WiperService.class));
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
    }
    
    public static void stop(Context ctx)
    {
        try
        {
            ctx.stopService(new Intent(ctx, WiperService.class));
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
    }

    /**
     * Checks getRunningServices for this class name; failures are logged and reported as false.
     */
    public static boolean isRunning(Context ctx)
    {
        boolean running = false;
        try
        {
            ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Service.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo s : services) 
            {
                if (WiperService.class.getName().equals(s.service.getClassName())) 
                {
                    running = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
        return running;
    }
}
