package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Update broadcast receiver
 * 
 * 
 */
public class UpdateReceiver extends BroadcastReceiver {

  // Intentionally does nothing
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
