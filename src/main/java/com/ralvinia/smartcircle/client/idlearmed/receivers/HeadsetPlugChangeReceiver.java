/*
 * On ACTION_HEADSET_PLUG, increments the persisted counter cntHeadphonesEventReceived and reads
 * the state extra, treating only 1 as plugged. Plugging in clears smartHeadphonesRemoval.
 * Unplugging calls StateMachine.takeDecisionOnHeadsetPlugBroadcast(false) only when that flag is
 * false and StateValidator reports no headphones connected. Other actions are ignored.
 */
package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.main.StateValidator;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

// smartcircle intents receivers
public class HeadsetPlugChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			
			String action = intent.getAction();
			boolean plugged = true;
			
			if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				
				// Every headset broadcast is counted, whether plugged or unplugged.
				int counter = SettingsFacade.getIntSettingDefaultZero(context, "cntHeadphonesEventReceived");
				counter++;
				SettingsFacade.updateIntSetting(context, "cntHeadphonesEventReceived", counter);
					
				// A missing state extra gives -1, which is treated as unplugged, as are 0 and any
				// other value.
				int state = intent.getIntExtra("state", -1);
				RuntimeLog.append("state:" + state, context);
				
				// only state 1 means the headset is plugged in
				switch (state) {
				
					case 1:
						plugged = true;
						break;
					default:
						plugged = false;
						break;
				}
				
				if (! plugged) {
					
					// Example: for state 0 with smartHeadphonesRemoval false and no headphones
					// detected, the decision is made; if either the flag or a detected connection
					// is true, the broadcast is ignored.
					if (! (SettingsFacade.getBooleanSetting(context, "smartHeadphonesRemoval") || StateValidator.areHeadphonesConnected(context))) {
						
						StateMachine.takeDecisionOnHeadsetPlugBroadcast(context, false);
					}
					
				} else {
					
					SettingsFacade.updateBooleanSetting(context, "smartHeadphonesRemoval", false);
				}
			}
		
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}
}
