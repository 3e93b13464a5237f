/*
 * Routes two custom broadcast actions to StateMachine: the config-updated action goes to
 * takeDecisionOnConfigReceived with the application context, and settings-completed goes to
 * takeDecisionOnSettingsChanged. Any other action is ignored, and action names are compared
 * case-insensitively.
 */
package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;

public class ConfigAndSettingsReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			// A null action makes equalsIgnoreCase throw, and the catch below logs it instead of
			// crashing the receiver.
			String action = intent.getAction();
			
			if (action.equalsIgnoreCase("com.ralvinia.smartcircle.client.config.updated")) {
				RuntimeLog.append("com.ralvinia.smartcircle.client.config.updated received.", context.getApplicationContext());
				
				StateMachine.takeDecisionOnConfigReceived(context.getApplicationContext());
				
			} else if (action.equalsIgnoreCase("com.ralvinia.smartcircle.client.settings.completed")) {
				RuntimeLog.append("com.ralvinia.smartcircle.client.settings.completed received.", context);
				
				StateMachine.takeDecisionOnSettingsChanged(context);
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

}
