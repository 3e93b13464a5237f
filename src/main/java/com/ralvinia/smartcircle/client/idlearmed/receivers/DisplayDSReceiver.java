/*
 * Handles two custom broadcasts. The button action sets the static SensorsService.mTouchedAt flag.
 * The dsvisible action scans every extra of the intent and stores displayDSForegroundState as true
 * for a value of "1" or Integer 1, or false for "0" or Integer 0. Any other value leaves the
 * setting unchanged.
 */
package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralvinia.smartcircle.client.idlearmed.services.SensorsService;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

import java.util.Iterator;
import java.util.Set;

public class DisplayDSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			String action = intent.getAction();
			
			if (action.equalsIgnoreCase("com.ralvinia.smartcircle.client.button")) {
				RuntimeLog.append("com.ralvinia.smartcircle.client.button received.", context);
				SensorsService.mTouchedAt = true;
			} else if (action.equalsIgnoreCase("com.ralvinia.smartcircle.client.dsvisible")) {
				RuntimeLog.append("com.ralvinia.smartcircle.client.dsvisible received.", context);
				
				// Key names are not checked, so any extra with a matching value counts. With
				// several matching extras, each one writes the setting in turn and the last one
				// processed wins.
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Set<String> keys = bundle.keySet();
					Iterator<String> it = keys.iterator();
					while (it.hasNext()) {
					  String key = it.next();
					  RuntimeLog.append("[" + key + "=" + bundle.get(key)+"]", context);
					  
					  // String forms are tested first, and each continue skips the remaining
					  // checks once a value has been stored.
					  if ((bundle.get(key) != null) && (bundle.get(key).equals("1"))) {
						  RuntimeLog.append("com.ralvinia.smartcircle.client.dsvisible '1' received.", context);
						  SettingsFacade.updateBooleanSetting(context, "displayDSForegroundState", true);
						  continue;
					  }
					  
					  // Bundle.getInt returns 0 for a value that is not an Integer, so this branch
					  // only matches an Integer 1.
					  if ((bundle.get(key) != null) && (bundle.getInt(key) == 1)) {
						  RuntimeLog.append("com.ralvinia.smartcircle.client.dsvisible 1 received.", context);
						  SettingsFacade.updateBooleanSetting(context, "displayDSForegroundState", true);
						  continue;
					  }
					  
					  if ((bundle.get(key) != null) && (bundle.get(key).equals("0"))) {
						  RuntimeLog.append("com.ralvinia.smartcircle.client.dsvisible '0' received.", context);
						  SettingsFacade.updateBooleanSetting(context, "displayDSForegroundState", false);
						  continue;
					  }
					  
					  // The instanceof test is needed because getInt returns 0 for any non-Integer
					  // value. Without it, an unrecognised value such as "2" would store false.
					  if ((bundle.get(key) instanceof Integer) && (bundle.getInt(key) == 0)) {
						  RuntimeLog.append("com.ralvinia.smartcircle.client.dsvisible 0 received.", context);
						  SettingsFacade.updateBooleanSetting(context, "displayDSForegroundState", false);
					  }
					}
				}
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}

}
