/*
 * Forwards every received intent unchanged to StateMachine.takeDecisionOnAppAddedRemoved, which
 * makes all decisions; this receiver filters nothing itself.
 */
package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvinia.smartcircle.client.main.StateMachine;

public class AppReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		StateMachine.takeDecisionOnAppAddedRemoved(intent);
		
	}

}
