/*
 * Logs each received action and increments the persisted cntSimEventReceived counter, then scans
 * all extras. Any value "ABSENT" triggers StateMachine.takeDecisionOnSimStatusChange(false) unless
 * smartSimRemoval is set, and any value "READY" clears smartSimRemoval. The action itself is never
 * checked, so any intent delivered to this receiver is scanned.
 */
package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.util.Iterator;
import java.util.Set;

//smartcircle intents receivers
public class SimStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			String action = intent.getAction();
			
			RuntimeLog.append("SimStateReceiver: Action '" + action + "' received", context);
			
			int counter = SettingsFacade.getIntSettingDefaultZero(context, "cntSimEventReceived");
			counter++;
			SettingsFacade.updateIntSetting(context, "cntSimEventReceived", counter);
			
			// Extras are matched by value, not by key, so any extra whose value equals "ABSENT" or
			// "READY" acts; an intent without extras only gets logged and counted.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
				  String key = it.next();
				  RuntimeLog.append("[" + key + "=" + bundle.get(key)+"]", context);
				  
				  if ((bundle.get(key) != null) && (bundle.get(key).equals("ABSENT"))) {
					  // This if governs only the takeDecisionOnSimStatusChange call on the next
					  // line.
					  if (! SettingsFacade.getBooleanSetting(context, "smartSimRemoval"))
					  StateMachine.takeDecisionOnSimStatusChange(context, false);
					  
				  } else if ((bundle.get(key) != null) && (bundle.get(key).equals("READY"))) {
					  
					  // Clearing the flag on READY means a later ABSENT is reported to
					  // StateMachine again.
					  SettingsFacade.updateBooleanSetting(context, "smartSimRemoval", false);
				  }
				}
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

}
