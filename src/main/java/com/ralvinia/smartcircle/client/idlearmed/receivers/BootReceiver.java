package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.client.constants.BootShutdownConstants;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;

/**
 * On boot, lets StateMachine raise the alarm when the device was armed as it went down.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (BootShutdownConstants.BOOT_ACTION.equals(intent.getAction())) {
				RuntimeLog.append("BootReceiver: Action '" + intent.getAction() + "' received", context);
				StateMachine.takeDecisionOnRestart(context);
			}
		} catch (Exception ex) {
			RuntimeLog.append(ex, context);
		}
	}
}
