/*
 * Serves as the process-wide application object. It holds compile-time feature switches and
 * mutable per-screen foreground flags, and exposes itself as a static context. On creation it
 * hands itself and a shared headset-plug receiver to StateMachine, then sends an "Application
 * Created" analytics event. It also chains an analytics exception reporter in front of the
 * existing default uncaught-exception handler. Termination passes the same receiver back to
 * StateMachine.
 */
package com.ralvinia.smartcircle.client.main;

import android.app.Application;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.receivers.HeadsetPlugChangeReceiver;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;

public class RalviNiaSmartCircleClientApplication extends Application 
{		

	
	/**
	 * Compile-time constants: because they are static final booleans, checks against them
	 * elsewhere are resolved when compiling, so changing one needs a rebuild.
	 */
	public   static final boolean STANDALONE_MODE_ALLOWED  = false;
	
	public   static final boolean GEO_SERVICE_ON         = true;	
	public   static final boolean APPTRACKING_SERVICE_ON = true;
	public   static final boolean SMS_SERVICE_ON         = true;	
	public   static final boolean WIFI_SERVICE_ON        = false;		
	public   static final boolean ALARM_SOUND_SERVICE_ON = true;	
	public   static final boolean PHOTO_SERVICE_ON       = true;	
	public   static final boolean APP_GUARD_SERVICE_ON   = true;	
	public   static final boolean POWER_SERVICE_ON       = true;		
	public   static final boolean WIPER_SERVICE_ON        = true;		
	public   static final boolean SENSORS_SERVICE_ON        = true;	
	public   static final boolean INFO_SERVICE_ON        = true;		
	public   static final boolean SIM_SERVICE_ON         = true;
	public   static final boolean FTP_SERVICE_ON         = true;	
	public   static final boolean CONFIG_SERVICE_ON      = true;	
	public   static final boolean UDP_SERVER_ON			 = true;
	public   static final boolean TCP_SERVER_ON			 = true;
	
	public   static final boolean UDP_ADVERTISE_ON		 = true;
	public   static final boolean TCP_ADVERTISE_ON	= true;
	
		
	
	
	public   static final boolean JSON_NOTIFICATIONS_ON  = true;
	public   static final boolean TOAST_MESSAGES_ON      = false;
	
	
	/**
	 * Mutable process-wide flags, all false at start; any code in the process can read or write
	 * them, and nothing here synchronizes access.
	 */
	public static boolean isHomeActivityInFront           = false;	
	public static boolean isPollActivityInFront           = false;
	public static boolean isVideoActivityInFront          = false;
	public static boolean isSettingActivityInFront        = false;
	public static boolean isAlarmActivityInFront          = false;
	public static boolean isCurrentConfigActivityInFront  = false;		
	public static boolean isLicenseKeyActivityInFront     = false;
	public static boolean isAppGuardAcitivyInFront        = false;
	public static boolean isDiagnosticAcitivityInFront    = false;
	public static boolean isArmingDisarmingActivityInFront = false;
	public static boolean isSmartPowerActivityInFront     = false;
	
	public static boolean isSetupWizActivityInFront     = false;
	
	
	
	/**
	 * Created lazily by getReceiverHSP and then reused, so the creation and termination calls to
	 * StateMachine receive the same instance.
	 */
	private static HeadsetPlugChangeReceiver m_receiverHSP  =null; 
	
	/**
	 * Stays null until onCreate assigns it, so getAppContext returns null before the application
	 * object is created.
	 */
	private static RalviNiaSmartCircleClientApplication appContext =null;
	
	/**
	 * Captured when the class is initialized, which happens before the application instance
	 * exists, so getAppUptime counts from roughly process start.
	 */
	private static volatile long startTime = System.currentTimeMillis();
	
	/**
	 * Filled on the first successful getDefaultTracker call.
	 */
	private Tracker mTracker = null;

	
	public static HeadsetPlugChangeReceiver getReceiverHSP()
	{
		if(m_receiverHSP==null)
			m_receiverHSP =  new HeadsetPlugChangeReceiver();
		
		return  m_receiverHSP;
		
	}

		
	public static RalviNiaSmartCircleClientApplication getAppContext() 
    { 
    	return appContext; 
    } 
	
	
	
	public static long getAppUptime() 
    { 
    	// Example: a startTime of 1000 and a current time of 61000 give an uptime of 60000 ms.
    	return System.currentTimeMillis() - startTime; 
    } 
	


	public void onCreate()
	{
		
		try
		{
		
			super.onCreate();
			
			// Assigned before StateMachine runs so that code it calls can already use
			// getAppContext.
			appContext = this;		
		
			StateMachine.takeDecisionOnApplicationCreation(this,getReceiverHSP()); 
		
		}catch (Exception ex)
		{
			// Failures in startup are only logged, and the analytics setup below still runs.
			RuntimeLog.append(ex,this);
			
			
		}
		
		
		
		Tracker tracker = getDefaultTracker();
		if(tracker!=null)
		{
			 

			 tracker.send(new HitBuilders.EventBuilder()
		      .setCategory("Application")
		      .setAction("Created")
		      .build());
		
			 
			 // The reporter wraps the previous default handler, so a crash is reported to
			 // analytics and then still passed to the handler installed before.
			 Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(),this);
		 
		     Thread.setDefaultUncaughtExceptionHandler(myHandler);
		
		
		}
		
		 
	}
	
	
	 public void onTerminate() 
	 {
		 try
		{
		    // Android invokes onTerminate only in emulated process environments, so on devices
		    // this cleanup path may never run.
		    StateMachine.takeDecisionOnApplicationTermination(this,getReceiverHSP()); 
		}catch (Exception ex)
		{
			RuntimeLog.append(ex,this);
		}

	}
	 
	

	 /**
	  * Synchronized so concurrent first calls create a single tracker. Any exception is swallowed
	  * and null is returned; mTracker then stays null, so the next call tries again.
	  */
	 synchronized public Tracker getDefaultTracker() {
		    
		     try
		     {
			    	  if (mTracker == null) 
			    	  {
			           
			           GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			           
			           mTracker = analytics.newTracker(R.xml.global_tracker);			 
			             
					}
					           
	         }catch(Exception ex)
	         {
	        	 
	         }
		    		 
		    return mTracker;
		  }





	 
}
