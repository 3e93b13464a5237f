package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.util.Date;

// smartcircle intents receivers
public class PowerChangeReceiver extends BroadcastReceiver {
	
	// time when for last time device was disconnected from the power source
	public static Date LastTimeSeenDisconnected = null;
	
	// flag to indicate if SC has received a power disconnected broadcast while in IDLE state
	public static boolean DisconnectedReceivedOnIdleStatus = false;
	
	// flag to indicate if SC has received a power disconnected broadcast while in ARMED state
	public static boolean DisconnectedReceivedOnArmedSratus = false;
	
	// time when for last time device was connected to the power source
	public static Date LastTimeSeenConnected = null;
	
	// flag to indicate if SC has received a power connected broadcast while in IDLE state
	public static boolean ConnectedReceivedOnIdleStatus = false;
	
	// flag to indicate if SC has received a power connected broadcast while in ARMED state
	public static boolean ConnectedReceivedOnArmedSratus = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			String action = intent.getAction();
			
			// the idea here is to just set up correct flags for the required states, 
			// but will not implement any actions on the PowerChangeReceiver class level
			
			int counter = SettingsFacade.getIntSettingDefaultZero(context, "cntPowerEventReceived");
			// The counter is bumped for every broadcast, including actions not handled below.
			counter++;
			SettingsFacade.updateIntSetting(context, "cntPowerEventReceived", counter);
			
			if (action.equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)) {
				
				// Armed mode takes precedence. In alarm mode, the four flags keep their previous
				// values, but the disconnect time is still updated.
				if (SettingsFacade.getBooleanSetting(context, "armedMode")) {
					
					RuntimeLog.append("PowerChangeReceiver: ARMED - DISCONNECTED.", context);
					DisconnectedReceivedOnIdleStatus = false;
					DisconnectedReceivedOnArmedSratus = true;
					ConnectedReceivedOnIdleStatus = false;
					ConnectedReceivedOnArmedSratus = false;
					
				} else if (! SettingsFacade.getBooleanSetting(context, "alarmMode")) {
					
					RuntimeLog.append("PowerChangeReceiver: IDLE - DISCONNECTED.", context);
					DisconnectedReceivedOnIdleStatus = true;
					DisconnectedReceivedOnArmedSratus = false;
					ConnectedReceivedOnIdleStatus = false;
					ConnectedReceivedOnArmedSratus = false;
				}
				
				// The disconnect time is recorded whatever the mode.
				LastTimeSeenDisconnected = new Date();
				
			} else if (action.equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)) {
				
				// The armed-connected branch also requires eventPowerRemoval. Otherwise, an armed
				// device falls to the idle branch unless alarmMode is set.
				if (SettingsFacade.getBooleanSetting(context, "armedMode") && SettingsFacade.getBooleanSetting(context, "eventPowerRemoval")) {
					
					RuntimeLog.append("PowerChangeReceiver: ARMED - CONNECTED.", context);
					DisconnectedReceivedOnIdleStatus = false;
					DisconnectedReceivedOnArmedSratus = false;
					ConnectedReceivedOnIdleStatus = false;
					ConnectedReceivedOnArmedSratus = true;
					
				} else if (! SettingsFacade.getBooleanSetting(context, "alarmMode")) {
					
					RuntimeLog.append("PowerChangeReceiver: IDLE - CONNECTED.", context);
					DisconnectedReceivedOnIdleStatus = false;
					DisconnectedReceivedOnArmedSratus = false;
					ConnectedReceivedOnIdleStatus = true;
					ConnectedReceivedOnArmedSratus = false;
				}
				
				LastTimeSeenConnected = new Date();
				
				// Every connect clears smartPowerRemoval, whatever the mode.
				SettingsFacade.updateBooleanSetting(context, "smartPowerRemoval", false);
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}
	
	// force the broadcast flags into the connected state
	public static void cheatPowerChangeReceiver() {
		
		// Unlike onReceive, both connected flags become true together, so idle and armed checks
		// both see a connection.
		DisconnectedReceivedOnArmedSratus 	= false;
		DisconnectedReceivedOnIdleStatus 	= false;
		ConnectedReceivedOnArmedSratus 		= true;
		ConnectedReceivedOnIdleStatus 		= true;
		
		LastTimeSeenConnected = new Date();
	}
}
