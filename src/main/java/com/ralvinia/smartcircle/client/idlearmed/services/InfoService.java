/*
 * Builds a status snapshot about every few seconds and broadcasts it in one Intent with a custom
 * action, for a screen to display. The snapshot holds the time, mode, Wi-Fi name and IP, MAC,
 * license, a masked location key, counts of nearby devices, fixture and position, config numbers,
 * version, the armed flag and a rolling counter. onStart posts a Runnable on a static Handler; the
 * Runnable builds and sends the Intent, then reposts itself until onDestroy removes it. Static
 * helpers start, stop and check the service from any Context.
 */
package com.ralvinia.smartcircle.client.idlearmed.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.constants.ConfigConstants;
import com.ralvinia.smartcircle.client.constants.InfoConstants;
import com.ralvinia.smartcircle.client.license.LicenseFacade;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.VersionAndBuildFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.utils.Device;
import com.ralvinia.smartcircle.core.DeviceList;

import java.util.Date;

/**
 * Info service
 * 
 * 
 */
@SuppressLint("DefaultLocale")
public class InfoService extends Service {

  /**
   * Created without an explicit Looper, so it binds to the Looper of the thread that loads the
   * class; being static, it is shared by every instance.
   */
  private static final Handler handler = new Handler();
  /**
   * One Intent object is reused; each pass overwrites its extras and broadcasts it again.
   */
  private Intent intent;
  /**
   * Runs 1 to 1000 and wraps, so the receiver can see that updates still arrive.
   */
  private int counter = 0;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    intent = new Intent("com.ralvinia.smartcircle.client.idlearmed.services.InfoServiceBroadcast");
    RuntimeLog.append("InfoService: onCreate called.", this);
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // Removing first keeps repeated onStart calls from starting a second, parallel repost chain.
    handler.removeCallbacks(sendUpdatesToUI);
    handler.postDelayed(sendUpdatesToUI, InfoConstants.DELAY); // 1/2 second
    RuntimeLog.append("InfoService: onStart called.", this);
  }

  private Runnable sendUpdatesToUI = new Runnable() {
    public void run() {
      buildAndSendInfo();
      // After the first run, each run schedules the next, so the chain continues until the
      // callbacks are removed.
      handler.postDelayed(this, InfoConstants.INTERVAL); // 5 seconds
    }
  };

  private void buildAndSendInfo() {
    // Date/time
    intent.putExtra("time", new Date().toLocaleString());
    // Managed/standalone
    boolean managed = SettingsFacade.getBooleanSetting(this, "smartCircleMode");
    String managedValue = "Managed Mode";
    if (!managed) {
      managedValue = "Standalone Mode";
    }
    intent.putExtra("managed", managedValue);
    // WiFi
    WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    // If the call below throws, wifiInfo stays null: the Wi-Fi line is sent empty, the IP as 0.0.0.0.
    WifiInfo wifiInfo = null;
    try {
      wifiInfo = wifiManager.getConnectionInfo();
    }
    catch (Exception ex) {
      RuntimeLog.append(ex, this);
    }
    String wifiValue = (wifiInfo != null) ? wifiInfo.getSSID() : "";
    // getSSID can itself return null, which is normalised to an empty string.
    if (wifiValue == null) {
      wifiValue = "";
    }
    intent.putExtra("wifi", wifiValue);
    // IP
    int ipInt = (wifiInfo != null) ? wifiInfo.getIpAddress() : 0;
    // The address int holds its low byte first: 0x0101A8C0 gives 192.168.1.1. The & 0xff masks
    // drop sign bits that >> copies in when the top byte is 128 or more.
    String ipValue = String.format("%d.%d.%d.%d", (ipInt & 0xff), (ipInt >> 8 & 0xff), (ipInt >> 16 & 0xff), (ipInt >> 24 & 0xff));
    intent.putExtra("ip", ipValue);
    // MAC
    String macValue = Device.MACPlainUpper(this);
    intent.putExtra("mac", macValue);
    // License
    boolean isLicensedValue = LicenseFacade.isLicensed(this);
    String licensedValue = "NOT LICENSED";
    if (isLicensedValue) {
      licensedValue = "LICENSED";
    }
    intent.putExtra("islicensed", licensedValue);
    // Location
    String maskedKey = "******-******";
    String location = SettingsFacade.getStringSetting(this, "locationKey");
    // Keys of 11 or more characters show everything from index 7 on: "ABCDEF-GHIJ" becomes
    // "******-GHIJ". Shorter keys are fully masked.
    if (location.length() >= 11) {
      maskedKey = "******-" + location.substring(7);
    }
    String locationValue = "Location key: " + maskedKey;
    intent.putExtra("location", locationValue);
    // Managers around
    int manAroundValue = DeviceList.getInstance().getDevicesManagerCount();
    intent.putExtra("manaround", manAroundValue);
    // Clients around
    int cliAroundValue = DeviceList.getInstance().getDevicesCount();
    intent.putExtra("clientsaround", cliAroundValue);
    // Fixture/Position
    String fixtureValue = SettingsFacade.getStringSetting(this, "fixture");
    String positionValue = SettingsFacade.getStringSetting(this, "position");
    // An empty fixture or position is shown as XX, so the display keeps the slash layout.
    String fixturePositionValue = "Fixture/Position: " + (fixtureValue.length() > 0 ? fixtureValue : "XX") + "/" + (positionValue.length() > 0 ? positionValue : "XX");
    intent.putExtra("fixtureposition", fixturePositionValue);
    // Manager config #
    int manConf = SettingsFacade.getIntSetting(this, "configManager");
    // A negative number is shown as "N/A": -1 gives "Manager Config #: N/A".
    String manConfValue = "Manager Config #: " + (manConf > -1 ? manConf : "N/A");
    intent.putExtra("manconf", manConfValue);
    // Manager (NOMAN) config #
    int clientConf = SettingsFacade.getIntSetting(this, "configManagerNoman");
    String clientConfValue = "Manager Config (NOMAN) #: " + (clientConf > -1 ? clientConf : "N/A");
    intent.putExtra("mannomanconf", clientConfValue);
    // Current config #
    int curConf = SettingsFacade.getIntSetting(this, "configCurrentVersion");
    int curConfType = SettingsFacade.getIntSetting(this, "configCurrentTypeOfConfig");
    String cuConfTypeValue = "";
    // Any other type adds no suffix; a known type is appended without a space, as in "Current
    // Config #: 12(MAN)".
    if (curConfType == ConfigConstants.MAN) {
      cuConfTypeValue = "(MAN)";
    }
    else if (curConfType == ConfigConstants.NO_MAN) {
      cuConfTypeValue = "(NOMAN)";
    }
    String curConfValue = "Current Config #: " + (curConf > -1 ? curConf : "N/A") + cuConfTypeValue;
    intent.putExtra("currentconf", curConfValue);
    // Application version/build
    String strVersionCode = "(Build " + VersionAndBuildFacade.getBuild(this) + ")";
    String strVersionName = "Ver: " + VersionAndBuildFacade.getVersion(this);
    String versionBuildValue = strVersionName + " " + strVersionCode;
    intent.putExtra("versionbuild", versionBuildValue);
    // Armed
    boolean armed = SettingsFacade.getBooleanSetting(this, "armedMode");
    intent.putExtra("armed", armed);
    // Counter
    if (counter >= 1000) {
      counter = 0;
    }
    intent.putExtra("counter", String.valueOf(++counter));
    // Send
    this.sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    // Without this, the static handler would keep running the Runnable and broadcasting after the
    // service is destroyed.
    handler.removeCallbacks(sendUpdatesToUI);
    super.onDestroy();
    RuntimeLog.append("InfoService: onDestroy called.", this);
  }

  /***************** static *****************/
  public static void start(Context context) {
    try {
      context.startService(new Intent(context, InfoService.class));
    }
    catch (Exception ex) {
      RuntimeLog.append(ex, context);
    }
  }

  public static void stop(Context context) {
    try {
      context.stopService(new Intent(context, InfoService.class));
    }
    catch (Exception ex) {
      RuntimeLog.append(ex, context);
    }
  }

  /**
   * Compares each running service's class name with this class; returns false if none matches or
   * if the query throws.
   */
  public static boolean isRunning(Context context) {
    boolean isRunning = false;
    try {
      // Check if service is running
      ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (InfoService.class.getName().equals(service.service.getClassName())) {
          isRunning = true;
          break;
        }
      }
    }
    catch (Exception ex) {
      RuntimeLog.append(ex, context);
    }
    return (isRunning);
  }
}
