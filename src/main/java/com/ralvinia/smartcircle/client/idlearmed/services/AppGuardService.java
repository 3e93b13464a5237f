/*
 * At an interval taken from settings, a background loop finds the foreground app. If the device is
 * armed and that app matches a restricted package enabled in settings, the loop shows
 * AppGuardActivity over it. Restriction flags are static; fetchSharedPreferences loads them from
 * settings in onCreate and in each onStart, and the loop reads them under a lock on the service
 * instance. A temporary allowance, set through static setters, lets one process and this app's own
 * through until another app comes to the front. The loop ends and the service stops itself when
 * the guard mode is off or isRunning is cleared.
 */
package com.ralvinia.smartcircle.client.idlearmed.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.services.IService;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.ui.AppGuardActivity;

/**
 * App guard service
 * 
 * 
 */
public class AppGuardService extends Service implements Runnable, IService {


  // Binder
  public class LocalBinder extends Binder {
    /**
     * Local clients that bind through onBind get the running service instance directly.
     */
    public AppGuardService getServerInstance() {
      return AppGuardService.this;
    }
  }
  // State (static)
  private static boolean isRunning = false;


  /**
   * Mirrors of settings; the loop sees new values only after the next fetchSharedPreferences.
   */
  private static boolean appGuardEnabled = false;
  private static boolean isGPlayRestricted = false;
  private static boolean isSettignsRestricted = false;
  private static boolean isUninstallRestricted = false;
  private static boolean isArmed = false;
  private static boolean isAppRestricted = false;
  private static boolean isWireNetRestricted = false;
  private static boolean isDevRestricted = false;
  private static boolean isSecurityRestricted = false;
  /**
   * Set from outside through the static setters; the loop clears both once a different app is in
   * front.
   */
  private static boolean tempAllowed = false;
  private static String tempAllowedProcess = "";
  private static String foregroundProcess = "";

  /**
   * Only stored and returned here, through the static setter and getter.
   */
  private static int mAppGuardActivityTaskId = 0;


  // Effective OS services
  private ActivityManager am = null;
  // Threads
  private Thread mAppGuardThread = null;
  // Binder
  private IBinder mBinder = new LocalBinder();

  /**
   * Clearing this lets the loop exit on its next condition check; it does not interrupt a sleep in
   * progress.
   */
  public void setIsRunning(boolean value) {
    isRunning = value;
  }

  /**
   * Called in onCreate and in every onStart, so starting the service again picks up changed
   * settings.
   */
  public void fetchSharedPreferences() {
    appGuardEnabled = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardMode");
    isAppRestricted = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardlockedApplications");
    isSettignsRestricted = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardLockedSettings");
    isWireNetRestricted = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardLockedWirelessAndNetworks");
    isDevRestricted = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardLockedDevelopment");
    isGPlayRestricted = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardLockedGooglePlay");
    isSecurityRestricted = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardLockedSecurity");
    isUninstallRestricted = SettingsFacade.getBooleanSetting(getApplicationContext(), "appGuardUninstall");
  }

  public static void setTempAllowed(boolean value) {
    tempAllowed = value;
  }

  public static void setTempAllowedProcess(String value) {
    tempAllowedProcess = value;
  }

  public static void setAppGuardActivityTaskId(int taskId) {
    mAppGuardActivityTaskId = taskId;
  }

  public static int getAppGuardActivityTaskId() {
    return mAppGuardActivityTaskId;
  }


  // Access
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  // Initialize
  @Override
  public void onCreate() {
    super.onCreate();
    // Settings must be loaded before the thread starts, or the first pass would see
    // appGuardEnabled false and end at once.
    fetchSharedPreferences();
    isRunning = true;
    mAppGuardThread = new Thread(this);
    mAppGuardThread.start();
    RuntimeLog.append("AppGuardService: onCreate called.", getApplicationContext());
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    fetchSharedPreferences();
    RuntimeLog.append("AppGuardService: onStart called.", getApplicationContext());
  }

  /*--------------------------------------------------------------------------*/
  // Destroy
  @Override
  public void onDestroy() {
    super.onDestroy();
    isRunning = false;
    // The interrupt ends this instance's scan thread in its sleep, so a new instance, which sets
    // the static flag again, does not keep it looping.
    if (mAppGuardThread != null) {
      mAppGuardThread.interrupt();
    }
    mAppGuardThread = null;
    am = null;
    RuntimeLog.append("AppGuardService: onDestroy called.", getApplicationContext());
  }

  /*--------------------------------------------------------------------------*/
  // Execute
  public void run() {
    try {
      am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
      // Loop
      while (isRunning) {
        synchronized (AppGuardService.this) {
          // If App Guard disabled:
          if (!appGuardEnabled) {
            // After this break, stopSelf runs, so turning the mode back on takes effect only when
            // the service is started again and onCreate starts a new thread.
            break;
          }
          // The setting is in seconds: a value of 3 sleeps 3000 ms. An interrupt during the sleep
          // throws InterruptedException, which the outer catch logs, ending the loop.
          Thread.sleep(SettingsFacade.getIntSettingAsString(getApplicationContext(), "appGuardScanInterval") * 1000);
          // get(0) throws if no task is listed, and that also ends the loop through the outer
          // catch.
          foregroundProcess = am.getRunningTasks(1).get(0).topActivity.getPackageName();
          // Above KITKAT_WATCH (API 20), the tasks list holds only this app's own tasks, so the
          // first running app process in the foreground is used instead of the top task's package
          // (which stays if none is).
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
              if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                foregroundProcess = process.processName;
                break;
              }
            }
          }
          else {
            foregroundProcess = am.getRunningTasks(1).get(0).topActivity.getPackageName();
          }
          if (tempAllowed) {
            // While the allowed process, or a process whose name contains this app's package, is
            // in front, continue skips the check but still sleeps on the next pass.
            if (foregroundProcess.equals(tempAllowedProcess) || foregroundProcess.contains(getApplicationContext().getPackageName())) {
              continue;
            }
            tempAllowed = false;
            tempAllowedProcess = "";
          }
          // Once the allowance is cleared above, this runs in the same pass, so the app that
          // replaced the allowed one is checked at once.
          if (!tempAllowed) {
            isArmed = SettingsFacade.getBooleanSetting(getApplicationContext(), "armedMode");
            // contains matches substrings, so process names that carry extra text after a package
            // name also match. For example, with foreground "com.android.vending",
            // isGPlayRestricted true and armedMode true, the guard activity is shown.
            if ((foregroundProcess.contains("com.android.settings") && isSettignsRestricted) || (foregroundProcess.contains("com.sec.android.app.controlpanel") && isUninstallRestricted)
                || (foregroundProcess.contains("com.android.vending") && isGPlayRestricted) || (foregroundProcess.contains("com.android.packageinstaller") && isUninstallRestricted)) {
              if (isArmed) {
                AppGuardActivity.showSelf(getApplicationContext(), "screenName", foregroundProcess);
              }
            }
          }
        }
      }
      // Reached only by a normal loop exit; an exception skips it, and the service stays started
      // with no thread.
      stopSelf();
    }
    catch (Exception ex) {
      RuntimeLog.append(ex, getApplicationContext());
    }
  }
}
