/*
 * Reads current device state from Android system services: SIM readiness from TelephonyManager,
 * wired headset from AudioManager, and charging source from the sticky battery broadcast. Each
 * method is a stateless query that needs only a Context.
 */
package com.ralvinia.smartcircle.client.main;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

public class StateValidator 
{

	    public static boolean isSimCardAvailable(Context con)
		{
				boolean isSIMCardOn = false;
				
				    TelephonyManager telMgr = (TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
				    int simState = telMgr.getSimState();
				    // Only SIM_STATE_READY counts; absent, locked or unknown SIM states all leave
				    // the result false.
				    switch (simState) 
				    {
				        case TelephonyManager.SIM_STATE_READY:
				        	isSIMCardOn = true;
				            break;
				     }
				 
				    
				 return isSIMCardOn;
		}
				
		public static boolean areHeadphonesConnected(Context con)
		{
			 // Identify whether headphones are on or unplugged.
		    AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
	        if (am.isWiredHeadsetOn())
	        	 return true;
	        
	        return false;
		}
		
		public static boolean isPowerConnected(Context con)
		{ 
			  Intent batteryStatus;
			  
			  // Passing a null receiver registers nothing and just returns the last sticky
			  // battery-changed broadcast.
			  batteryStatus = con.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			    // How are we charging?
			    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			    // Only USB and AC plugs count; any other EXTRA_PLUGGED value, including the -1
			    // default when the extra is absent, gives false.
			    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			    
			    return (usbCharge || acCharge);
			    
			    
		
		}
	
}
