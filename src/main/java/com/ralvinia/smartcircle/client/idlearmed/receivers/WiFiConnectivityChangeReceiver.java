/*
 * Counts every connectivity broadcast in a stored setting and keeps the shared static time_lost in
 * step with the network state. A disconnect stamps the current time, but only when the
 * "eventLostWiFi" setting is on. A connecting or connected state resets time_lost to zero, so a
 * nonzero value means a loss not yet followed by reconnection. Exceptions are logged, not thrown.
 */
package com.ralvinia.smartcircle.client.idlearmed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;

/**
 * WiFi connectivity change receiver
 * 
 * 
 */
public class WiFiConnectivityChangeReceiver extends BroadcastReceiver {

  /**
   * Milliseconds since the epoch of the last recorded disconnect, or 0 when none is pending;
   * static and public so other code can read it without a receiver instance.
   */
  public static long time_lost = 0;

  /**
   * States without a case here, such as UNKNOWN, come back as "Unknown".
   */
  private String getNetworkStateString(NetworkInfo.State state) {
    String stateString = "Unknown";
    switch (state) {
      case CONNECTED:
        stateString = "Connected";
        break;
      case CONNECTING:
        stateString = "Connecting";
        break;
      case DISCONNECTED:
        stateString = "Disconnected";
        break;
      case DISCONNECTING:
        stateString = "Disconnecting";
        break;
      case SUSPENDED:
        stateString = "Suspended";
        break;
      default:
        break;
    }
    return(stateString);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
        // Increase events received count
        int cnt = SettingsFacade.getIntSettingDefaultZero(context, "cntWiFiEventReceived") + 1;
        // Read, add one, write back: the count rises for every connectivity broadcast, even when
        // the network info extra is missing.
        SettingsFacade.updateIntSetting(context, "cntWiFiEventReceived", cnt);
        // Get network info
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
          String wifiState = getNetworkStateString(networkInfo.getState());
          // These comparisons depend on the exact labels returned by getNetworkStateString;
          // renaming a label there silently disables this branch.
          if (wifiState.equals("Disconnected") && SettingsFacade.getBooleanSetting(context, "eventLostWiFi")) {
            time_lost = System.currentTimeMillis();
          }
          if (wifiState.equals("Connecting") || wifiState.equals("Connected")) {
            time_lost = 0;
          }
        }
      }
    }
    catch (Exception ex) {
      RuntimeLog.append(ex, context);
    }
  }
}
