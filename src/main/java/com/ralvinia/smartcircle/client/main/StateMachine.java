/*
 * Central static dispatcher that turns screen actions, hardware broadcasts and remote manager
 * commands into changes of saved setting flags and into starting or stopping services and screens.
 * The main flags are armedMode, alarmMode and smartCircleMode, all read and written through
 * SettingsFacade; a trigger event moves the device from armed into alarm, and a correct PIN or a
 * manager unlock moves it back out. Entering an alarm starts the tracking, sound, geo, photo, SMS
 * and FTP services and leaving one stops them, each guarded by isRunning so repeated calls do not
 * start a service twice. Remote handlers work on the class-wide application context, skip most
 * commands while the fixture, position or location key still holds its placeholder value, and
 * record what they did in ActionLog and InteractionsLog.
 */
package com.ralvinia.smartcircle.client.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.alarm.PhotoHelper;
import com.ralvinia.smartcircle.client.alarm.services.AlarmSoundService;
import com.ralvinia.smartcircle.client.alarm.services.AppTrackingService;
import com.ralvinia.smartcircle.client.alarm.services.FtpService;
import com.ralvinia.smartcircle.client.alarm.services.GeoService;
import com.ralvinia.smartcircle.client.alarm.services.PhotoService;
import com.ralvinia.smartcircle.client.alarm.services.SmsService;
import com.ralvinia.smartcircle.client.constants.PollConstants;
import com.ralvinia.smartcircle.client.constants.SettingsConstants;
import com.ralvinia.smartcircle.client.external.JSONQueries;
import com.ralvinia.smartcircle.client.external.TCPAdvertise;
import com.ralvinia.smartcircle.client.external.TCPServer;
import com.ralvinia.smartcircle.client.external.UDPAdvertise;
import com.ralvinia.smartcircle.client.external.UDPServer;
import com.ralvinia.smartcircle.client.idlearmed.receivers.AdminModeReceiver;
import com.ralvinia.smartcircle.client.idlearmed.receivers.HeadsetPlugChangeReceiver;
import com.ralvinia.smartcircle.client.idlearmed.receivers.PowerChangeReceiver;
import com.ralvinia.smartcircle.client.idlearmed.receivers.WiFiConnectivityChangeReceiver;
import com.ralvinia.smartcircle.client.idlearmed.services.AppGuardService;
import com.ralvinia.smartcircle.client.idlearmed.services.ConfigService;
import com.ralvinia.smartcircle.client.idlearmed.services.InfoService;
import com.ralvinia.smartcircle.client.idlearmed.services.PowerService;
import com.ralvinia.smartcircle.client.idlearmed.services.SensorsService;
import com.ralvinia.smartcircle.client.idlearmed.services.WiFiService;
import com.ralvinia.smartcircle.client.idlearmed.services.WiperService;
import com.ralvinia.smartcircle.client.license.LicenseFacade;
import com.ralvinia.smartcircle.client.logging.ActionLog;
import com.ralvinia.smartcircle.client.logging.ApplicationsLog;
import com.ralvinia.smartcircle.client.logging.InteractionsLog;
import com.ralvinia.smartcircle.client.logging.MainLog;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.services.ServiceFacade;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.settings.SettingsValidator;
import com.ralvinia.smartcircle.client.ui.AlarmActivity;
import com.ralvinia.smartcircle.client.ui.ArmingDisarmingActivity;
import com.ralvinia.smartcircle.client.ui.ExitAppActivity;
import com.ralvinia.smartcircle.client.ui.HomeActivity;
import com.ralvinia.smartcircle.client.ui.LicenseKeyActivity;
import com.ralvinia.smartcircle.client.ui.SettingsActivity;
import com.ralvinia.smartcircle.client.ui.SetupWizActivity;
import com.ralvinia.smartcircle.client.ui.TermsActivity;
import com.ralvinia.smartcircle.client.ui.UIFacade;
import com.ralvinia.smartcircle.client.ui.VideoActivity;
import com.ralvinia.smartcircle.client.utils.Device;
import com.ralvinia.smartcircle.core.DeviceList;
import com.ralvinia.smartcircle.util.Common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every caller works on the same settings store and on the same
 * shared context. Methods that take their own Context parameter named c hide the class field
 * inside their bodies and use the parameter instead.
 */
@SuppressWarnings("ConstantConditions")
public class StateMachine {

    /**
     * Application context taken once, when the class is first loaded. The remote command handlers
     * receive no Context, so they depend entirely on this field, and the PIN handlers also use it
     * for several settings writes. It has to be non-null before any of those run, which means the
     * application object must be ready before this class is first touched.
     */
    private static Context c = RalviNiaSmartCircleClientApplication.getAppContext();

    /**
     * The only reaction to a received configuration is a restart of AppGuardService through
     * ServiceFacade; no other service is touched here.
     */
    public static void takeDecisionOnConfigReceived(

            Context c) {
        ServiceFacade.restart(AppGuardService.class, c.getApplicationContext());
    }

    /**
     * AppGuardService is always restarted first. The rest only runs when the saved settings say an
     * alarm is in progress, and then it brings the alarm side back into line with that flag.
     */
    public static void takeDecisionOnSettingsChanged(

            Context c
    ) {
        ServiceFacade.restart(AppGuardService.class, c.getApplicationContext());
        // armedMode is forced off because every path in this class treats armed and alarm as
        // exclusive: a trigger clears armed when it sets alarm.
        if (SettingsFacade.getBooleanSetting(c.getApplicationContext(), "alarmMode")) {
            SettingsFacade.updateBooleanSetting(c.getApplicationContext(), "armedMode", false);
            // The application flag prevents a second AlarmActivity from being stacked on top of
            // one that is already showing.
            if (!RalviNiaSmartCircleClientApplication.isAlarmActivityInFront) {
                AlarmActivity.showSelf(c.getApplicationContext());
            }
            if (!AppTrackingService.isRunning(c.getApplicationContext())) {
                AppTrackingService.start(c.getApplicationContext());
            }
            if (!AlarmSoundService.isRunning(c.getApplicationContext())) {
                AlarmSoundService.start(c.getApplicationContext());
            }
            // GeoService is restarted without an isRunning check, unlike the other services, so it
            // is started fresh even when it is already running.
            ServiceFacade.restart(GeoService.class, c.getApplicationContext());
            if (!PhotoService.isRunning(c.getApplicationContext())) {
                PhotoService.start(c.getApplicationContext());
            }
            if (!SmsService.isRunning(c.getApplicationContext())) {
                SmsService.start(c.getApplicationContext());
            }
            if (!FtpService.isRunning(c.getApplicationContext())) {
                FtpService.start(c.getApplicationContext());
            }
        }
    }

    /**
     * Gives feedback after the arm toggle. Armed with at least one of the four trigger events
     * enabled gives a normal toast. Armed with none of them enabled gives the independent toast,
     * because no event could then raise an alarm. Disarmed gives a plain toast on the application
     * context.
     */
    public static void takeDecisionOnArmingEnabled(

            Activity activity
    ) {
        if (SettingsFacade.getBooleanSetting(activity.getApplicationContext(), "armedMode")) {
            if (SettingsFacade.getBooleanSetting(activity.getApplicationContext(), "eventHeadphonesRemoval")
                    || SettingsFacade.getBooleanSetting(activity.getApplicationContext(), "eventPowerRemoval")
                    || SettingsFacade.getBooleanSetting(activity.getApplicationContext(), "eventSimRemoval")
                    || SettingsFacade.getBooleanSetting(activity.getApplicationContext(), "eventLostWiFi")
                    ) {
                UIFacade.toastMessage("Arming is enabled! Alarm will trigger if event occurs", activity);
            } else {
                UIFacade.toastMessageIndependent("Arming is enabled BUT there is no alarming event set (Error!)", activity);
            }
        } else {
            UIFacade.toastMessage("Arming disabled!", activity.getApplicationContext());
        }
    }

    /**
     * Chooses the home layout each time the home screen resumes, so a change of mode is visible
     * the next time the screen comes back.
     */
    public static void takeDecisionOnHomeActivityOnResume(

            Activity ha
    ) {
        // finish() does not return from this method, so the layout below is still set even when
        // the activity is being closed because setup is not ready.
        if (!SettingsFacade.getBooleanSetting(ha.getApplicationContext(), "AppSetupReady")) {
            ha.finish();
        }
        if (SettingsFacade.getBooleanSetting(ha, "smartCircleMode")) {
            ha.setContentView(R.layout.activity_home_managed);
        } else {
            ha.setContentView(R.layout.activity_home_standalone);
        }
    }

    /**
     * Runs after the unlock gesture. When the stored PIN passes SettingsValidator.validateZeroPin,
     * no PIN screen is shown: an active alarm is ended right here and otherwise nothing more
     * happens. For every other PIN the arming screen opens and the calling activity closes.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnCorrectUnlockSequence(

            Activity aa
    ) {
        boolean possibleDirectUnlock = false;
        String realPin = SettingsFacade.getStringSetting(aa, "pin");
        // possibleDirectUnlock is set true as soon as the PIN check passes, even when no alarm is
        // active, so the PIN screen is skipped in that case as well.
        if (SettingsValidator.validateZeroPin(realPin)) {
            possibleDirectUnlock = true;
            // This block reads and writes through the class context c, while the PIN itself was
            // read through the activity passed in.
            if (SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                SettingsFacade.updateBooleanSetting(c, "alarmMode", false);
                // PowerChangeReceiver.cheatPowerChangeReceiver is called on every alarm exit path
                // in this class, before the alarm services are stopped.
                PowerChangeReceiver.cheatPowerChangeReceiver();
                if (AppTrackingService.isRunning(c)) {
                    AppTrackingService.stop(c);
                }
                if (AlarmSoundService.isRunning(c)) {
                    AlarmSoundService.stop(c);
                }
                ServiceFacade.stop(GeoService.class, c);
                if (PhotoService.isRunning(c)) {
                    PhotoService.stop(c);
                }

                // checkPicturesNumber runs after PhotoService has been stopped; every alarm exit
                // path in this class keeps this order.
                PhotoHelper.checkPicturesNumber(c);

                if (SmsService.isRunning(c)) {
                    SmsService.stop(c);
                }
                if (FtpService.isRunning(c)) {
                    FtpService.stop(c);
                }
                // --- LOG & WEB notify of alarm DISABLE
                SettingsFacade.updateStringSetting(c, "LastEventOccurred", "PinEnterSuccess");
                // Reason and time are written before sendNotification, the same order used by
                // every other path here that notifies.
                SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                JSONQueries.sendNotification(c, 0);
                HomeActivity.showSelf(c);
            }
        }
        // Without a direct unlock the PIN screen opens first and only then is the calling activity
        // finished.
        if (!possibleDirectUnlock) {
            ArmingDisarmingActivity.showSelf(aa);
            aa.finish();
        }
    }

    /**
     * Finishes the setup wizard on releases below M. When a companion package is installed, or
     * when admin mode is neither active nor skipped, setup stays open and the user remains on the
     * wizard.
     */
    public static void takeDecisionOnSetup(

            Activity sa
    ) {
        // On M and above this method has no effect at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final Context appContext = sa.getApplicationContext();
            // Both companion package groups lead to empty branches, so setup is left untouched
            // whenever any of the four packages is present.
            if (Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle")
                    || Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle.xp")
                    ) {
            } else if (Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle.remoteds")
                    || Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle.controller")
                    ) {
            } else {
                LinearLayout btnInstAdmin = (LinearLayout) sa.findViewById(R.id.btnInstAdmin);
                // The admin install button shows only while admin mode is inactive; its enabled
                // state is then read below to decide whether setup may finish.
                if (AdminModeReceiver.isActive(sa.getApplicationContext())) {
                    btnInstAdmin.setEnabled(false);
                    btnInstAdmin.setVisibility(View.GONE);
                } else {
                    btnInstAdmin.setEnabled(true);
                    btnInstAdmin.setVisibility(View.VISIBLE);
                }
                LinearLayout btnOperMode = (LinearLayout) sa.findViewById(R.id.btnOperMode);

                // Setup completes once the admin button is disabled, meaning admin mode is active,
                // or once the user chose to skip the admin install.
                if (!btnInstAdmin.isEnabled()
                        ||
                        SettingsFacade.getBooleanSetting(sa.getApplicationContext(), "skipAdminModeInstall")
                        ) {
                    // managed mode unless the user has chosen a mode (AppSetupMode)
                    if (!SettingsFacade.getBooleanSetting(sa, "AppSetupMode")) {
                        // Managed mode is applied only while AppSetupMode is false;
                        // takeDecisionOnChooseStandaloneMode sets AppSetupMode to true, so a
                        // standalone choice is not overwritten here.
                        takeDecisionOnChooseSmartCircleMode(sa);
                    }
                    // Both branches do the same work: mark setup ready, close the wizard and open
                    // the home screen. Setting AppSetupReady before the home screen opens keeps
                    // takeDecisionOnHomeActivityOnResume from closing it again.
                    if (SettingsFacade.getBooleanSetting(sa, "smartCircleMode")) {
                        SettingsFacade.updateBooleanSetting(sa, "AppSetupReady", true);
                        sa.finish();
                        HomeActivity.showSelf(sa);
                    } else {
                        SettingsFacade.updateBooleanSetting(sa, "AppSetupReady", true);
                        sa.finish();
                        HomeActivity.showSelf(sa);
                    }
                }
            }
        }
    }

    /**
     * Switches the device into managed mode. The flag is saved first, then the two advertisers and
     * the two servers are started, each only if it is not already running, and finally a toast
     * confirms the change.
     */
    public static void takeDecisionOnChooseSmartCircleMode(

            Activity sa
    ) {
        SettingsFacade.updateBooleanSetting(sa.getApplicationContext(), "smartCircleMode", true);
        if (!UDPAdvertise.isRunning(sa.getApplicationContext())) {
            UDPAdvertise.start(sa.getApplicationContext());
        }
        if (!TCPAdvertise.isRunning(sa.getApplicationContext())) {
            TCPAdvertise.start(sa.getApplicationContext());
        }
        if (!UDPServer.isRunning(sa.getApplicationContext())) {
            UDPServer.start(sa.getApplicationContext());
        }
        if (!TCPServer.isRunning(sa.getApplicationContext())) {
            TCPServer.start(sa.getApplicationContext());
        }
        UIFacade.toastMessage("smartcircle is enabled! The device will be controlled by a manager after setup", sa.getApplicationContext());
    }

    /**
     * Switches the device into standalone mode and opens the PIN screen in new-PIN mode, expecting
     * a result for SetupWizActivity.REQUEST_SET_PIN. It then runs takeDecisionOnSetup again
     * straight away, without waiting for that result.
     */
    public static void takeDecisionOnChooseStandaloneMode(

            Activity sa
    ) {
        SettingsFacade.updateBooleanSetting(sa, "smartCircleMode", false);
        // AppSetupMode set to true makes the takeDecisionOnSetup call below skip the switch to
        // managed mode.
        SettingsFacade.updateBooleanSetting(sa, "AppSetupMode", true);
        Intent intent = new Intent(sa, ArmingDisarmingActivity.class);
        // AppSetupPinExtra makes takeDecisionOnArmDisarmActivityPinEntered store the typed text as
        // the new PIN and reply with RESULT_OK.
        intent.putExtra("AppSetupPinExtra", true);
        sa.startActivityForResult(intent, SetupWizActivity.REQUEST_SET_PIN);

        UIFacade.toastMessage("Standalone mode is enabled!", sa);
        takeDecisionOnSetup(sa);
    }

    /**
     * Handles the PIN button. The entered text is compared with the stored PIN, and the purpose of
     * the screen comes from its intent extras. Each purpose finishes the activity in its own way,
     * and several return early so the default arm, disarm or alarm-stop path below never runs for
     * them.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnArmDisarmActivityPinEntered(

            Activity ada
    ) {
        String enteredText = ((EditText) ada.findViewById(R.id.etPin)).getText().toString();
        String realPin = SettingsFacade.getStringSetting(ada, "pin");
        // Extras are tested in a fixed order (new PIN, app guard, settings, arm or disarm), so
        // when more than one flag is set the first true one wins; an intent without any of them
        // falls through to the default path.
        if (ada.getIntent().getExtras() != null) {
            if (ada.getIntent().getExtras().getBoolean("AppSetupPinExtra")) {
                // No comparison takes place here: whatever was typed, even an empty string,
                // becomes the stored PIN.
                SettingsFacade.updateStringSetting(ada, "pin", enteredText);
                UIFacade.toastMessage("The new PIN is: '" + enteredText + "'!", ada);
                ada.setResult(Activity.RESULT_OK, null);
                ada.finish();
                return;
            } else if (ada.getIntent().getExtras().getBoolean("AppGuardExtra")) {
                if (enteredText.equals(realPin)) {
                    UIFacade.toastMessage("Correct PIN", ada);
                    // When screenName is missing, no dialog is shown and the activity stays open
                    // after the correct-PIN toast.
                    final String processToOpen = ada.getIntent().getExtras().getString("screenName");
                    if (processToOpen != null) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ada);
                        alertDialog.setTitle("Confirm");
                        alertDialog.setMessage("Do you want to continue?");
                        // OK closes the screen and then grants a one-off allowance in
                        // AppGuardService; the flag and the process name are set together, since
                        // the pair forms a single permission.
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ada.finish();
                                AppGuardService.setTempAllowed(true);
                                AppGuardService.setTempAllowedProcess(processToOpen);
                            }
                        });
                        // Cancel only closes the screen, so no allowance is granted.
                        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ada.finish();
                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    UIFacade.toastMessageIndependent("Incorrect PIN", ada);
                    ada.finish();
                }
                return;
            } else if (ada.getIntent().getExtras().getBoolean("SettingExtra")) {
                if (enteredText.equals(realPin)) {
                    UIFacade.toastMessage("Correct PIN", ada);
                    // The PIN screen is left open beneath the settings screen; only a wrong PIN
                    // closes it here.
                    SettingsActivity.showSelf(ada);
                } else {
                    UIFacade.toastMessageIndependent("Incorrect PIN", ada);
                    ada.finish();
                }
                return;
            } else if (ada.getIntent().getExtras().getBoolean("ArmDisarmExtra")) {
                if (enteredText.equals(realPin)) {
                    UIFacade.toastMessage("Correct PIN", ada);
                    // A correct PIN flips armedMode, for example armed true becomes false; this
                    // path never looks at alarmMode.
                    SettingsFacade.updateBooleanSetting(ada, "armedMode", !SettingsFacade.getBooleanSetting(ada, "armedMode"));
                    // With ReturnHomeExtra the home screen is started with the same extra before
                    // this activity closes.
                    if (ada.getIntent().getExtras().getBoolean("ReturnHomeExtra")) {
                        Intent i = new Intent(ada, HomeActivity.class);
                        i.putExtra("ReturnHomeExtra", true);
                        ada.startActivity(i);
                        ada.finish();
                        return;
                    }
                    ada.finish();
                } else {
                    UIFacade.toastMessageIndependent("Incorrect PIN!", ada);
                    ada.finish();
                }
                return;
            }
        }
        // The default path with no purpose extra: a correct PIN ends an active alarm, and outside
        // an alarm it toggles arming.
        if (enteredText.equals(realPin)) {
            UIFacade.toastMessage("Correct PIN!", ada);
            if (SettingsFacade.getBooleanSetting(ada, "alarmMode")) {
                // WiFiConnectivityChangeReceiver.time_lost is reset to 0 when the alarm ends; the
                // manager unlock path does the same.
                WiFiConnectivityChangeReceiver.time_lost = 0;
                SettingsFacade.updateStringSetting(c, "LastEventOccurred", "PinEnterSuccess");
                SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                SettingsFacade.updateBooleanSetting(ada, "alarmMode", false);
                PowerChangeReceiver.cheatPowerChangeReceiver();
                if (AppTrackingService.isRunning(c)) {
                    AppTrackingService.stop(c);
                }
                if (AlarmSoundService.isRunning(c)) {
                    AlarmSoundService.stop(c);
                }
                ServiceFacade.stop(GeoService.class, c.getApplicationContext());
                if (PhotoService.isRunning(c)) {
                    PhotoService.stop(c);
                }

                PhotoHelper.checkPicturesNumber(c);

                if (SmsService.isRunning(c)) {
                    SmsService.stop(c);
                }
                if (FtpService.isRunning(c)) {
                    FtpService.stop(c);
                }
                // --- LOG & WEB notify of alarm DISABLE
                String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
                // The entry is built after alarmMode was cleared, so its alarm field is 0, and the
                // reason fields follow PinEnterSuccess: that field is 1 and the others are 0. The
                // first sensor field is 1 only when the device is neither lifted nor touched; for
                // example, lifted but untouched gives fields 0, 1, 0.
                InteractionsLog.getInstance().append(
                        InteractionsLog.getInstance().generateText(

                                // comman
                                Device.MACPlainUpper(c),

                                System.currentTimeMillis(),

                                !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                                SensorsService.mAccLifted ? 1 : 0,

                                SensorsService.mTouched ? 1 : 0,

                                SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                                SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                                SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                                reasonStr.equals("WiFiLost") ? 1 : 0,

                                reasonStr.equals("SimRemoval") ? 1 : 0,

                                reasonStr.equals("PowerRemoval") ? 1 : 0,

                                reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                                reasonStr.equals("ManagerLock") ? 1 : 0,

                                0,

                                reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                                reasonStr.equals("DeviceRestart") ? 1 : 0,

                                reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                                0,

                                0,

                                0,

                                // cast specific
                                SettingsFacade.getIntSetting(c, "locationId"),

                                SettingsFacade.getIntSetting(c, "fixtureId"),

                                SettingsFacade.getIntSetting(c, "positionId")
                        ),
                        InteractionsLog.getInstance().getAppDir(c),
                        InteractionsLog.getInstance().generateFilePattern(c)
                );
                JSONQueries.sendNotification(c, 0);

            } else if (SettingsFacade.getBooleanSetting(ada, "armedMode")) {
                // Outside an alarm a correct PIN toggles arming, so true becomes false and false
                // becomes true.
                SettingsFacade.updateBooleanSetting(ada, "armedMode", false);
            } else if (!SettingsFacade.getBooleanSetting(ada, "armedMode")) {
                SettingsFacade.updateBooleanSetting(ada, "armedMode", true);
            }
            // Home is opened through the class context after this activity has been finished.
            ada.finish();
            HomeActivity.showSelf(c);
        } else {
            // On a wrong PIN the PIN activity is not finished here; the alarm or home screen is
            // opened on top, depending on whether an alarm is running.
            UIFacade.toastMessageIndependent("Incorrect PIN!", ada);
            if (SettingsFacade.getBooleanSetting(ada, "alarmMode")) {
                AlarmActivity.showSelf(ada);
            } else {
                HomeActivity.showSelf(ada);
            }
        }
    }

    /**
     * Prepares the PIN screen as it opens. An unlicensed standalone device that is not in alarm is
     * first sent to LicenseKeyActivity for the settings and arm/disarm purposes; otherwise the
     * prompt, input and button texts are set to match the purpose extra or the current state.
     */
    public static void takeDecisionOnArmDisarmActivityEntering(

            Activity ada
    ) {
        boolean isStandAlone = !SettingsFacade.getBooleanSetting(ada, "smartCircleMode");
        boolean isLicenseOK = LicenseFacade.isLicensed(ada);
        boolean isAlarmMode = SettingsFacade.getBooleanSetting(ada, "alarmMode");
        boolean isEvalChecked = SettingsFacade.getBooleanSetting(ada, "EvalModeChecked");
        // The license screen is shown only when all four conditions hold; an active alarm always
        // skips it, so the alarm can still be stopped.
        if (
                !isAlarmMode && isStandAlone && !isLicenseOK && !isEvalChecked
            ) {
            if (ada.getIntent().getExtras() != null) {
                ada.getIntent().getExtras().getBoolean("AppSetupPinExtra");
                if (ada.getIntent().getExtras().getBoolean("SettingExtra")) {
                    Intent intent = new Intent(ada, LicenseKeyActivity.class);
                    intent.putExtra("SettingExtra", true);
                    // The purpose extra is passed on to LicenseKeyActivity, and the method returns
                    // before EvalModeChecked is cleared.
                    ada.startActivityForResult(intent, 0);
                    return;
                }
                if (ada.getIntent().getExtras().getBoolean("ArmDisarmExtra")) {
                    Intent intent = new Intent(ada, LicenseKeyActivity.class);
                    intent.putExtra("ArmDisarmExtra", true);
                    ada.startActivityForResult(intent, 0);
                    return;
                }
            }
        }
        // EvalModeChecked is cleared on every entry that passes the gate, so a true value set
        // elsewhere lets exactly one entry through before the license check applies again.
        SettingsFacade.updateBooleanSetting(ada, "EvalModeChecked", false);
        if (ada.getIntent().getExtras() != null
                ) {
            // Extras are tested in the same order as in takeDecisionOnArmDisarmActivityPinEntered,
            // so the prompt shown always matches the branch that will handle the PIN.
            if (ada.getIntent().getExtras().getBoolean("AppGuardExtra")) {
                ((TextView) ada.findViewById(R.id.tvPin)).setText("Enter the PIN to authenticate!");
                ((EditText) ada.findViewById(R.id.etPin)).setText("");
                ((Button) ada.findViewById(R.id.btnPin)).setText("ENTER PIN");
                return;
            } else if (ada.getIntent().getExtras().getBoolean("AppSetupPinExtra")) {
                ((TextView) ada.findViewById(R.id.tvPin)).setText("Enter the new PIN of the device!");
                ((EditText) ada.findViewById(R.id.etPin)).setText("");
                ((Button) ada.findViewById(R.id.btnPin)).setText("ENTER NEW PIN");
                return;
            } else if (ada.getIntent().getExtras().getBoolean("SettingExtra")) {
                ((TextView) ada.findViewById(R.id.tvPin)).setText("Enter the PIN to authenticate!");
                ((EditText) ada.findViewById(R.id.etPin)).setText("");
                ((Button) ada.findViewById(R.id.btnPin)).setText("ENTER PIN");
                return;
            } else if (ada.getIntent().getExtras().getBoolean("ArmDisarmExtra")) {
                // Prompt and button text follow the current armedMode, telling the user which way
                // the toggle will go.
                boolean armed = SettingsFacade.getBooleanSetting(ada, "armedMode");
                ((TextView) ada.findViewById(R.id.tvPin)).setText(armed ? "Enter the PIN to disarm!" : "Enter the PIN to arm!");
                ((EditText) ada.findViewById(R.id.etPin)).setText("");
                ((Button) ada.findViewById(R.id.btnPin)).setText(armed ? "DISARM DEVICE" : "ARM DEVICE");
                return;
            }
        }
        // Without a purpose extra the prompt follows the state: an alarm takes precedence, then
        // armed, then disarmed, matching the order of the default PIN path.
        if (SettingsFacade.getBooleanSetting(ada, "alarmMode")) {
            ((TextView) ada.findViewById(R.id.tvPin)).setText("Enter PIN to stop the alarm!");
            ((EditText) ada.findViewById(R.id.etPin)).setText("");
            ((Button) ada.findViewById(R.id.btnPin)).setText("DISABLE ALARM");
        } else {
            if (SettingsFacade.getBooleanSetting(ada, "armedMode")) {
                ((TextView) ada.findViewById(R.id.tvPin)).setText("Enter PIN to disarm the device!");
                ((EditText) ada.findViewById(R.id.etPin)).setText("");
                ((Button) ada.findViewById(R.id.btnPin)).setText("DISARM DEVICE");
            } else {
                ((TextView) ada.findViewById(R.id.tvPin)).setText("Enter PIN to arm the device!");
                ((EditText) ada.findViewById(R.id.etPin)).setText("");
                ((Button) ada.findViewById(R.id.btnPin)).setText("ENABLE ARMING ON DEVICE");
            }
        }
    }

    /**
     * Checks the ZIP field against PollConstants.ZIP_LENGTH. A wrong length keeps the poll open
     * and puts focus back on the field; a correct length thanks the user and leaves for the device
     * home screen.
     */
    public static void takeDecisionOnPollActivityButtonClicked(

            Activity pac
    ) {
        EditText editZip = ((EditText) pac.findViewById(R.id.etZip));
        if (editZip.length() != PollConstants.ZIP_LENGTH) {
            UIFacade.toastMessage("ZIP code has to be 5 characters. Try again", pac);
            editZip.requestFocus();
        } else {
            UIFacade.toastMessage("Thank you for your feedback!", pac);
            UIFacade.showDeviceHomeScreen(pac);
        }
    }

    /**
     * ignoreInput true skips validation and leaves for the home screen at once; false runs the
     * normal ZIP check.
     */
    public static void takeDecisionOnPollActivityButtonClicked(

            Activity pac,
            boolean ignoreInput
    ) {
        if (ignoreInput) {
            UIFacade.showDeviceHomeScreen(pac);
        } else {
            takeDecisionOnPollActivityButtonClicked(pac);
        }

    }

    /**
     * Any tap on the video screen closes it.
     */
    public static void takeDecisionOnVideoActivityScreenClicked(

            Activity vac
    ) {
        vac.finish();
    }

    /**
     * Start-up sequence. Settings are loaded first, then launch is routed: to ExitAppActivity when
     * the exit flag is not set on M and above, or when a companion package is present; to
     * TermsActivity until the terms count as accepted; otherwise the services and the headset
     * receiver are started and the network services are matched to the current mode.
     */
    public static void takeDecisionOnApplicationCreation(

            Context c,
            HeadsetPlugChangeReceiver receiverHSP
    ) {
        // Loading settings from resources must come first, since every decision below reads them.
        SettingsFacade.loadSettingsFromResources(c);

        Context applicationContext = c.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With smartCircleExit already set, nothing at all is started on M and above.
            if (SettingsFacade.getBooleanSetting(applicationContext, "smartCircleExit")) {
            } else {
                Intent i = new Intent(applicationContext, ExitAppActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the
                // application context rather than from an activity; CLEAR_TASK removes any earlier
                // screens of the task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                applicationContext.startActivity(i);
            }
        } else {
            if (Common.isPackageInstalled(applicationContext, "com.ralvinia.smartcircle")
                    || Common.isPackageInstalled(applicationContext, "com.ralvinia.smartcircle.xp")
                    || Common.isPackageInstalled(applicationContext, "com.ralvinia.smartcircle.remoteds")
                    || Common.isPackageInstalled(applicationContext, "com.ralvinia.smartcircle.controller")
                    ) {
                if (!SettingsFacade.getBooleanSetting(applicationContext, "smartCircleExit")) {
                    Intent i = new Intent(applicationContext, ExitAppActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    applicationContext.startActivity(i);
                }
            } else {
                // A device whose fixture, position and location key all differ from their
                // placeholder values has been assigned by a manager, so the terms are marked
                // accepted without asking the user.
                if (
                        !SettingsFacade.getStringSetting(applicationContext, "fixture").equals("XX")
                                &&
                                !SettingsFacade.getStringSetting(applicationContext, "position").equals("XX")
                                &&
                                !SettingsFacade.getStringSetting(applicationContext, "locationKey").equals("XXXXXX-XXXXXX")
                        ) {
                    SettingsFacade.updateBooleanSetting(applicationContext, "smartCircleTerms", true);
                }
                if (!SettingsFacade.getBooleanSetting(applicationContext, "smartCircleTerms")) {
                    Intent i = new Intent(applicationContext, TermsActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    applicationContext.startActivity(i);
                } else {
                    // Display width and height are saved as int settings on every full start, so
                    // they can be read later through SettingsFacade.
                    WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int width = display.getWidth();
                    int height = display.getHeight();
                    SettingsFacade.updateIntSetting(applicationContext, "displayWidth", width);
                    SettingsFacade.updateIntSetting(applicationContext, "displayHeight", height);
                    // The receiver passed in must be the same object later given to
                    // takeDecisionOnApplicationTermination so that it can be unregistered; a
                    // registration failure is only logged and start-up continues.
                    try {
                        IntentFilter receiverFilterHSP = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                        applicationContext.registerReceiver(receiverHSP, receiverFilterHSP);
                    } catch (Exception ex) {
                        RuntimeLog.append(ex, applicationContext);
                    }
                    ServiceFacade.restart(AppGuardService.class, applicationContext.getApplicationContext());
                    InfoService.start(applicationContext);
                    ConfigService.start(applicationContext);
                    ServiceFacade.restart(PowerService.class, applicationContext.getApplicationContext());
                    WiFiService.start(applicationContext);
                    SensorsService.start(applicationContext);
                    // InstallDate is written only when it does not exist yet, so it keeps the date
                    // of the first full start.
                    SettingsFacade.updateIfNotExistDateSetting(applicationContext, "InstallDate", new Date());
                    WiperService.start(applicationContext);
                    // Managed mode restarts all four network services plus WiFiService, which was
                    // already started a few lines above; standalone mode stops each of the four
                    // network services that is running.
                    if (SettingsFacade.getBooleanSetting(applicationContext, "smartCircleMode")) {
                        ServiceFacade.restart(UDPAdvertise.class, applicationContext.getApplicationContext());
                        ServiceFacade.restart(TCPAdvertise.class, applicationContext.getApplicationContext());
                        ServiceFacade.restart(UDPServer.class, applicationContext.getApplicationContext());
                        ServiceFacade.restart(TCPServer.class, applicationContext.getApplicationContext());
                        ServiceFacade.restart(WiFiService.class, applicationContext.getApplicationContext());
                    } else {
                        if (UDPAdvertise.isRunning(applicationContext)) {
                            UDPAdvertise.stop(applicationContext);
                        }
                        if (TCPAdvertise.isRunning(applicationContext)) {
                            TCPAdvertise.stop(applicationContext);
                        }
                        if (UDPServer.isRunning(applicationContext)) {
                            UDPServer.stop(applicationContext);
                        }
                        if (TCPServer.isRunning(applicationContext)) {
                            TCPServer.stop(applicationContext);
                        }
                    }

                    MakeInstalledAppsRecord();
                }
            }
        }
    }

    /**
     * Counterpart of start-up: the headset receiver is unregistered, with any failure only logged,
     * and the core services are stopped.
     */
    public static void takeDecisionOnApplicationTermination(

            Context c,
            HeadsetPlugChangeReceiver receiverHSP
    ) {
        try {
            c.getApplicationContext().unregisterReceiver(receiverHSP);
        } catch (Exception ex) {
            RuntimeLog.append(ex, c.getApplicationContext());
        }
        ServiceFacade.stop(AppGuardService.class, c.getApplicationContext());
        InfoService.stop(c.getApplicationContext());
        ConfigService.stop(c.getApplicationContext());
        ServiceFacade.stop(PowerService.class, c.getApplicationContext());
        WiFiService.stop(c.getApplicationContext());
        SensorsService.stop(c.getApplicationContext());
    }

    /**
     * Handles a device restart. An armed device with any trigger event enabled counts the restart
     * itself as an alarm; the alarm services are then started, the event is reported and logged,
     * and the network services are matched to the current mode.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnRestart(

            Context c
    ) {
        // These exceptions reach the caller, so whoever calls this must be prepared for it to
        // throw on M and above or when a companion package is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            throw new RuntimeException("Restart prevented because Android version is M or above.");
        }
        Context appContext = c.getApplicationContext();
        if (Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle")
                || Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle.xp")
                || Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle.controller")
                || Common.isPackageInstalled(appContext, "com.ralvinia.smartcircle.remoteds")
                ) {
            throw new RuntimeException("Restart prevented because other SmartCircle apps are present.");
        }
        PowerChangeReceiver.cheatPowerChangeReceiver();
        // Example: armedMode true and eventSimRemoval true leads to alarmMode true and armedMode
        // false, and the block below starts the alarm. When armed with no event enabled, nothing
        // changes.
        if (SettingsFacade.getBooleanSetting(c, "armedMode")
                && (SettingsFacade.getBooleanSetting(c, "eventHeadphonesRemoval")
                || SettingsFacade.getBooleanSetting(c, "eventPowerRemoval")
                || SettingsFacade.getBooleanSetting(c, "eventSimRemoval")
                || SettingsFacade.getBooleanSetting(c, "eventLostWiFi")
        )) {
            SettingsFacade.updateBooleanSetting(c, "alarmMode", true);
            SettingsFacade.updateBooleanSetting(c, "armedMode", false);
        }
        // This also runs when alarmMode was already true before the restart, so an alarm that was
        // active survives the reboot.
        if (SettingsFacade.getBooleanSetting(c, "alarmMode")) {
            if (!RalviNiaSmartCircleClientApplication.isAlarmActivityInFront) {
                AlarmActivity.showSelf(c);
            }
            if (!AppTrackingService.isRunning(c)) {
                AppTrackingService.start(c);
            }
            if (!AlarmSoundService.isRunning(c)) {
                AlarmSoundService.start(c);
            }
            ServiceFacade.restart(GeoService.class, c.getApplicationContext());
            if (!PhotoService.isRunning(c)) {
                PhotoService.start(c);
            }
            if (!SmsService.isRunning(c)) {
                SmsService.start(c);
            }
            if (!FtpService.isRunning(c)) {
                FtpService.start(c);
            }
            SettingsFacade.updateStringSetting(c, "LastEventOccurred", "DeviceRestart");
            SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
            JSONQueries.sendNotification(c, 0);
            // reasonStr is read back after DeviceRestart has been written, so that reason field is
            // 1 in the entry and the others are 0.
            String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
            InteractionsLog.getInstance().append(
                    InteractionsLog.getInstance().generateText(

                            // comman
                            Device.MACPlainUpper(c),

                            System.currentTimeMillis(),

                            !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                            SensorsService.mAccLifted ? 1 : 0,

                            SensorsService.mTouched ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                            reasonStr.equals("WiFiLost") ? 1 : 0,

                            reasonStr.equals("SimRemoval") ? 1 : 0,

                            reasonStr.equals("PowerRemoval") ? 1 : 0,

                            reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                            reasonStr.equals("ManagerLock") ? 1 : 0,

                            0,

                            reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                            reasonStr.equals("DeviceRestart") ? 1 : 0,

                            reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                            0,

                            0,

                            0,

                            // cast specific
                            SettingsFacade.getIntSetting(c, "locationId"),

                            SettingsFacade.getIntSetting(c, "fixtureId"),

                            SettingsFacade.getIntSetting(c, "positionId")
                    ),
                    InteractionsLog.getInstance().getAppDir(c),
                    InteractionsLog.getInstance().generateFilePattern(c)
            );
        }
        // The network services are brought into line with the mode in every case, alarm or not.
        if (SettingsFacade.getBooleanSetting(c, "smartCircleMode")) {
            if (!UDPAdvertise.isRunning(c)) {
                UDPAdvertise.start(c);
            }
            if (!TCPAdvertise.isRunning(c)) {
                TCPAdvertise.start(c);
            }
            if (!UDPServer.isRunning(c)) {
                UDPServer.start(c);
            }
            if (!TCPServer.isRunning(c)) {
                TCPServer.start(c);
            }
        } else {
            if (UDPAdvertise.isRunning(c)) {
                UDPAdvertise.stop(c);
            }
            if (TCPAdvertise.isRunning(c)) {
                TCPAdvertise.stop(c);
            }
            if (UDPServer.isRunning(c)) {
                UDPServer.stop(c);
            }
            if (TCPServer.isRunning(c)) {
                TCPServer.stop(c);
            }
        }
    }

    /**
     * Remote arm or disarm. value must hold exactly one byte; any other length does nothing and
     * logs nothing. The state changes only on an assigned device, but both log entries are written
     * for any one-byte command.
     */
    public static void takeDecisionOnRemoteArmingDisarmingCommand(

            int length,
            byte[] value
    ) {
        if (value.length == 1) {
            if (
                    !SettingsFacade.getStringSetting(c, "fixture").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "position").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "locationKey").equals("XXXXXX-XXXXXX")
            ) {
                // Byte 1 arms only when no alarm is running. Any other byte, and also byte 1
                // during an alarm, takes the else branch, which disarms and shows the disarmed
                // toast.
                if (value[0] == (byte) 1 && !SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                    SettingsFacade.updateBooleanSetting(c, "armedMode", true);
                    // The toast is posted to the main looper, because a toast needs a thread with
                    // a looper and this handler may be called from elsewhere.
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("Device is armed from a manager!", c);
                        }
                    });
                    // The sensor handler runs at once with idle meaning neither touched nor
                    // lifted, so the video screen can show right after arming.
                    takeDecisionOnSensorStatusChanged(c, !SensorsService.mTouched && !SensorsService.mAccLifted);
                } else {
                    SettingsFacade.updateBooleanSetting(c, "armedMode", false);
                    // Disarming leaves the video screen if it is in front, because
                    // takeDecisionOnSensorStatusChanged only acts while armed.
                    if (RalviNiaSmartCircleClientApplication.isVideoActivityInFront) {
                        UIFacade.showDeviceHomeScreen(c);
                    }
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("Device is disarmed from a manager!", c);
                        }
                    });
                }
            }
            // The action code is 1 for a byte of 1 and 2 otherwise, regardless of whether the
            // device was assigned or the state changed.
            ActionLog.getInstance().append(
                    ActionLog.getInstance().generateText(

                            // comman
                            Device.MACPlainUpper(c),

                            System.currentTimeMillis(),

                            value[0] == (byte) 1 ? 1 : 2,

                            // cast specific
                            SettingsFacade.getIntSetting(c, "locationId"),

                            SettingsFacade.getIntSetting(c, "fixtureId"),

                            SettingsFacade.getIntSetting(c, "positionId"),

                            DeviceList.getInstance().getDevicesCount(),

                            DeviceList.getInstance().getDevicesManagerCount()
                    ),
                    ActionLog.getInstance().getAppDir(c),
                    ActionLog.getInstance().generateFilePattern(c)
            );
            // The reason fields come from whatever LastEventOccurred held before, since arming and
            // disarming do not change it.
            String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
            InteractionsLog.getInstance().append(
                    InteractionsLog.getInstance().generateText(

                            // comman
                            Device.MACPlainUpper(c),

                            System.currentTimeMillis(),

                            !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                            SensorsService.mAccLifted ? 1 : 0,

                            SensorsService.mTouched ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                            reasonStr.equals("WiFiLost") ? 1 : 0,

                            reasonStr.equals("SimRemoval") ? 1 : 0,

                            reasonStr.equals("PowerRemoval") ? 1 : 0,

                            reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                            reasonStr.equals("ManagerLock") ? 1 : 0,

                            0,

                            reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                            reasonStr.equals("DeviceRestart") ? 1 : 0,

                            reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                            0,

                            0,

                            0,

                            // cast specific
                            SettingsFacade.getIntSetting(c, "locationId"),

                            SettingsFacade.getIntSetting(c, "fixtureId"),

                            SettingsFacade.getIntSetting(c, "positionId")
                    ),
                    InteractionsLog.getInstance().getAppDir(c),
                    InteractionsLog.getInstance().generateFilePattern(c)
            );
        }
    }

    /**
     * Remote lock or unlock. A byte of 1 forces the alarm on and starts every alarm service; any
     * other byte ends the alarm, disarms and stops the services. The state changes only on an
     * assigned device, while both log entries are written for any one-byte command.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnRemoteEnableDisableLockCommand(

            int length,
            byte[] value
    ) {
        if (value.length == 1) {
            if (
                    !SettingsFacade.getStringSetting(c, "fixture").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "position").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "locationKey").equals("XXXXXX-XXXXXX")
            ) {
                if (value[0] == (byte) 1) {
                    // Lock sets the alarm even when the device was not armed, and clears armedMode
                    // to keep the two flags exclusive.
                    SettingsFacade.updateBooleanSetting(c, "alarmMode", true);
                    SettingsFacade.updateBooleanSetting(c, "armedMode", false);
                    RuntimeLog.append("StateMachine: Alarm via Remote Lock command!!!", c);
                    if (!RalviNiaSmartCircleClientApplication.isAlarmActivityInFront) {
                        AlarmActivity.showSelf(c);
                    }
                    if (!AppTrackingService.isRunning(c)) {
                        AppTrackingService.start(c);
                    }
                    if (!AlarmSoundService.isRunning(c)) {
                        AlarmSoundService.start(c);
                    }
                    ServiceFacade.restart(GeoService.class, c.getApplicationContext());
                    if (!PhotoService.isRunning(c)) {
                        PhotoService.start(c);
                    }
                    if (!SmsService.isRunning(c)) {
                        SmsService.start(c);
                    }
                    if (!FtpService.isRunning(c)) {
                        FtpService.start(c);
                    }
                    SettingsFacade.updateStringSetting(c, "LastEventOccurred", "ManagerLock");
                    SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                    JSONQueries.sendNotification(c, 0);
                } else {
                    // Unlock clears both flags, so the device ends up disarmed as well as out of
                    // the alarm.
                    SettingsFacade.updateBooleanSetting(c, "alarmMode", false);
                    SettingsFacade.updateBooleanSetting(c, "armedMode", false);
                    WiFiConnectivityChangeReceiver.time_lost = 0;
                    PowerChangeReceiver.cheatPowerChangeReceiver();
                    if (RalviNiaSmartCircleClientApplication.isVideoActivityInFront) {
                        UIFacade.showDeviceHomeScreen(c);
                    }
                    // An alarm screen already in front is closed through the AlarmActivity.finish
                    // broadcast, since there is no activity reference available here.
                    if (RalviNiaSmartCircleClientApplication.isAlarmActivityInFront) {
                        c.sendBroadcast(new Intent("AlarmActivity.finish"));
                    }
                    if (AppTrackingService.isRunning(c)) {
                        AppTrackingService.stop(c);
                    }
                    if (AlarmSoundService.isRunning(c)) {
                        AlarmSoundService.stop(c);
                    }
                    ServiceFacade.stop(GeoService.class, c.getApplicationContext());
                    if (PhotoService.isRunning(c)) {
                        PhotoService.stop(c);
                    }

                    PhotoHelper.checkPicturesNumber(c);

                    if (SmsService.isRunning(c)) {
                        SmsService.stop(c);
                    }
                    if (FtpService.isRunning(c)) {
                        FtpService.stop(c);
                    }
                    // ManagerUnlock is not one of the reasons tested in the log entry below, so
                    // every reason field there reads 0 after an unlock.
                    SettingsFacade.updateStringSetting(c, "LastEventOccurred", "ManagerUnlock");
                    SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                    JSONQueries.sendNotification(c, 0);
                }
            }
            // The action code is 9 for a byte of 1 and 10 otherwise.
            ActionLog.getInstance().append(
                    ActionLog.getInstance().generateText(

                            // comman
                            Device.MACPlainUpper(c),

                            System.currentTimeMillis(),

                            value[0] == (byte) 1 ? 9 : 10,

                            // cast specific
                            SettingsFacade.getIntSetting(c, "locationId"),

                            SettingsFacade.getIntSetting(c, "fixtureId"),

                            SettingsFacade.getIntSetting(c, "positionId"),

                            DeviceList.getInstance().getDevicesCount(),

                            DeviceList.getInstance().getDevicesManagerCount()
                    ),
                    ActionLog.getInstance().getAppDir(c),
                    ActionLog.getInstance().generateFilePattern(c)
            );
            String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
            InteractionsLog.getInstance().append(
                    InteractionsLog.getInstance().generateText(

                            // comman
                            Device.MACPlainUpper(c),

                            System.currentTimeMillis(),

                            !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                            SensorsService.mAccLifted ? 1 : 0,

                            SensorsService.mTouched ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                            reasonStr.equals("WiFiLost") ? 1 : 0,

                            reasonStr.equals("SimRemoval") ? 1 : 0,

                            reasonStr.equals("PowerRemoval") ? 1 : 0,

                            reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                            reasonStr.equals("ManagerLock") ? 1 : 0,

                            0,

                            reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                            reasonStr.equals("DeviceRestart") ? 1 : 0,

                            reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                            0,

                            0,

                            0,

                            // cast specific
                            SettingsFacade.getIntSetting(c, "locationId"),

                            SettingsFacade.getIntSetting(c, "fixtureId"),

                            SettingsFacade.getIntSetting(c, "positionId")
                    ),
                    InteractionsLog.getInstance().getAppDir(c),
                    InteractionsLog.getInstance().generateFilePattern(c)
            );
        }
    }

    /**
     * Remote siren switch. The sirenSoundEnabled setting is changed on an assigned device, and the
     * sound service is started or stopped only while an alarm is running; both log entries are
     * written for any one-byte command.
     */
    public static void takeDecisionOnRemoteEnableDisableAlarmSoundCommand(

            int length,
            byte[] value
    ) {
        if (value.length == 1) {
            if (
                    !SettingsFacade.getStringSetting(c, "fixture").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "position").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "locationKey").equals("XXXXXX-XXXXXX")
            ) {
                // ConfigService.resetServiceData runs before each remote change of
                // sirenSoundEnabled, emailSend or smsSend.
                ConfigService.resetServiceData();
                if (value[0] == (byte) 1) {
                    SettingsFacade.updateBooleanSetting(c, "sirenSoundEnabled", true);
                    // Enabling outside an alarm only saves the flag; the sound then depends on
                    // AlarmSoundService being started when an alarm begins.
                    if (!AlarmSoundService.isRunning(c) && SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                        AlarmSoundService.start(c);
                    }
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("Siren sound enabled from a manager!", c);
                        }
                    });
                } else {
                    SettingsFacade.updateBooleanSetting(c, "sirenSoundEnabled", false);
                    if (AlarmSoundService.isRunning(c) && SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                        AlarmSoundService.stop(c);
                    }
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("Siren sound disabled from a manager!", c);
                        }
                    });
                }
            }
            // The action code is 3 for a byte of 1 and 4 otherwise.
            ActionLog.getInstance().append(
                    ActionLog.getInstance().generateText(

                            // comman
                            Device.MACPlainUpper(c),

                            System.currentTimeMillis(),

                            value[0] == (byte) 1 ? 3 : 4,

                            // cast specific
                            SettingsFacade.getIntSetting(c, "locationId"),

                            SettingsFacade.getIntSetting(c, "fixtureId"),

                            SettingsFacade.getIntSetting(c, "positionId"),

                            DeviceList.getInstance().getDevicesCount(),

                            DeviceList.getInstance().getDevicesManagerCount()
                    ),
                    ActionLog.getInstance().getAppDir(c),
                    ActionLog.getInstance().generateFilePattern(c)
            );
            String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
            InteractionsLog.getInstance().append(
                    InteractionsLog.getInstance().generateText(

                            // comman
                            Device.MACPlainUpper(c),

                            System.currentTimeMillis(),

                            !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                            SensorsService.mAccLifted ? 1 : 0,

                            SensorsService.mTouched ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                            SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                            reasonStr.equals("WiFiLost") ? 1 : 0,

                            reasonStr.equals("SimRemoval") ? 1 : 0,

                            reasonStr.equals("PowerRemoval") ? 1 : 0,

                            reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                            reasonStr.equals("ManagerLock") ? 1 : 0,

                            0,

                            reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                            reasonStr.equals("DeviceRestart") ? 1 : 0,

                            reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                            0,

                            0,

                            0,

                            // cast specific
                            SettingsFacade.getIntSetting(c, "locationId"),

                            SettingsFacade.getIntSetting(c, "fixtureId"),

                            SettingsFacade.getIntSetting(c, "positionId")
                    ),
                    InteractionsLog.getInstance().getAppDir(c),
                    InteractionsLog.getInstance().generateFilePattern(c)
            );
        }
    }

    /**
     * Remote e-mail switch. A byte of 1 sets emailSend and any other byte clears it, but only on
     * an assigned device. Unlike arming and siren, the action log entry is written only inside
     * that check, and no interactions entry is written.
     */
    public static void takeDecisionOnRemoteEnableDisableEmailCommand(

            int length,
            byte[] value
    ) {
        if (value.length == 1) {
            if (
                    !SettingsFacade.getStringSetting(c, "fixture").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "position").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "locationKey").equals("XXXXXX-XXXXXX")
            ) {
                ConfigService.resetServiceData();
                if (value[0] == (byte) 1) {
                    SettingsFacade.updateBooleanSetting(c, "emailSend", true);
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("E-mail notification is enabled from a manager!", c);
                        }
                    });
                } else {
                    SettingsFacade.updateBooleanSetting(c, "emailSend", false);
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("E-mail notification is disabled from a manager!", c);
                        }
                    });
                }
                // The action code is 5 for a byte of 1 and 6 otherwise.
                ActionLog.getInstance().append(
                        ActionLog.getInstance().generateText(

                                // comman
                                Device.MACPlainUpper(c),

                                System.currentTimeMillis(),

                                value[0] == (byte) 1 ? 5 : 6,

                                // cast specific
                                SettingsFacade.getIntSetting(c, "locationId"),

                                SettingsFacade.getIntSetting(c, "fixtureId"),

                                SettingsFacade.getIntSetting(c, "positionId"),

                                DeviceList.getInstance().getDevicesCount(),

                                DeviceList.getInstance().getDevicesManagerCount()
                        ),
                        ActionLog.getInstance().getAppDir(c),
                        ActionLog.getInstance().generateFilePattern(c)
                );
            }
        }
    }

    /**
     * Remote SMS switch, built like the e-mail one: the smsSend setting and the action log entry
     * are both limited to assigned devices.
     */
    public static void takeDecisionOnRemoteEnableDisableSmsCommand(

            int length,
            byte[] value
    ) {
        if (value.length == 1) {
            if (
                    !SettingsFacade.getStringSetting(c, "fixture").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "position").equals("XX")
                            &&
                            !SettingsFacade.getStringSetting(c, "locationKey").equals("XXXXXX-XXXXXX")
            ) {
                ConfigService.resetServiceData();
                if (value[0] == (byte) 1) {
                    SettingsFacade.updateBooleanSetting(c, "smsSend", true);
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("SMS notification is enabled from a manager!", c);
                        }
                    });
                } else {
                    SettingsFacade.updateBooleanSetting(c, "smsSend", false);
                    final Handler h = new Handler(c.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            UIFacade.toastMessage("SMS notification is disabled from a manager!", c);
                        }
                    });
                }
                // The action code is 7 for a byte of 1 and 8 otherwise.
                ActionLog.getInstance().append(
                        ActionLog.getInstance().generateText(

                                // comman
                                Device.MACPlainUpper(c),

                                System.currentTimeMillis(),

                                value[0] == (byte) 1 ? 7 : 8,

                                // cast specific
                                SettingsFacade.getIntSetting(c, "locationId"),

                                SettingsFacade.getIntSetting(c, "fixtureId"),

                                SettingsFacade.getIntSetting(c, "positionId"),

                                DeviceList.getInstance().getDevicesCount(),

                                DeviceList.getInstance().getDevicesManagerCount()
                        ),
                        ActionLog.getInstance().getAppDir(c),
                        ActionLog.getInstance().generateFilePattern(c)
                );
            }
        }
    }

    /**
     * Answers a manager's state request with the five main flags as JSON bytes, for example
     * {"alarmMode":false,"armedMode":true,...}. An unassigned device gets an empty array, so the
     * caller has to treat length 0 as a refusal.
     */
    public static byte[] takeDecisionOnRemoteConfigRequestCommand(

            int length,
            byte[] value
    ) {
        JSONObject json = new JSONObject();
        byte[] resultSerialization = new byte[]{};
        if (
                !SettingsFacade.getStringSetting(c, "fixture").equals("XX")
                        &&
                        !SettingsFacade.getStringSetting(c, "position").equals("XX")
                        &&
                        !SettingsFacade.getStringSetting(c, "locationKey").equals("XXXXXX-XXXXXX")
        ) {
            try {
                json.put("alarmMode", SettingsFacade.getBooleanSetting(c, "alarmMode"));
                json.put("armedMode", SettingsFacade.getBooleanSetting(c, "armedMode"));
                json.put("smsSend", SettingsFacade.getBooleanSetting(c, "smsSend"));
                json.put("emailSend", SettingsFacade.getBooleanSetting(c, "emailSend"));
                json.put("sirenSoundEnabled", SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled"));
            } catch (JSONException ex) {
                RuntimeLog.append(ex, c);
            }
            // getBytes() uses the platform default charset; a JSONException is only logged, and
            // the fields added before it are still serialised.
            resultSerialization = json.toString().getBytes();
        }
        return resultSerialization;
    }

    /**
     * Applies a full assignment from a manager. An empty string leaves that name unchanged, except
     * that an empty location name disarms; a placeholder fixture, position or key is saved and
     * also disarms. The three ids are always written, including zero or negative values.
     */
    public static void takeDecisionOnRemoteAssignCommand(

            String locationName,
            String locationKey,
            String fixtureName,
            String displayName,
            int locationId,
            int displayId,
            int fixtureId
    ) {
        if (locationName.length() > 0) {
            SettingsFacade.updateStringSetting(c, "location", locationName);
        }
        // An empty location name disarms the device but keeps the stored location name.
        if (locationName.length() == 0) {
            // RESET alarm modes !!!
            SettingsFacade.updateBooleanSetting(c, "armedMode", false);
        }
        if (locationKey.length() > 0) {
            SettingsFacade.updateStringSetting(c, "locationKey", locationKey);
            // Saving the placeholder key turns the device back into an unassigned one, so arming
            // is cleared to match.
            if (locationKey.equals("XXXXXX-XXXXXX")) {
                // RESET alarm modes !!!
                SettingsFacade.updateBooleanSetting(c, "armedMode", false);
            }
        }
        if (fixtureName.length() > 0) {
            SettingsFacade.updateStringSetting(c, "fixture", fixtureName);
            if (fixtureName.equals("XX")) {
                // RESET alarm modes !!!
                SettingsFacade.updateBooleanSetting(c, "armedMode", false);
            }
        }
        if (displayName.length() > 0) {
            SettingsFacade.updateStringSetting(c, "position", displayName);
            if (displayName.equals("XX")) {
                // RESET alarm modes !!!
                SettingsFacade.updateBooleanSetting(c, "armedMode", false);
            }
        }
        // displayId is stored under the positionId key, the same key read by every log entry in
        // this class.
        SettingsFacade.updateIntSetting(c, "locationId", locationId);
        SettingsFacade.updateIntSetting(c, "fixtureId", fixtureId);
        SettingsFacade.updateIntSetting(c, "positionId", displayId);
    }

    /**
     * Sets the location key from UTF-8 bytes. Empty input changes nothing, and the placeholder key
     * disarms the device.
     */
    public static void takeDecisionOnRemoteSetLocationKeyCommand(

            int length,
            byte[] value
    ) {
        String sValue = "";
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch is not expected to
            // run; if it did, sValue would stay empty and nothing would be saved.
            sValue = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            RuntimeLog.append(ex, c);
        }
        if (sValue.length() > 0) {
            SettingsFacade.updateStringSetting(c, "locationKey", sValue);
            if (sValue.equals("XXXXXX-XXXXXX")) {
                // RESET alarm modes !!!
                SettingsFacade.updateBooleanSetting(c, "armedMode", false);
            }
        }
    }

    /**
     * Sets the location name from UTF-8 bytes. Empty input keeps the old name and disarms the
     * device instead.
     */
    public static void takeDecisionOnRemoteSetLocationNameCommand(

            int length,
            byte[] value
    ) {
        String sValue = "";
        try {
            sValue = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            RuntimeLog.append(ex, c);
        }
        if (sValue.length() > 0) {
            SettingsFacade.updateStringSetting(c, "location", sValue);
        }
        if (sValue.length() == 0) {
            // RESET alarm modes !!!
            SettingsFacade.updateBooleanSetting(c, "armedMode", false);
        }
    }

    /**
     * Sets the fixture name from UTF-8 bytes. Empty input changes nothing, and the placeholder XX
     * disarms the device.
     */
    public static void takeDecisionOnRemoteSetFixtureCommand(

            int length,
            byte[] value
    ) {
        String sValue = "";
        try {
            sValue = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            RuntimeLog.append(ex, c);
        }
        if (sValue.length() > 0) {
            SettingsFacade.updateStringSetting(c, "fixture", sValue);
            if (sValue.equals("XX")) {
                // RESET alarm modes !!!
                SettingsFacade.updateBooleanSetting(c, "armedMode", false);
            }
        }
    }

    /**
     * Sets the position from UTF-8 bytes into the position setting. Empty input changes nothing,
     * and the placeholder XX disarms the device.
     */
    public static void takeDecisionOnRemoteSetDisplayCommand(

            int length,
            byte[] value
    ) {
        String sValue = "";
        try {
            sValue = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            RuntimeLog.append(ex, c);
        }
        if (sValue.length() > 0) {
            SettingsFacade.updateStringSetting(c, "position", sValue);
            if (sValue.equals("XX")) {
                // RESET alarm modes !!!
                SettingsFacade.updateBooleanSetting(c, "armedMode", false);
            }
        }
    }

    /**
     * Unenrols the device, but only for a one-byte command holding 1, checked against both length
     * and the array size. Names go back to their placeholders, the four config ints become -1,
     * ConfigService data is reset and arming is cleared.
     */
    public static void takeDecisionOnRemoteRemove(

            int length,
            byte[] value
    ) {
        if (length == 1
                && value.length == 1
                && value[0] == (byte) 1) {
            SettingsFacade.updateStringSetting(c, "locationKey", "XXXXXX-XXXXXX");
            SettingsFacade.updateStringSetting(c, "location", "");
            SettingsFacade.updateStringSetting(c, "fixture", "XX");
            SettingsFacade.updateStringSetting(c, "position", "XX");
            // Every config field is set to -1 together, so no partial configuration remains after
            // unenrolling.
            SettingsFacade.updateIntSetting(c, "configManager", -1);
            SettingsFacade.updateIntSetting(c, "configManagerNoman", -1);
            SettingsFacade.updateIntSetting(c, "configCurrentVersion", -1);
            SettingsFacade.updateIntSetting(c, "configCurrentTypeOfConfig", -1);
            ConfigService.resetServiceData();
            // RESET alarm modes !!!
            SettingsFacade.updateBooleanSetting(c, "armedMode", false);
        }
    }

    /**
     * Same reset as takeDecisionOnRemoteRemove but with no command check, for callers that have
     * already decided to unenrol.
     */
    public static void takeDecisionOnEnrollmentRemove() {
        SettingsFacade.updateStringSetting(c, "locationKey", "XXXXXX-XXXXXX");
        SettingsFacade.updateStringSetting(c, "location", "");
        SettingsFacade.updateStringSetting(c, "fixture", "XX");
        SettingsFacade.updateStringSetting(c, "position", "XX");
        SettingsFacade.updateIntSetting(c, "configManager", -1);
        SettingsFacade.updateIntSetting(c, "configManagerNoman", -1);
        SettingsFacade.updateIntSetting(c, "configCurrentVersion", -1);
        SettingsFacade.updateIntSetting(c, "configCurrentTypeOfConfig", -1);
        ConfigService.resetServiceData();
        // RESET alarm modes !!!
        SettingsFacade.updateBooleanSetting(c, "armedMode", false);
    }

    /**
     * Reads three 4-byte ids from a 12-byte payload; any other length is ignored and nothing is
     * saved.
     */
    public static void takeDecisionOnRemoteSetLocFixPosIds(

            int length,
            byte[] value
    ) {
        if (value.length == 12) {
            byte[] locArray = new byte[4];
            // ByteBuffer reads big-endian by default, so bytes 00 00 00 07 give 7 and 00 00 01 00
            // give 256; a first byte of 0x80 or above gives a negative id.
            System.arraycopy(value, 0, locArray, 0, 4);
            byte[] fixArray = new byte[4];
            System.arraycopy(value, 4, fixArray, 0, 4);
            byte[] posArray = new byte[4];
            System.arraycopy(value, 8, posArray, 0, 4);
            // locId
            int locationId = ByteBuffer.wrap(locArray).getInt();
            SettingsFacade.updateIntSetting(c, "locationId", locationId);
            // fixId
            int fixtureId = ByteBuffer.wrap(fixArray).getInt();
            SettingsFacade.updateIntSetting(c, "fixtureId", fixtureId);
            // posId
            int positionId = ByteBuffer.wrap(posArray).getInt();
            SettingsFacade.updateIntSetting(c, "positionId", positionId);
        }
    }

    /**
     * Returns the bytes of a log file named by the request, or an empty array when the name is
     * unknown, the bytes cannot be decoded or reading fails. The caller cannot tell these cases
     * apart from an empty file.
     */
    public static byte[] takeDecisionOnRemoteGetLogFile(

            int length,
            byte[] value
    ) {
        String sValue;
        try {
            sValue = new String(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            RuntimeLog.append(ex, c);
            return new byte[]{};
        }
        // MainLog.exist looks the name up in the log directory and null means not found; cleanup
        // runs on every request, before the file is read.
        File requestedFile = MainLog.getInstance().exist(

                MainLog.getInstance().getAppDir(c),

                sValue
        );
        MainLog.getInstance().cleanup(

                MainLog.getInstance().getAppDir(c),

                c
        );
        byte[] resultSerialization;
        if (requestedFile != null) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(requestedFile));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Bytes are copied one at a time while available() reports more; the stream and
                // buffer are closed only when no exception occurs.
                while (is.available() > 0) {
                    bos.write(is.read());
                }
                is.close();
                bos.close();
                resultSerialization = bos.toByteArray();
            } catch (Exception ex) {
                RuntimeLog.append(ex, c);
                resultSerialization = new byte[]{};
            }
        } else {
            resultSerialization = new byte[]{};
        }
        return resultSerialization;
    }

    /**
     * Raises an alarm on headset removal when that event is enabled and the device is armed or
     * already in alarm. A plug-in, or a removal with the event disabled, does nothing.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnHeadsetPlugBroadcast(

            Context c,
            boolean headsetAttached
    ) {
        if (!headsetAttached) { // unplug
            if (SettingsFacade.getBooleanSetting(c, "eventHeadphonesRemoval")) {
                // During an alarm a new removal runs the whole sequence again: the counter rises,
                // the reason and time are overwritten and a new notification is sent.
                if (SettingsFacade.getBooleanSetting(c, "armedMode") || SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                    RuntimeLog.append("Headset alarm", c);
                    // getIntSettingDefaultZero lets the first alarm store 1; for example a stored
                    // 4 becomes 5.
                    int cnt = SettingsFacade.getIntSettingDefaultZero(c, "cntHeadphonesEventAlarm");
                    SettingsFacade.updateIntSetting(c, "cntHeadphonesEventAlarm", ++cnt);
                    SettingsFacade.updateBooleanSetting(c, "armedMode", false);
                    SettingsFacade.updateBooleanSetting(c, "alarmMode", true);
                    // --- LOG & WEB notify of alarm ENABLE
                    SettingsFacade.updateStringSetting(c, "LastEventOccurred", "HeadPhonesRemoval");
                    SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                    RuntimeLog.append("StateMachine: Alarm via Headset removal!!!", c);
                    // The reason and time are written before commonInitAlarmState and the
                    // notification, and the log entry below reads the reason back, so its
                    // HeadPhonesRemoval field is 1.
                    commonInitAlarmState(c);
                    JSONQueries.sendNotification(c, 0);
                    String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
                    InteractionsLog.getInstance().append(
                            InteractionsLog.getInstance().generateText(

                                    // comman
                                    Device.MACPlainUpper(c),

                                    System.currentTimeMillis(),

                                    !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                                    SensorsService.mAccLifted ? 1 : 0,

                                    SensorsService.mTouched ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                                    reasonStr.equals("WiFiLost") ? 1 : 0,

                                    reasonStr.equals("SimRemoval") ? 1 : 0,

                                    reasonStr.equals("PowerRemoval") ? 1 : 0,

                                    reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                                    reasonStr.equals("ManagerLock") ? 1 : 0,

                                    0,

                                    reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                                    reasonStr.equals("DeviceRestart") ? 1 : 0,

                                    reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                                    0,

                                    0,

                                    0,

                                    // cast specific
                                    SettingsFacade.getIntSetting(c, "locationId"),

                                    SettingsFacade.getIntSetting(c, "fixtureId"),

                                    SettingsFacade.getIntSetting(c, "positionId")
                            ),
                            InteractionsLog.getInstance().getAppDir(c),
                            InteractionsLog.getInstance().generateFilePattern(c)
                    );
                }
            }
        }
    }

    /**
     * Raises an alarm on power cable removal, under the same conditions as the headset handler:
     * the event is enabled and the device is armed or already in alarm.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnPowerPlugChange(

            Context c,
            boolean powerCableConnected
    ) {
        if (!powerCableConnected) { // unplug
            if (SettingsFacade.getBooleanSetting(c, "eventPowerRemoval")) {
                if (SettingsFacade.getBooleanSetting(c, "armedMode") || SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                    RuntimeLog.append("Power alarm", c);

                    int cnt = SettingsFacade.getIntSettingDefaultZero(c, "cntPowerEventAlarm");
                    SettingsFacade.updateIntSetting(c, "cntPowerEventAlarm", ++cnt);
                    SettingsFacade.updateBooleanSetting(c, "armedMode", false);
                    SettingsFacade.updateBooleanSetting(c, "alarmMode", true);
                    // --- LOG & WEB notify of alarm ENABLE
                    if (!SettingsFacade.getStringSetting(c, "LastEventOccurred").equals("SmartPowerRemoval")) {
                        // A SmartPowerRemoval reason already stored is kept, so the log entry then
                        // marks the SmartPowerRemoval field rather than PowerRemoval.
                        SettingsFacade.updateStringSetting(c, "LastEventOccurred", "PowerRemoval");
                    }
                    SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                    RuntimeLog.append("StateMachine: Alarm via Power removal!!!", c);
                    // The alarm services start after the flags and reason are saved, in the same
                    // order as the other trigger handlers.
                    commonInitAlarmState(c);
                    JSONQueries.sendNotification(c, 0);
                    String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
                    InteractionsLog.getInstance().append(
                            InteractionsLog.getInstance().generateText(

                                    // comman
                                    Device.MACPlainUpper(c),

                                    System.currentTimeMillis(),

                                    !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                                    SensorsService.mAccLifted ? 1 : 0,

                                    SensorsService.mTouched ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(
                                            c, "alarmMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(
                                            c, "armedMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(
                                            c, "sirenSoundEnabled") ? 1 : 0,

                                    reasonStr.equals("WiFiLost") ? 1 : 0,

                                    reasonStr.equals("SimRemoval") ? 1 : 0,

                                    reasonStr.equals("PowerRemoval") ? 1 : 0,

                                    reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                                    reasonStr.equals("ManagerLock") ? 1 : 0,

                                    0,

                                    reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                                    reasonStr.equals("DeviceRestart") ? 1 : 0,

                                    reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                                    0,

                                    0,

                                    0,

                                    // cast specific
                                    SettingsFacade.getIntSetting(c, "locationId"),

                                    SettingsFacade.getIntSetting(c, "fixtureId"),

                                    SettingsFacade.getIntSetting(c, "positionId")
                            ),
                            InteractionsLog.getInstance().getAppDir(c),
                            InteractionsLog.getInstance().generateFilePattern(c)
                    );
                }
            }
        }
    }

    /**
     * Raises an alarm when Wi-Fi becomes unavailable, under the same conditions as the other
     * trigger handlers. Unlike them, no sendNotification call is made in this path.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnWiFiChangeBroadcast(

            Context c,
            boolean wifiAvailability
    ) {
        if (!wifiAvailability) {
            if (SettingsFacade.getBooleanSetting(c, "eventLostWiFi")) {
                if (SettingsFacade.getBooleanSetting(c, "armedMode") || SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                    RuntimeLog.append("Wifi alarm", c);

                    // The Wi-Fi counter is kept apart from the headset, power and SIM counters,
                    // each under its own key.
                    int cnt = SettingsFacade.getIntSettingDefaultZero(c, "cntWiFiEventAlarm");
                    SettingsFacade.updateIntSetting(c, "cntWiFiEventAlarm", ++cnt);

                    SettingsFacade.updateBooleanSetting(c, "armedMode", false);
                    SettingsFacade.updateBooleanSetting(c, "alarmMode", true);
                    // --- LOG & WEB notify of alarm ENABLE
                    SettingsFacade.updateStringSetting(c, "LastEventOccurred", "WiFiLost");
                    SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                    RuntimeLog.append("StateMachine: Alarm via Wi-Fi lost action!!!", c);
                    // The log entry below is written after the services start, and its WiFiLost
                    // field is 1.
                    commonInitAlarmState(c);
                    String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
                    InteractionsLog.getInstance().append(
                            InteractionsLog.getInstance().generateText(

                                    // comman
                                    Device.MACPlainUpper(c),

                                    System.currentTimeMillis(),

                                    !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                                    SensorsService.mAccLifted ? 1 : 0,

                                    SensorsService.mTouched ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                                    reasonStr.equals("WiFiLost") ? 1 : 0,

                                    reasonStr.equals("SimRemoval") ? 1 : 0,

                                    reasonStr.equals("PowerRemoval") ? 1 : 0,

                                    reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                                    reasonStr.equals("ManagerLock") ? 1 : 0,

                                    0,

                                    reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                                    reasonStr.equals("DeviceRestart") ? 1 : 0,

                                    reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                                    0,

                                    0,

                                    0,

                                    // cast specific
                                    SettingsFacade.getIntSetting(c, "locationId"),

                                    SettingsFacade.getIntSetting(c, "fixtureId"),

                                    SettingsFacade.getIntSetting(c, "positionId")
                            ),
                            InteractionsLog.getInstance().getAppDir(c),
                            InteractionsLog.getInstance().generateFilePattern(c)
                    );
                }
            }
        }
    }

    /**
     * Raises an alarm when the SIM is reported missing, under the same conditions as the other
     * trigger handlers, and sends a notification like the headset and power paths.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeDecisionOnSimStatusChange(

            Context c,
            boolean simCardPresenseDuringArmed
    ) {
        if (!simCardPresenseDuringArmed) {
            if (SettingsFacade.getBooleanSetting(c, "eventSimRemoval")) {
                if (SettingsFacade.getBooleanSetting(c, "armedMode") || SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                    RuntimeLog.append("Sim alarm", c);

                    // Example: with no stored count the default is 0, so the first SIM alarm saves
                    // 1.
                    int cnt = SettingsFacade.getIntSettingDefaultZero(c, "cntSimEventAlarm");
                    SettingsFacade.updateIntSetting(c, "cntSimEventAlarm", ++cnt);

                    SettingsFacade.updateBooleanSetting(c, "armedMode", false);
                    SettingsFacade.updateBooleanSetting(c, "alarmMode", true);
                    // --- LOG & WEB notify of alarm ENABLE
                    SettingsFacade.updateStringSetting(c, "LastEventOccurred", "SimRemoval");
                    SettingsFacade.updateLongSetting(c, "LastEventTime", System.currentTimeMillis());
                    RuntimeLog.append("StateMachine: Alarm via SIM removal!!!", c);
                    commonInitAlarmState(c);
                    JSONQueries.sendNotification(c, 0);
                    String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
                    InteractionsLog.getInstance().append(
                            InteractionsLog.getInstance().generateText(

                                    // comman
                                    Device.MACPlainUpper(c),

                                    System.currentTimeMillis(),

                                    !SensorsService.mAccLifted && !SensorsService.mTouched ? 1 : 0,

                                    SensorsService.mAccLifted ? 1 : 0,

                                    SensorsService.mTouched ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "alarmMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "armedMode") ? 1 : 0,

                                    SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled") ? 1 : 0,

                                    reasonStr.equals("WiFiLost") ? 1 : 0,

                                    reasonStr.equals("SimRemoval") ? 1 : 0,

                                    reasonStr.equals("PowerRemoval") ? 1 : 0,

                                    reasonStr.equals("HeadPhonesRemoval") ? 1 : 0,

                                    reasonStr.equals("ManagerLock") ? 1 : 0,

                                    0,

                                    reasonStr.equals("PinEnterSuccess") ? 1 : 0,

                                    reasonStr.equals("DeviceRestart") ? 1 : 0,

                                    reasonStr.equals("SmartPowerRemoval") ? 1 : 0,

                                    0,

                                    0,

                                    0,

                                    // cast specific
                                    SettingsFacade.getIntSetting(c, "locationId"),

                                    SettingsFacade.getIntSetting(c, "fixtureId"),

                                    SettingsFacade.getIntSetting(c, "positionId")
                            ),
                            InteractionsLog.getInstance().getAppDir(c),
                            InteractionsLog.getInstance().generateFilePattern(c)
                    );
                }
            }
        }
    }

    /**
     * Shared alarm start for the four trigger handlers: the photo counter is reset, the alarm
     * screen is shown if it is not in front, and each alarm service is started if it is not
     * running, while GeoService is always restarted.
     */
    private static void commonInitAlarmState(

            Context c
    ) {
        // reset the local photo counter, then bring up the alarm screen and services
        SettingsFacade.updateIntSetting(c, "numberLocalPhotosTaken", 0);
        // The counter reset comes before PhotoService starts, so the new alarm begins counting
        // from 0.
        if (!RalviNiaSmartCircleClientApplication.isAlarmActivityInFront) {
            AlarmActivity.showSelf(c);
        }
        if (!AppTrackingService.isRunning(c)) {
            AppTrackingService.start(c);
        }
        if (!AlarmSoundService.isRunning(c)) {
            AlarmSoundService.start(c);
        }
        ServiceFacade.restart(GeoService.class, c.getApplicationContext());
        if (!PhotoService.isRunning(c)) {
            PhotoService.start(c);
        }
        if (!SmsService.isRunning(c)) {
            SmsService.start(c);
        }
        if (!FtpService.isRunning(c)) {
            FtpService.start(c);
        }
    }

    /**
     * Switches between the video screen and the device home screen as the device goes idle or is
     * handled. Nothing happens unless mediaOn and armedMode are both set.
     */
    public static void takeDecisionOnSensorStatusChanged(Context c, boolean isIdle) {
        if (SettingsFacade.getBooleanSetting(c, "mediaOn")) {
            if (SettingsFacade.getBooleanSetting(c, "armedMode")) {
                // With the displayds package installed the video screen is never opened here; the
                // handler only leaves it when the device is handled.
                if (Common.isPackageInstalled2(c, "com.ralvinia.smartcircle.displayds")) {
                    if (!isIdle && RalviNiaSmartCircleClientApplication.isVideoActivityInFront) {
                        UIFacade.showDeviceHomeScreen(c);
                    }
                } else {
                    // Idle opens the video screen unless it is already in front or an alarm is
                    // running, so the alarm screen is never covered.
                    if (isIdle) {
                        if (!RalviNiaSmartCircleClientApplication.isVideoActivityInFront) {
                            if (!SettingsFacade.getBooleanSetting(c, "alarmMode")) {
                                VideoActivity.showSelf(c);
                            }
                        }
                    }
                    // Handling the device while the video is in front returns to the home screen.
                    if (!isIdle && RalviNiaSmartCircleClientApplication.isVideoActivityInFront) {
                        UIFacade.showDeviceHomeScreen(c);
                    }
                }
            }
        }
    }

    /**
     * Keeps a JSON list of installed apps in the appsJson setting and logs installs and removals.
     * An install is read from PackageManager and appended; a removal takes its details from the
     * stored list, because the package can no longer be looked up once it is removed.
     */
    public static void takeDecisionOnAppAddedRemoved(

            Intent intent
    ) {
        // contains() is used rather than equals(), so any action string that includes the name
        // also matches.
        if (intent.getAction().contains("android.intent.action.PACKAGE_ADDED")) {
            PackageInfo curr_app;
            try {
                // The intent data is a package URI, and its scheme-specific part is the package
                // name; an unknown name is only logged.
                curr_app = c.getPackageManager().getPackageInfo(intent.getData().getSchemeSpecificPart(), 0);
                String installer = c.getPackageManager().getInstallerPackageName(curr_app.packageName);
                // No installer gives 3 and any other installer gives 6, except the
                // com.android.vending installer, which gives 2; the same number is stored under
                // ilr.
                int installer_number = (installer == null ? 3 : 6);
                if ("com.android.vending".equals(installer)) {
                    installer_number = 2;
                }
                // The field after the installer number is 1 for an install, while the removal path
                // writes 0.
                ApplicationsLog.getInstance().append(
                        ApplicationsLog.getInstance().generateText(

                                // common
                                Device.MACPlainUpper(c),

                                System.currentTimeMillis(),

                                installer_number,

                                // app specific
                                1,

                                curr_app.packageName,

                                curr_app.applicationInfo.loadLabel(c.getPackageManager()).toString(),

                                curr_app.firstInstallTime,

                                curr_app.versionName,

                                curr_app.versionCode,

                                curr_app.applicationInfo.targetSdkVersion,

                                // cast specific
                                SettingsFacade.getIntSetting(c, "locationId"),

                                SettingsFacade.getIntSetting(c, "fixtureId"),

                                SettingsFacade.getIntSetting(c, "positionId")
                        ),
                        ApplicationsLog.getInstance().getAppDir(c),
                        ApplicationsLog.getInstance().generateFilePattern(c));
                try {
                    String stored = SettingsFacade.getStringSetting(c, "appsJson");
                    // An empty stored string starts a new list; a second install of the same
                    // package adds another entry rather than replacing the first.
                    JSONArray appsArray = new JSONArray(stored.isEmpty() ? "[]" : stored);
                    JSONObject curr_appobj = new JSONObject();
                    curr_appobj.put("ilr", installer_number);
                    curr_appobj.put("pckgname", curr_app.packageName);
                    curr_appobj.put("name", curr_app.applicationInfo.loadLabel(c.getPackageManager()).toString());
                    curr_appobj.put("installed", curr_app.firstInstallTime);
                    curr_appobj.put("versionName", curr_app.versionName);
                    curr_appobj.put("versionCode", curr_app.versionCode);
                    curr_appobj.put("target", curr_app.applicationInfo.targetSdkVersion);
                    appsArray.put(curr_appobj);
                    SettingsFacade.updateStringSetting(c, "appsJson", appsArray.toString());
                } catch (JSONException ex) {
                    RuntimeLog.append(ex, c);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                RuntimeLog.append(ex, c);
            }
        }
        if (intent.getAction().contains("android.intent.action.PACKAGE_REMOVED")) {
            try {
                // Unlike the install path, an empty stored string is not replaced with [], so the
                // JSONException catch logs it and nothing changes.
                JSONArray appsArray = new JSONArray(SettingsFacade.getStringSetting(c, "appsJson"));
                JSONArray appsArrayNew = new JSONArray();
                // Each entry whose package matches is logged and left out of the rebuilt list, so
                // any duplicate entries are all removed at once.
                for (int i = 0; i < appsArray.length(); i++) {
                    JSONObject appObject = appsArray.getJSONObject(i);
                    if (intent.getData().getSchemeSpecificPart().equals(appObject
                            .getString("pckgname"))) {
                        ApplicationsLog.getInstance().append(
                                ApplicationsLog.getInstance().generateText(

                                        // common
                                        Device.MACPlainUpper(c),

                                        System.currentTimeMillis(),

                                        appObject.getInt("ilr"),

                                        // app specific
                                        0,

                                        appObject.getString("pckgname"),

                                        appObject.getString("name"),

                                        appObject.getLong("installed"),

                                        appObject.getString("versionName"),

                                        appObject.getInt("versionCode"),

                                        appObject.getInt("target"),

                                        // cast specific
                                        SettingsFacade.getIntSetting(c, "locationId"),

                                        SettingsFacade.getIntSetting(c, "fixtureId"),

                                        SettingsFacade.getIntSetting(c, "positionId")
                                ),
                                ApplicationsLog.getInstance().getAppDir(c),
                                ApplicationsLog.getInstance().generateFilePattern(c));
                    } else {
                        appsArrayNew.put(appObject);
                    }
                }
                // The list is saved only after the whole loop succeeds; a bad entry throws, and
                // the stored list stays as it was.
                SettingsFacade.updateStringSetting(c, "appsJson", appsArrayNew.toString());
            } catch (JSONException ex) {
                RuntimeLog.append(ex, c);
            }
        }
    }

    /**
     * Only writes a marker line to the runtime log; start-up calls it after the services are
     * started.
     */
    public static void MakeInstalledAppsRecord() {
        RuntimeLog.append("MAKE INSTALLED APPS RECORD CALLED", c);
    }

    /**
     * Builds a status word by OR-ing flag constants: SettingsConstants bits for alarm, armed and
     * siren, plus whatever bits SensorsService.State and PowerService.StateBackground hold. For
     * example, alarmed with the siren on gives APP_STATE_ALARMED | APP_STATE_SOUND together with
     * the sensor and power bits.
     */
    public static int getState() {
        int n = 0x00;
        // --- bit 3
        if (SettingsFacade.getBooleanSetting(c, "alarmMode")) {
            n |= SettingsConstants.APP_STATE_ALARMED;
        }
        // --- bit 4
        if (SettingsFacade.getBooleanSetting(c, "armedMode")) {
            n |= SettingsConstants.APP_STATE_ARMED;
        }
        // --- bit 5
        if (SettingsFacade.getBooleanSetting(c, "sirenSoundEnabled")) {
            n |= SettingsConstants.APP_STATE_SOUND;
        }
        // The sensor and power bits are ORed in as stored, so they must not overlap the three bits
        // set above.
        n |= SensorsService.State;
        n |= PowerService.StateBackground;
        return n;
    }

    /**
     * Turns the stored reason string into one bit, the first match winning, and returns 0 for any
     * unknown or new reason such as ManagerUnlock.
     */
    public static int getClientAlarmRreason() {
        int reason = 0;
        String reasonStr = SettingsFacade.getStringSetting(c, "LastEventOccurred");
        if (reasonStr.equals("WiFiLost")) {
            // Example: WiFiLost gives 1, HeadPhonesRemoval gives 1 << 3, which is 8, and
            // PinEnterSuccess gives 1 << 6, which is 64.
            reason = (1 << 0x00);
        } else if (reasonStr.equals("SimRemoval")) {
            reason = (1 << 0x01);
        } else if (reasonStr.equals("PowerRemoval")) {
            reason = (1 << 0x02);
        } else if (reasonStr.equals("HeadPhonesRemoval")) {
            reason = (1 << 0x03);
        } else if (reasonStr.equals("ManagerLock")) {
            reason = (1 << 0x04);
        } else if (reasonStr.equals("GeoCordinatesChanged")) {
            reason = (1 << 0x05);
        } else if (reasonStr.equals("PinEnterSuccess")) {
            reason = (1 << 0x06);
        } else if (reasonStr.equals("DeviceRestart")) {
            reason = (1 << 0x07);
        } else if (reasonStr.equals("LongPower")) {
            // LongPower gives 1 << 8, which is 256, and DeviceShutdown below gives 512.
            reason = (1 << 8);
        } else if (reasonStr.equals("DeviceShutdown")) {
            reason = (1 << 9);
        } else if (reasonStr.equals("SmartPowerRemoval")) {
            reason = (1 << 8);
        }
        return reason;
    }
}
