/*
 * Holds the string keys, intent action names, one mutable flag and a few numbers that the client's
 * other classes share. Nothing here runs; other classes read each member directly. For most
 * members, any lookup compares the string value, not the Java name. Renaming a constant is
 * therefore harmless, but editing its value breaks the match with anything already keyed by the
 * old value. The APP_STATE bytes each occupy a distinct bit. The long intervals are built from int
 * products.
 */
package com.ralvinia.smartcircle.client.constants;

public class SettingsConstants {

    /**
     * This is the only non-final field in the class, so any code can change it at runtime; it is
     * one static value shared by everything in the process and starts false.
     */
    public static boolean DEBUG_MODE_ON = false;

    /**
     * Names for extras. Each value differs from the others in this group, so one extra never
     * overwrites another when several are attached together.
     */
    public static final String SETTINGS_EXTRA = "SettingExtra";
    public static final String ARM_DISARM_EXTRA = "ArmDisarmExtra";
    public static final String RETURN_HOME_EXTRA = "ReturnHomeExtra";
    public static final String APP_GUARD_EXTRA = "AppGuardExtra";
    public static final String APP_SETUP_PIN_EXTRA = "AppSetupPinExtra";

    /**
     * Action strings are prefixed with the client's package name, which keeps them apart from
     * other apps' actions. A sender and an intent filter must use the identical string to match.
     */
    public static final String SETTINGS_COMPLETED_INTENT = "com.ralvinia.smartcircle.client.settings.completed";
    public static final String CONFIG_UPDATED_INTENT = "com.ralvinia.smartcircle.client.config.updated";

    /**
     * These values start with a capital letter, unlike most keys below. String keys are
     * case-sensitive, so the exact casing has to be kept.
     */
    public static final String EVAL_MODE_CHECKED = "EvalModeChecked";
    public static final String INSTALL_DATE = "InstallDate";
    public static final String LAST_EVENT_TIME = "LastEventTime";
    public static final String LAST_EVENT_OCCURRED = "LastEventOccurred";

    /**
     * Per-event keys. The geofence pair adds a second key for an identifier next to the alarm key.
     */
    public static final String EVENT_HEADPHPONES_REMOVAL_SETTING = "eventHeadphonesRemoval";
    public static final String EVENT_POWER_REMOVAL_SETTING = "eventPowerRemoval";
    public static final String EVENT_SIM_REMOVAL_SETTING = "eventSimRemoval";
    public static final String EVENT_WI_FI_LOST_SETTING = "eventLostWiFi";
    public static final String EVENT_GEOFENCE = "geoFenceAlarm";
    public static final String EVENT_GEOFENCE_UUID = "geoFenceUUID";

    /**
     * Values here don't always share their constant's prefix: SIREN_WARNING_POWER holds
     * "eventWarningPower". Search by value when tracing where a key is used. The three
     * eventWarningPower keys differ only by a trailing N or X.
     */
    public static final String SMART_POWER_REMOVAL_SETTING = "smartPowerRemoval";
    public static final String SMART_CIRCLE_MODE_SETTING = "smartCircleMode";
    public static final String SMART_CIRCLE_EXIT = "smartCircleExit";
    public static final String SMART_HEADPHONES_REMOVAL = "smartHeadphonesRemoval";
    public static final String SMART_SIM_REMOVAL = "smartSimRemoval";
    public static final String SMART_CIRCLE_TERMS = "smartCircleTerms";
    public static final String SIREN_TIMEOUT_SETTING = "sirenTimeout";
    public static final String SIREN_UNLOCK_ANYWHERE_SETTING = "sirenUnlcokAnywhere";
    public static final String SIREN_DELAY_SETTING = "sirenDelayPowerSec";
    public static final String SIREN_VIBRATION_SETTING = "sirenVibration";
    public static final String SIREN_UNLOCK_CORNERS_SETTING = "sirenUnlockCorners";
    public static final String SIREN_SOUND_ENABLED_SETTING = "sirenSoundEnabled";
    public static final String SIREN_SOUND_TONE_SETTING = "sirenSoundTone";
    public static final String SIREN_WARNING_POWER = "eventWarningPower";
    public static final String SIREN_WARNING_TIMEOUT_INVISIBLE_SETTING = "eventWarningPowerN";
    public static final String SIREN_WARNING_TIMEOUT_FINAL_SETTING = "eventWarningPowerX";
    public static final String ALARM_DELAY = "alarmDelay";

    public static final String ADMIN_MODE_INSTALL_SETTING = "adminModeInstall";
    public static final String SKIP_ADMIN_MODE_INSTALL = "skipAdminModeInstall";
    public static final String DISPLAY_DS_INSTALL_SETTING = "displayDSInstall";
    public static final String SENSOR_IDLE_TIMEOUT_SETTING = "sensorIdleTimeout";
    public static final String SENSOR_SOFT_ADJUSTMENT_SETTING = "softSensorDetection";

    /**
     * Email and SMS keys come in parallel pairs for pin, send, geo and freq; only email has a
     * photos key.
     */
    public static final String EMAIL_PIN_SETTING = "emailPin";
    public static final String SMS_PIN_SETTING = "smsPin";
    public static final String EMAIL_SEND_SETTING = "emailSend";
    public static final String SMS_SEND_SETTING = "smsSend";
    public static final String EMAIL_PHOTOS_SETTING = "emailPhotos";
    public static final String EMAIL_GEO_SETTING = "emailGeo";
    public static final String SMS_GEO_SETTING = "smsGeo";

    public static final String EMAIL_FREQ_SETTING = "emailFreq";
    public static final String SMS_FREQ_SETTING = "smsFreq";

    public static final String NUMBER_LOCAL_PHOTOS_TAKEN = "numberLocalPhotosTaken";
    public static final String COUNT_TO_STANDALONE = "countToStandAlone";
    public static final String DISPLAY_WIDTH = "displayWidth";
    public static final String DISPLAY_HEIGHT = "displayHeight";
    /**
     * Unlike its neighbours this is a plain int value, not a key, and the code gives it no unit.
     */
    public static final int MANAGED_MODE_TIMEOUT = 3;

    public static final String UPDATING_MODE_SETTING = "updatingMode";
    public static final String CONFIG_MANAGER_SETTING = "configManager";
    public static final String CONFIG_MANAGER_NOMAN_SETTING = "configManagerNoman";

    public static final String APP_GUARD_MODE_SETTING = "appGuardMode";
    public static final String APP_GUARD_SCAN_INTERVAL_SETTING = "appGuardScanInterval";
    public static final String APP_GUARD_LOCKED_APP_SETTING = "appGuardlockedApplications";
    public static final String ARMED_MODE_SETTING = "armedMode";
    public static final String ALARM_MODE_SETTING = "alarmMode";
    public static final String MEDIA_ON = "mediaOn";
    public static final String MEDIA_SOUND_ON = "mediaSoundOn";
    public static final String DISABLE_DISPLAY_TIMEOUT = "disableDisplayTimeout";

    /**
     * One key per locked category, so each category has its own independent entry.
     */
    public static final String APP_GUARD_LOCKED_UNINSTALL_SETTING = "appGuardUninstall";
    public static final String APP_GUARD_LOCKED_G_PLAY_SETTING = "appGuardLockedGooglePlay";
    public static final String APP_GUARD_LOCKED_SECURITY_SETTING = "appGuardLockedSecurity";
    public static final String APP_GUARD_LOCKED_SETTINGS_SETTING = "appGuardLockedSettings";
    public static final String APP_GUARD_LOCKED_DEV_SETTING = "appGuardLockedDevelopment";
    public static final String APP_GUARD_LOCKED_WIRE_AND_NET_SETTING = "appGuardLockedWirelessAndNetworks";

    /**
     * LOCATION_ID, POSITION_ID and FIXTURE_ID further down are distinct keys from
     * LOCATION_SETTING, POSITION_SETTING and FIXTURE_SETTING, so a name and its ID never share an
     * entry.
     */
    public static final String CONFIG_CLIENT_SETTING = "configClient";
    public static final String LICENSE_URL_SETTING = "licenseUrl";
    public static final String LICENSE_SETTING = "license";
    public static final String LOCATION_KEY_SETTING = "locationKey";
    public static final String FIXTURE_SETTING = "fixture";
    public static final String LOCATION_SETTING = "location";
    public static final String POSITION_SETTING = "position";
    public static final String PIN_SETTING = "pin";

    public static final String CAPTURE_PHOTO_SETTING = "capturePhoto";
    public static final String CAPTURE_GEO_SETTING = "captureGeo";
    /**
     * The default latitude and longitude keys are separate from the capture flag, so each has its
     * own entry.
     */
    public static final String CAPTURE_GEO_DEF_LATITUDE_SETTING = "captureGeoDefLatitude";
    public static final String CAPTURE_GEO_DEF_LONGITUDE_SETTING = "captureGeoDefLongitude";
    public static final String AUTO_ARM_MODE_SETTING = "autoArmMode";
    public static final String AUTO_ARM_DELAY_SETTING = "autoArmDelay";
    public static final String LOCATION_ID = "locationId";
    public static final String POSITION_ID = "positionId";
    public static final String FIXTURE_ID = "fixtureId";
    /**
     * Five numbered recipient slots. The slot number is part of the value, as in "smsNumber3", so
     * a sixth slot needs its own constant.
     */
    public static final String SMS_NUMBER_1_SETTING = "smsNumber1";
    public static final String SMS_NUMBER_2_SETTING = "smsNumber2";
    public static final String SMS_NUMBER_3_SETTING = "smsNumber3";
    public static final String SMS_NUMBER_4_SETTING = "smsNumber4";
    public static final String SMS_NUMBER_5_SETTING = "smsNumber5";
    /**
     * Same five-slot pattern, but these values use the "emailAddress" prefix rather than the
     * "email" prefix of the other email keys.
     */
    public static final String EMAIL_1_SETTING = "emailAddress1";
    public static final String EMAIL_2_SETTING = "emailAddress2";
    public static final String EMAIL_3_SETTING = "emailAddress3";
    public static final String EMAIL_4_SETTING = "emailAddress4";
    public static final String EMAIL_5_SETTING = "emailAddress5";
    public static final String CAPTURED_GEO_ADDRESS = "capturedGeoAddress";
    public static final String DISPLAY_DS_BUTTON_STATE = "displayDSButtonState";
    public static final String DISPLAY_DS_FOREGROUND_STATE = "displayDSForegroundState";

    /**
     * APP_SETUP_PIN ("AppSetupPin") and APP_SETUP_PIN_EXTRA ("AppSetupPinExtra") are different
     * strings, so the key and the extra never collide.
     */
    public static final String APP_SETUP_READY = "AppSetupReady";
    public static final String APP_SETUP_OPERMODE = "AppSetupMode";
    public static final String APP_SETUP_PIN = "AppSetupPin";

    /**
     * One key per data category, plus one for the service itself.
     */
    public static final String    WIPER_CONTACTS = "wiperContacts";
    public static final String    WIPER_SMS_MMS = "wiperSmsMms";
    public static final String    WIPER_CALL_LOG = "wiperCallLog";
    public static final String    WIPER_CALENDAR = "wiperCalendar";
    public static final String    WIPER_IMAGES = "wiperImages";
    public static final String    WIPER_VIDEO = "wiperVideo";
    public static final String    WIPER_AUDIO = "wiperAudio";
    public static final String    WIPER_SERVICE = "wiperService";

    public static final String INSTALLED_APPS = "appsJson";

    /**
     * These use the same package-name prefix as the action strings above. Each suffix is unique,
     * so no two actions match the same filter.
     */
    public static final String DISPLAY_DS_BUTTON_INTENT = "com.ralvinia.smartcircle.client.button";
    public static final String DISPLAY_DS_DSVISIBLE_INTENT = "com.ralvinia.smartcircle.client.dsvisible";
    public static final String DISPLAY_DS_UDP_INTENT = "com.ralvinia.smartcircle.client.udp";
    public static final String SMART_POWER_INTENT = "com.ralvinia.smartcircle.client.smartpower";

    /**
     * Current config kept as three separate keys: the JSON body, its type and its version.
     */
    public static final String CONFIG_CURRENT_JSON = "configCurrentJSON";
    public static final String CONFIG_CURRENT_TYPEOFCONFIG = "configCurrentTypeOfConfig";
    public static final String CONFIG_CURRENT_VERSION = "configCurrentVersion";
    public static final String AUTO_UPDATE = "autoUpdate";

    public static final String SAVED_MAC_SETTINGS = "savedMAC";

    public static final String MULTICAST_MODE_SETTINGS = "multicastMode";
    public static final String LOG_IS_ENABLED = "LogIsEnabled";

    /**
     * Log event names carry no prefix. Several differ from a setting key only in the case of the
     * first letter, e.g. "SmartPowerRemoval" here against "smartPowerRemoval" above. Because keys
     * are case-sensitive, they stay distinct entries.
     */
    public static final String LOG_EVENT_HEADPHPONES_REMOVAL = "HeadPhonesRemoval";
    public static final String LOG_EVENT_POWER_REMOVAL = "PowerRemoval";
    public static final String LOG_EVENT_SIM_REMOVAL = "SimRemoval";
    public static final String LOG_EVENT_WI_FI_LOST = "WiFiLost";

    public static final String LOG_EVENT_LOST_SERVER = "LostServer";
    public static final String LOG_EVENT_PIN_SUCCESS = "PinEnterSuccess";
    public static final String LOG_EVENT_GEO_CORDINATES_CHANGED = "GeoCordinatesChanged";
    public static final String LOG_EVENT_MANAGER_LOCK = "ManagerLock";
    public static final String LOG_EVENT_MANAGER_UNLOCK = "ManagerUnlock";
    public static final String LOG_LONG_POWER = "LongPower";

    public static final String LOG_EVENT_DEVICE_RESTART = "DeviceRestart";
    public static final String LOG_EVENT_DEVICE_SHUTDOWN = "DeviceShutdown";
    public static final String LOG_EVENT_SMART_POWER_REMOVAL = "SmartPowerRemoval";

    /**
     * 60 * 60000 is evaluated in int and then widened to long, giving 3,600,000. This is safe
     * because the product stays below 2^31. Larger factors would need an L suffix to avoid
     * overflowing before the widening.
     */
    public static final long LOG_SIZE_CHECK_TIME = 60 * 60000;

    // states
    public static final byte APP_STATE_IDLE = 0x01;
    /**
     * APP_STATE_IDLE (0x01) through APP_STATE_BACKGROUND (0x40) each use one bit, so states can be
     * OR-ed and tested with a mask. For example, ARMED | ALARMED = 0x10 | 0x08 = 0x18, and (state
     * & APP_STATE_ARMED) != 0 tests the first of them. In Java, byte | byte yields int, so storing
     * the result back in a byte needs a cast. 0x80 is the one bit left unassigned, and it would
     * not fit a byte constant without a cast, since 128 exceeds 127.
     */
    public static final byte APP_STATE_LIFTED = 0x02;
    public static final byte APP_STATE_INTERACTED = 0x04;
    public static final byte APP_STATE_ALARMED = 0x08;
    public static final byte APP_STATE_ARMED = 0x10;
    public static final byte APP_STATE_SOUND = 0x20;
    public static final byte APP_STATE_BACKGROUND = 0x40;

    /**
     * Both values are int products widened to long: 600,000 and 300,000. The debug value is half
     * the normal one.
     */
    public static final long HEARTBEAT_INTERVAL = 10*60000;
    public static final long HEARTBEAT_INTERVAL_DEBUG = 5*60000;

}
