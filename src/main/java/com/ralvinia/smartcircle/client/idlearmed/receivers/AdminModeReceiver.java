/*
 * Wraps DevicePolicyManager calls for this receiver's component: isActive checks whether it is an
 * active device admin, add builds the intent asking the user to grant admin rights, and remove
 * revokes them. Each method catches any exception, logs it through RuntimeLog and falls back to
 * false, null or no action.
 */
package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;

// device admin manager for Smart Circle client
public class AdminModeReceiver extends DeviceAdminReceiver {
	
	// verify if admin mode is currently active
	public static boolean isActive(Context context) {
		
		boolean isActive = false;
		
		try {
			
			DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// The same component, this receiver class in the caller's package, is used by all
			// three methods, so checking, adding and removing all refer to one admin.
			ComponentName component = new ComponentName(context, AdminModeReceiver.class);

			isActive = manager.isAdminActive(component);
			                          
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
		
        return isActive;
    }
	
	// add device admin mode for Smart Circle
	public static Intent add(Context context) {
		
		// The intent is only built here, not launched; the caller must start it, and it gets null
		// if building the intent failed.
		Intent intent = null;
		
		try {
			
			ComponentName component = new ComponentName(context, AdminModeReceiver.class);
			intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component);
		    // This explanation text is shown to the user on the system consent screen for device
		    // admin.
		    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "On this device will be enabled admin mode");
		    
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
			intent = null;
		}
	    
	    return intent;
	}
	
	// remove device admin mode for Smart Circle
	public static void remove(Context context) {
		
		try {
			
			DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName component = new ComponentName(context, AdminModeReceiver.class);

			manager.removeActiveAdmin(component);
		    
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}
}
