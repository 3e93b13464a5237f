/*
 * Shows the app's settings screen, built from the settings preference resource, and turns most
 * user edits into writes through SettingsFacade. onCreate looks up the preferences by key and sets
 * up their editors: PIN masking and length, phone and email keyboards, and a read-only license
 * field. onResume attaches the change listeners and registers for shared-preference changes.
 * onPause drops that registration and broadcasts a settings-completed intent to
 * ConfigAndSettingsReceiver. Most listeners store the new value under the preference's own key,
 * then call ConfigService.resetServiceData; a listener that returns false rejects the edit, so the
 * preference keeps its old value.
 */
package com.ralvinia.smartcircle.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.constants.SensorConstants;
import com.ralvinia.smartcircle.client.idlearmed.receivers.ConfigAndSettingsReceiver;
import com.ralvinia.smartcircle.client.idlearmed.services.ConfigService;
import com.ralvinia.smartcircle.client.idlearmed.services.SensorsService;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.RalviNiaSmartCircleClientApplication;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.settings.SettingsValidator;

/**
 * Serves both as the preference screen and as a SharedPreferences listener. The DefaultLocale
 * suppression covers the String.format calls here that pass no Locale.
 */
@SuppressLint("DefaultLocale")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{	
	/**
	 * Set to this in onCreate, after the preferences are inflated. The listeners use it for
	 * SettingsFacade writes and toasts, and they are attached only in onResume, so it is set
	 * before any of them can run.
	 */
	private Context mContext;
	
	/**
	 * Each checkbox field is bound in onCreate to the preference whose key matches the setting it
	 * writes, for example armedMode or eventSimRemoval.
	 */
	private CheckBoxPreference mCheckBoxPreferenceArmMode;	
	private CheckBoxPreference mCheckBoxPreferenceAutoArm;	
	private CheckBoxPreference mCheckBoxPreferenceAppGuard;
	private CheckBoxPreference mCheckBoxPreferenceAlarmSound;
	private CheckBoxPreference mCheckBoxPreferenceSmartPower;
	private CheckBoxPreference mCheckBoxPreferencePowerRemoval;
	private CheckBoxPreference mCheckBoxPreferenceSIMRemoval;
	private CheckBoxPreference mCheckBoxPreferenceHeadphonesRemoval;
	private CheckBoxPreference mCheckBoxPreferenceWiFiRemoval;
	private CheckBoxPreference mCheckBoxPreferenceTakePicture;
	private CheckBoxPreference mCheckBoxPreferenceQuickMedia;
	private CheckBoxPreference mCheckBoxPreferenceQuickMediaAudio;
	
	private EditTextPreference mEditTextPreferenceLocation;
	private EditTextPreference mEditTextPreferenceFixture;
	private EditTextPreference mEditTextPreferencePosition;
	/**
	 * Has two listeners: a click listener that shows a warning and a change listener that
	 * validates and stores the PIN.
	 */
	private EditTextPreference mEditTextPreferencePin;
	
	/**
	 * Bound to the keys eventWarningPowerN and eventWarningPowerX; each typed value is parsed to
	 * an int before it is stored.
	 */
	private EditTextPreference mEditTextPreferenceSmartPowerInvisible;
	private EditTextPreference mEditTextPreferenceSmartPowerDuration;
	private ListPreference mListPreferenceAlarmPowerDelay;
	private ListPreference mListPreferenceAlarmSoundDuration;
	private EditTextPreference mEditTextPreferenceAutoArm;
	/**
	 * Made read-only in onCreate: its editor is disabled and opens no keyboard.
	 */
	private EditTextPreference mEditTextPreferenceLicense;
	private EditTextPreference mEditTextPreferenceLicenseUrl;
	
	/**
	 * All five SMS fields share mEditTextSmsListener, which stores each value under
	 * preference.getKey(), that is smsNumber1 to smsNumber5.
	 */
	private EditTextPreference mEditTextPreferenceSms1;
	private EditTextPreference mEditTextPreferenceSms2;
	private EditTextPreference mEditTextPreferenceSms3;
	private EditTextPreference mEditTextPreferenceSms4;
	private EditTextPreference mEditTextPreferenceSms5;
	
	/**
	 * The email fields work like the SMS fields: one shared listener, with keys emailAddress1 to
	 * emailAddress5.
	 */
	private EditTextPreference mEditTextPreferenceEmail1;
	private EditTextPreference mEditTextPreferenceEmail2;
	private EditTextPreference mEditTextPreferenceEmail3;
	private EditTextPreference mEditTextPreferenceEmail4;
	private EditTextPreference mEditTextPreferenceEmail5;
	
	/**
	 * A second reference to the mediaOn checkbox. onResume uses it to give that checkbox
	 * mMediaScreenOnListener.
	 */
	private CheckBoxPreference mCheckBoxPreferenceMediaOn;
	
	/**
	 * Their listeners write nothing through SettingsFacade. When a listener returns true, the
	 * preference framework persists the new value itself.
	 */
	private CheckBoxPreference mCheckBoxPreferenceSensorSoftAdjustment;
	private EditTextPreference mEditTextPreferenceSensorIdleTimeout;
	
	/**
	 * For a CheckBoxPreference the new value arrives as a Boolean. Unlike most checkbox listeners
	 * here, this one does not call ConfigService.resetServiceData.
	 */
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceArmModeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Returning false rejects the checkbox change before anything is written.
			if(!validateArmMode((Boolean)newValue)) {
				return false;
			}
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "armedMode", true);
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "armedMode", false);
			}
			return true;
		}
	};
	
	/**
	 * Only turning arming on is checked; turning it off always passes. Turning it on passes when
	 * at least one of the four stored events is on: headphones, power, SIM or Wi-Fi removal.
	 * Example: if only eventWarningPower is on, all four reads are false, so the toast shows and
	 * false is returned. The smart power, photo and media settings do not count.
	 */
	public boolean validateArmMode(boolean stateOfTheNewArmMode)
	{
		boolean result = true;
		
		if(stateOfTheNewArmMode) {
			if(!SettingsFacade.getBooleanSetting(getApplicationContext(), "eventHeadphonesRemoval") && 
					!SettingsFacade.getBooleanSetting(getApplicationContext(), "eventPowerRemoval") &&
					!SettingsFacade.getBooleanSetting(getApplicationContext(), "eventSimRemoval") && 
					!SettingsFacade.getBooleanSetting(getApplicationContext(), "eventLostWiFi"))
			{
				UIFacade.toastMessage("At least one alarming event has to be selected befor to enable armed mode", this);
				result = false;
			}
		}
		 
		return result;
	}
	
	/**
	 * Rejects the edit when validateIPAddress fails; it stores nothing itself.
	 */
	Preference.OnPreferenceChangeListener mEditTextPreferenceIPAddressListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			return validateIPAddress(newValue.toString());
		}
	};
	
	/**
	 * Shows at most one toast per call, because each failure breaks out of the loop. Any
	 * unexpected exception is logged and returns false without a toast.
	 */
	public boolean validateIPAddress(String ipAddress)
	{
		boolean result = true;
		
		try
		{
			// The dot is escaped because split takes a regex, and an unescaped "." matches every
			// character.
			String[] parts = ipAddress.split("\\.");
			if(parts.length == 4)
			{
				for(String part:parts)
				{
					int number;
					
					try
					{
						number = Integer.parseInt(part);
					} 
					catch(Exception ex)
					{
						result = false;
						UIFacade.toastMessage("Invalid IP address.", this);
						break;
					}
					
					if(number < 0 || number > 255) {
						result = false;
						UIFacade.toastMessage("Invalid IP address.", this);
						break;
					}
				}
			} else {
				result = false;
				UIFacade.toastMessage("Invalid IP address.", this);
			}
		} 
		catch(Exception ex)
		{
			result = false;
			RuntimeLog.append(ex, this);
		}
		
		return result;
	}
	
	/**
	 * Both branches check validateArmMode first, so turning auto-arm on needs the same event rule
	 * as turning on arming.
	 */
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceAutoArmListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Same arm-mode rule as the arm checkbox, checked before anything is written.
			if(!validateArmMode((Boolean)newValue)) {
				return false;
			}
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "autoArmMode", true);
				// Turning auto-arm on writes a delay of 120 and turning it off writes 0. setText
				// on the visible field also persists that text, so the field and the stored
				// setting match at once. Example: ticking the box makes the auto-arm field show
				// "120".
				SettingsFacade.updateIntSettingAsString(mContext, "autoArmDelay", 120);
				mEditTextPreferenceAutoArm.setText("120");
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "autoArmMode", false);
				SettingsFacade.updateIntSettingAsString(mContext, "autoArmDelay", 0);
				mEditTextPreferenceAutoArm.setText("0");
				ConfigService.resetServiceData();	
			}	
			return true;
		}
	};	
	
	/**
	 * Like the other plain checkbox listeners below, it stores the Boolean under the preference's
	 * own key and then resets the config service data. It always returns true, so the change is
	 * never rejected.
	 */
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceAppGuardListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "appGuardMode", true);	
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "appGuardMode", false);	
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceAlarmSoundListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "sirenSoundEnabled", true);	
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "sirenSoundEnabled", false);	
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	/**
	 * A ListPreference passes the chosen entry value as a String, which is parsed to an int for
	 * alarmDelay. No exception is caught here.
	 */
	Preference.OnPreferenceChangeListener mListPreferenceAlarmPowerDelayListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			SettingsFacade.updateIntSettingAsString(mContext, "alarmDelay", Integer.parseInt(newValue.toString()));			
			ConfigService.resetServiceData();	
			return true;
		}
	};	
	
	/**
	 * Same as the power-delay list, but it writes sirenTimeout.
	 */
	Preference.OnPreferenceChangeListener mListPreferenceAlarmSoundDurationListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			SettingsFacade.updateIntSettingAsString(mContext, "sirenTimeout", Integer.parseInt(newValue.toString()));			
			ConfigService.resetServiceData();	
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceSmartPowerListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "eventWarningPower", true);	
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "eventWarningPower", false);	
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	
	/**
	 * A value that cannot be parsed, such as "" or "abc", throws before the write. The catch
	 * returns false, so nothing is stored and resetServiceData is skipped.
	 */
	Preference.OnPreferenceChangeListener mEditTextPreferenceSmartPowerInvisibleListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			try {
				SettingsFacade.updateIntSettingAsString(mContext, "eventWarningPowerN", Integer.parseInt(newValue.toString()));
				ConfigService.resetServiceData();
			}
			catch(Exception ex) {
				result = false;
			}
			return result;
		}
	};
	
	/**
	 * Same pattern as the field above, for the key eventWarningPowerX.
	 */
	Preference.OnPreferenceChangeListener mEditTextPreferenceSmartPowerDurationListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			try {
				SettingsFacade.updateIntSettingAsString(mContext, "eventWarningPowerX", Integer.parseInt(newValue.toString()));
				ConfigService.resetServiceData();
			}
			catch(Exception ex) {
				result = false;
			}
			return result;
		}
	};	
	
	/**
	 * The power, SIM, headphones and Wi-Fi removal settings written by this listener and the next
	 * three are the values validateArmMode reads when arming is turned on.
	 */
	Preference.OnPreferenceChangeListener mCheckBoxPreferencePowerRemovalListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "eventPowerRemoval", true);	
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "eventPowerRemoval", false);	
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceSIMRemovalListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "eventSimRemoval", true);	
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "eventSimRemoval", false);	
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceHeadphonesRemovalListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "eventHeadphonesRemoval", true);	
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "eventHeadphonesRemoval", false);	
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceWiFiRemovalListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "eventLostWiFi", true);	
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "eventLostWiFi", false);	
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	/**
	 * Writes capturePhoto and resets the service data.
	 */
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceTakePictureListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "capturePhoto", true);
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "capturePhoto", false);
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};
	
	/**
	 * Stores mediaOn. After onResume it is reached only through mMediaScreenOnListener, which
	 * relies on it to return true.
	 */
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceQuickMediaListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "mediaOn", true);
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "mediaOn", false);
				ConfigService.resetServiceData();	
			}
			return true;
		}
	};
	
	/**
	 * The mediaSoundOn checkbox is enabled or disabled by mMediaScreenOnListener, according to
	 * mediaOn.
	 */
	Preference.OnPreferenceChangeListener mCheckBoxPreferenceQuickMediaAudioListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if((Boolean)newValue == true) {
				SettingsFacade.updateBooleanSetting(mContext, "mediaSoundOn", true);
				ConfigService.resetServiceData();				
			} else {
				SettingsFacade.updateBooleanSetting(mContext, "mediaSoundOn", false);
				ConfigService.resetServiceData();	
			}			
			return true;
		}
	};	
	
	/**
	 * Shows a warning with a single OK button that dismisses it. Returning true marks the click as
	 * handled. The PIN value itself is handled by mEditTextPreferencePinChangeListener.
	 */
	Preference.OnPreferenceClickListener mEditTextPreferencePinClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference prefence) 
		{
			final AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(mContext).create();
			alertDialog.setMessage("IMPORTANT! PIN code will be edited. Remember your new PIN");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { alertDialog.dismiss(); } });
			alertDialog.show();
			
			return true;
		}

	};
	
	/**
	 * No range is checked here. An accepted value is parsed, stored as autoArmDelay, and the
	 * service data is reset.
	 */
	Preference.OnPreferenceChangeListener mEditTextPreferenceAutArmDealeyListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// A non-integer entry, including an empty one, is rejected and the stored delay is kept.
			if(!SettingsValidator.isNumeric(newValue.toString())) {
				return false;
			}
			SettingsFacade.updateIntSettingAsString(mContext, "autoArmDelay", Integer.parseInt(newValue.toString()));			
			ConfigService.resetServiceData();	
			return true;
		}
	};
	
	/**
	 * The PIN is stored as text, so leading zeros survive: "0042" is stored as "0042". The
	 * editor's length filter caps input at four characters, so the case validatePin rejects is a
	 * shorter entry, for example "123".
	 */
	Preference.OnPreferenceChangeListener mEditTextPreferencePinChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = validatePin(newValue.toString());
			if(result) {
				SettingsFacade.updateStringSetting(mContext, "pin", newValue.toString());
			}
			return result;
		}
	};
	
	/**
	 * When the length is right, the accepted PIN is echoed in a toast.
	 */
	private boolean validatePin(String pin)
	{
		boolean result = true;
		
		try 
		{
			// PIN is kept as text; only its length is checked here
			if(pin.length() != 4) {
				UIFacade.toastMessage("Invalid PIN. Length of PIN value has to be exactly 4 digits.", this);
				result = false;
			} else {
				UIFacade.toastMessage(String.format("The new PIN is: '%s'", pin), this);
			}
		}
		catch(Exception ex) {
			result = false;
			RuntimeLog.append(ex, this);
		}
		
		return result;
	}
	
	/**
	 * The summary shows the number only when it was accepted and is not empty; otherwise it falls
	 * back to the no-number string. Example: clearing the field stores "" and the row shows the
	 * placeholder again. invalidateViews redraws the list so the new summary appears at once.
	 */
	Preference.OnPreferenceChangeListener mEditTextSmsListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			String number = newValue.toString();
			boolean result = validatePhone(number);
			if(result) {
				SettingsFacade.updateStringSetting(mContext, preference.getKey(), number);
			}
			String summary = SettingsActivity.this.getResources().getString(R.string.preference_no_number);
			if(result && !number.isEmpty()) {
				summary = number;
			}				
			preference.setSummary(summary);
			SettingsActivity.this.getListView().invalidateViews();
			return result;
		}
	};
	
	private boolean validatePhone(String number)
	{
		boolean result = true;
		
		return result;
	}
	
	/**
	 * Like the SMS listener, but the summary falls back to the no-email string whenever the new
	 * value is rejected or empty. A rejected address is not stored, because the listener returns
	 * false.
	 */
	Preference.OnPreferenceChangeListener mEditTextEmailListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			String email = newValue.toString();
			boolean result = validateEmail(email);
			if(result) {
				SettingsFacade.updateStringSetting(mContext, preference.getKey(), email);
			}
			String summary = SettingsActivity.this.getResources().getString(R.string.preference_no_email);
			if(result && !email.isEmpty()) {
				summary = email;
			}				
			preference.setSummary(summary);
			SettingsActivity.this.getListView().invalidateViews();
			return result;
		}
	};
	
	/**
	 * Passes any text that SettingsValidator.isEmail accepts.
	 */
	private boolean validateEmail(String email)
	{
		boolean result = false;
		result = SettingsValidator.isEmail(email);
		// An empty value clears the address, as an empty SMS number does.
		result = result || (email.length() == 0);
		
		return result;
	}
	
	/**
	 * The new Boolean first updates whether the mediaSoundOn row can be used. The delegate then
	 * stores mediaOn and decides whether the change is accepted.
	 */
	Preference.OnPreferenceChangeListener mMediaScreenOnListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			boolean mediaOn = (Boolean)newValue;
			// Media sound matters only while the media screen is on, so it follows the new value.
			findPreference("mediaSoundOn").setEnabled(mediaOn);
			// This listener replaces mCheckBoxPreferenceQuickMediaListener (same key), which stores
			// the value and resets the service data.
			return mCheckBoxPreferenceQuickMediaListener.onPreferenceChange(preference, newValue);
		}
	};
	
	/**
	 * Stops SensorsService and then starts it again on every toggle. The new checkbox value is
	 * persisted by the preference after this returns true.
	 */
	Preference.OnPreferenceChangeListener mSoftSensorsListener = new Preference.OnPreferenceChangeListener()
	{		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{			
			SensorsService.stop(mContext);
			SensorsService.start(mContext);			
			return true;		
		}
	};
	
	
	/**
	 * Stores nothing itself. Returning true lets the preference persist the typed text. It does
	 * not restart SensorsService.
	 */
	@SuppressLint("DefaultLocale")
	Preference.OnPreferenceChangeListener mSensorsTimeoutListener = new Preference.OnPreferenceChangeListener()
	{		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			// Non-numeric text, including an empty entry, is rejected silently.
			if(!SettingsValidator.isNumeric(newValue.toString())) {
				return false;
			}
			int val = Integer.parseInt(newValue.toString());			
			// The setting is in seconds (SensorsService multiplies it by 1000), so the range is the
			// sensor's millisecond range over 1000. Out-of-range values show the toast and are rejected.
			int min = SensorConstants.MIN_IDLE_TIMEOUT / 1000, max = SensorConstants.MAX_IDLE_TIMEOUT / 1000;
			if(val < min || val > max) {
				final String err_msg = String.format("Invalid idle timeout (Minimum: %d, Maximum: %d).", min, max);
				
				UIFacade.toastMessage(err_msg, mContext);
				return false;
			}
			return true;				
		}
	};
	
	/**
	 * Registered in onResume and unregistered in onPause, so it runs only while this screen is in
	 * front. Only the armedMode key is handled and all other keys are ignored; exceptions are
	 * logged.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		try
		{
			if (key.equals("armedMode")) {				
				StateMachine.takeDecisionOnArmingEnabled(this); 				 
			}
		}
		catch(Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}
	
	/**
	 * addPreferencesFromResource has to run before the findPreference lookups, or they find
	 * nothing. All setup sits in one try, so an exception stops the rest of the setup and is only
	 * logged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		try 
		{
			super.onCreate(savedInstanceState);	
			
			
			addPreferencesFromResource(R.xml.settings);
			mContext = this;		
			
			mCheckBoxPreferenceArmMode = (CheckBoxPreference)getPreferenceScreen().findPreference("armedMode");
			mCheckBoxPreferenceAutoArm = (CheckBoxPreference)getPreferenceScreen().findPreference("autoArmMode");		
			mCheckBoxPreferenceAppGuard = (CheckBoxPreference)getPreferenceScreen().findPreference("appGuardMode");		
			mCheckBoxPreferenceAlarmSound = (CheckBoxPreference)getPreferenceScreen().findPreference("sirenSoundEnabled");
			mCheckBoxPreferenceSmartPower = (CheckBoxPreference)getPreferenceScreen().findPreference("eventWarningPower");
			mCheckBoxPreferencePowerRemoval = (CheckBoxPreference)getPreferenceScreen().findPreference("eventPowerRemoval");
			mCheckBoxPreferenceSIMRemoval = (CheckBoxPreference)getPreferenceScreen().findPreference("eventSimRemoval");
			mCheckBoxPreferenceHeadphonesRemoval = (CheckBoxPreference)getPreferenceScreen().findPreference("eventHeadphonesRemoval");
			mCheckBoxPreferenceWiFiRemoval = (CheckBoxPreference)getPreferenceScreen().findPreference("eventLostWiFi");
			mCheckBoxPreferenceTakePicture = (CheckBoxPreference)getPreferenceScreen().findPreference("capturePhoto");
			mCheckBoxPreferenceQuickMedia = (CheckBoxPreference)getPreferenceScreen().findPreference("mediaOn");
			mCheckBoxPreferenceQuickMediaAudio = (CheckBoxPreference)getPreferenceScreen().findPreference("mediaSoundOn");
			mListPreferenceAlarmPowerDelay = (ListPreference)getPreferenceScreen().findPreference("alarmDelay");
			mListPreferenceAlarmSoundDuration = (ListPreference)getPreferenceScreen().findPreference("sirenTimeout");	
			
			mEditTextPreferenceLocation = (EditTextPreference)getPreferenceScreen().findPreference("locationKey");	
			mEditTextPreferenceFixture = (EditTextPreference)getPreferenceScreen().findPreference("fixture");
			mEditTextPreferencePosition = (EditTextPreference)getPreferenceScreen().findPreference("position");
			mEditTextPreferenceAutoArm = (EditTextPreference)getPreferenceScreen().findPreference("autoArmDelay");
			mEditTextPreferenceSmartPowerInvisible = (EditTextPreference)getPreferenceScreen().findPreference("eventWarningPowerN");
			mEditTextPreferenceSmartPowerDuration = (EditTextPreference)getPreferenceScreen().findPreference("eventWarningPowerX");		
			
			mEditTextPreferencePin = (EditTextPreference)getPreferenceScreen().findPreference("pin");		
			// The length filter stops typing after four characters. The number input type,
			// password masking and select-all on focus make re-entering the PIN a matter of typing
			// over it.
			InputFilter[] filterArrayPin = new InputFilter[1];
			filterArrayPin[0] = new InputFilter.LengthFilter(4);
			mEditTextPreferencePin.getEditText().setFilters(filterArrayPin);		
			mEditTextPreferencePin.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);	
			mEditTextPreferencePin.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
			mEditTextPreferencePin.getEditText().setSelectAllOnFocus(true);
			
			mEditTextPreferenceLicense = (EditTextPreference)getPreferenceScreen().findPreference("license");
			// Disabling the editor and setting TYPE_NULL stop the license text from being edited
			// or bringing up a keyboard. The negative button label is cleared.
			mEditTextPreferenceLicense.getEditText().setEnabled(false);	
			mEditTextPreferenceLicense.getEditText().setInputType(InputType.TYPE_NULL);
			mEditTextPreferenceLicense.setNegativeButtonText("");
			
			mEditTextPreferenceLicenseUrl = (EditTextPreference)getPreferenceScreen().findPreference("licenseUrl");	
			
			// getText returns the persisted number. The summary is replaced only when a number is
			// stored; otherwise the summary from the resource stays.
			mEditTextPreferenceSms1 = (EditTextPreference)getPreferenceScreen().findPreference("smsNumber1");	
			mEditTextPreferenceSms1.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
			mEditTextPreferenceSms1.getEditText().setSelectAllOnFocus(true);
			String sms1 = mEditTextPreferenceSms1.getText();
			if(sms1 != null && !sms1.isEmpty()) {
				mEditTextPreferenceSms1.setSummary(sms1);
			}
			
			mEditTextPreferenceSms2 = (EditTextPreference)getPreferenceScreen().findPreference("smsNumber2");
			mEditTextPreferenceSms2.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
			mEditTextPreferenceSms2.getEditText().setSelectAllOnFocus(true);
			String sms2 = mEditTextPreferenceSms2.getText();
			if(sms2 != null && !sms2.isEmpty()) {
				mEditTextPreferenceSms2.setSummary(sms2);
			}
			
			mEditTextPreferenceSms3 = (EditTextPreference)getPreferenceScreen().findPreference("smsNumber3");
			mEditTextPreferenceSms3.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);;
			mEditTextPreferenceSms3.getEditText().setSelectAllOnFocus(true);
			String sms3 = mEditTextPreferenceSms3.getText();
			if(sms3 != null && !sms3.isEmpty()) {
				mEditTextPreferenceSms3.setSummary(sms3);
			}
			
			mEditTextPreferenceSms4 = (EditTextPreference)getPreferenceScreen().findPreference("smsNumber4");
			mEditTextPreferenceSms4.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);;
			mEditTextPreferenceSms4.getEditText().setSelectAllOnFocus(true);
			String sms4 = mEditTextPreferenceSms4.getText();
			if(sms4 != null && !sms4.isEmpty()) {
				mEditTextPreferenceSms4.setSummary(sms4);
			}
			
			mEditTextPreferenceSms5 = (EditTextPreference)getPreferenceScreen().findPreference("smsNumber5");	
			mEditTextPreferenceSms5.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
			mEditTextPreferenceSms5.getEditText().setSelectAllOnFocus(true);
			String sms5 = mEditTextPreferenceSms5.getText();
			if(sms5 != null && !sms5.isEmpty()) {
				mEditTextPreferenceSms5.setSummary(sms5);
			}			
			
			mEditTextPreferenceEmail1 = (EditTextPreference)getPreferenceScreen().findPreference("emailAddress1");
			// Combining the text class with the email variation gives a keyboard laid out for
			// addresses.
			mEditTextPreferenceEmail1.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEditTextPreferenceEmail1.getEditText().setSelectAllOnFocus(true);
			String email1 = mEditTextPreferenceEmail1.getText();
			if(email1 != null && !email1.isEmpty()) {
				mEditTextPreferenceEmail1.setSummary(email1);
			}
			
			mEditTextPreferenceEmail2 = (EditTextPreference)getPreferenceScreen().findPreference("emailAddress2");
			mEditTextPreferenceEmail2.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEditTextPreferenceEmail2.getEditText().setSelectAllOnFocus(true);
			String email2 = mEditTextPreferenceEmail2.getText();
			if(email2 != null && !email2.isEmpty()) {
				mEditTextPreferenceEmail2.setSummary(email2);
			}
			
			mEditTextPreferenceEmail3 = (EditTextPreference)getPreferenceScreen().findPreference("emailAddress3");
			mEditTextPreferenceEmail3.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEditTextPreferenceEmail3.getEditText().setSelectAllOnFocus(true);
			String email3 = mEditTextPreferenceEmail3.getText();
			if(email3 != null && !email3.isEmpty()) {
				mEditTextPreferenceEmail3.setSummary(email3);
			}
			
			mEditTextPreferenceEmail4 = (EditTextPreference)getPreferenceScreen().findPreference("emailAddress4");
			mEditTextPreferenceEmail4.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEditTextPreferenceEmail4.getEditText().setSelectAllOnFocus(true);
			String email4 = mEditTextPreferenceEmail4.getText();
			if(email4 != null && !email4.isEmpty()) {
				mEditTextPreferenceEmail4.setSummary(email4);
			}
			
			mEditTextPreferenceEmail5 = (EditTextPreference)getPreferenceScreen().findPreference("emailAddress5");
			mEditTextPreferenceEmail5.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEditTextPreferenceEmail5.getEditText().setSelectAllOnFocus(true);
			String email5 = mEditTextPreferenceEmail5.getText();
			if(email5 != null && !email5.isEmpty()) {
				mEditTextPreferenceEmail5.setSummary(email5);
			}			
			
			mCheckBoxPreferenceMediaOn = (CheckBoxPreference)getPreferenceScreen().findPreference("mediaOn");
			
			mCheckBoxPreferenceSensorSoftAdjustment = (CheckBoxPreference)getPreferenceScreen().findPreference("softSensorDetection");
			mEditTextPreferenceSensorIdleTimeout = (EditTextPreference)getPreferenceScreen().findPreference("sensorIdleTimeout");
			// Brings up a numeric keypad. mSensorsTimeoutListener still checks that the text is
			// numeric and within range.
			mEditTextPreferenceSensorIdleTimeout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			
			// These window flags let the settings screen appear over the lock screen and dismiss a
			// keyguard that has no security.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} 
		catch(Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}
	
	/**
	 * Sends an analytics screen view only when the application provides a tracker. It then marks
	 * the screen as in front and registers for shared-preference changes before attaching the
	 * listeners. Setting a listener again on each resume replaces the earlier one, so none is
	 * attached twice.
	 */
	@Override
	protected void onResume() 
	{
		try 
		{
			super.onResume();	
			
			Tracker t = RalviNiaSmartCircleClientApplication.getAppContext().getDefaultTracker();
			if(t != null) {
				t.setScreenName("SettingsActivity");
				t.send(new HitBuilders.ScreenViewBuilder().build());
			}
			
			RalviNiaSmartCircleClientApplication.isSettingActivityInFront = true;
			
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	
			mCheckBoxPreferenceArmMode.setOnPreferenceChangeListener(mCheckBoxPreferenceArmModeListener);
			mCheckBoxPreferenceAutoArm.setOnPreferenceChangeListener(mCheckBoxPreferenceAutoArmListener);
			mCheckBoxPreferenceAppGuard.setOnPreferenceChangeListener(mCheckBoxPreferenceAppGuardListener);
			mCheckBoxPreferenceAlarmSound.setOnPreferenceChangeListener(mCheckBoxPreferenceAlarmSoundListener);
			mCheckBoxPreferenceSmartPower.setOnPreferenceChangeListener(mCheckBoxPreferenceSmartPowerListener);
			mCheckBoxPreferencePowerRemoval.setOnPreferenceChangeListener(mCheckBoxPreferencePowerRemovalListener);
			mCheckBoxPreferenceSIMRemoval.setOnPreferenceChangeListener(mCheckBoxPreferenceSIMRemovalListener);
			mCheckBoxPreferenceHeadphonesRemoval.setOnPreferenceChangeListener(mCheckBoxPreferenceHeadphonesRemovalListener);
			mCheckBoxPreferenceWiFiRemoval.setOnPreferenceChangeListener(mCheckBoxPreferenceWiFiRemovalListener);
			mCheckBoxPreferenceTakePicture.setOnPreferenceChangeListener(mCheckBoxPreferenceTakePictureListener);
			mCheckBoxPreferenceQuickMedia.setOnPreferenceChangeListener(mCheckBoxPreferenceQuickMediaListener);
			mCheckBoxPreferenceQuickMediaAudio.setOnPreferenceChangeListener(mCheckBoxPreferenceQuickMediaAudioListener);
			mListPreferenceAlarmPowerDelay.setOnPreferenceChangeListener(mListPreferenceAlarmPowerDelayListener);
			mListPreferenceAlarmSoundDuration.setOnPreferenceChangeListener(mListPreferenceAlarmSoundDurationListener);
			mEditTextPreferencePin.setOnPreferenceClickListener(mEditTextPreferencePinClickListener);	
			mEditTextPreferencePin.setOnPreferenceChangeListener(mEditTextPreferencePinChangeListener);			
			mEditTextPreferenceAutoArm.setOnPreferenceChangeListener(mEditTextPreferenceAutArmDealeyListener);
			mEditTextPreferenceSmartPowerInvisible.setOnPreferenceChangeListener(mEditTextPreferenceSmartPowerInvisibleListener);
			mEditTextPreferenceSmartPowerDuration.setOnPreferenceChangeListener(mEditTextPreferenceSmartPowerDurationListener);
			
			mEditTextPreferenceSms1.setOnPreferenceChangeListener(mEditTextSmsListener);
			mEditTextPreferenceSms2.setOnPreferenceChangeListener(mEditTextSmsListener);
			mEditTextPreferenceSms3.setOnPreferenceChangeListener(mEditTextSmsListener);
			mEditTextPreferenceSms4.setOnPreferenceChangeListener(mEditTextSmsListener);
			mEditTextPreferenceSms5.setOnPreferenceChangeListener(mEditTextSmsListener);
			
			mEditTextPreferenceEmail1.setOnPreferenceChangeListener(mEditTextEmailListener);
			mEditTextPreferenceEmail2.setOnPreferenceChangeListener(mEditTextEmailListener);
			mEditTextPreferenceEmail3.setOnPreferenceChangeListener(mEditTextEmailListener);
			mEditTextPreferenceEmail4.setOnPreferenceChangeListener(mEditTextEmailListener);
			mEditTextPreferenceEmail5.setOnPreferenceChangeListener(mEditTextEmailListener);
			
			
			// Both mCheckBoxPreferenceMediaOn and mCheckBoxPreferenceQuickMedia are looked up by
			// the key "mediaOn", so this call replaces the listener set on that checkbox a few
			// lines above. A preference holds one change listener, so only mMediaScreenOnListener
			// runs for it; it hands the change on to mCheckBoxPreferenceQuickMediaListener.
			mCheckBoxPreferenceMediaOn.setOnPreferenceChangeListener(mMediaScreenOnListener);
			
			mEditTextPreferenceSensorIdleTimeout.setOnPreferenceChangeListener(mSensorsTimeoutListener);
			mCheckBoxPreferenceSensorSoftAdjustment.setOnPreferenceChangeListener(mSoftSensorsListener);		
		} 
		catch(Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}

	/**
	 * Runs each time the screen leaves the foreground. It clears the in-front flag and sends an
	 * explicit broadcast, so only ConfigAndSettingsReceiver gets the settings-completed action.
	 * Unregistering here matches the registration in onResume.
	 */
	@Override
	public void onPause() 
	{
		try
		{
		    super.onPause();	 
		    
		    RalviNiaSmartCircleClientApplication.isSettingActivityInFront = false;
		    
		    Intent i = new Intent();
			i.setAction("com.ralvinia.smartcircle.client.settings.completed");
			i.setClass(this, ConfigAndSettingsReceiver.class);
			super.sendBroadcast(i);		    
		    		   
		    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		catch(Exception ex) {
			RuntimeLog.append(ex, this);
		}
	}
	
	/**
	 * Static, so callers without an Activity can open the screen. FLAG_ACTIVITY_NEW_TASK is
	 * required when the Context is not an Activity. CLEAR_TOP brings back an existing instance by
	 * finishing activities above it, and EXCLUDE_FROM_RECENTS keeps the screen off the recent-apps
	 * list.
	 */
	public static void showSelf(Context context) 
	{			
		Intent settingsScreen = new Intent(context, SettingsActivity.class);
		settingsScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		settingsScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		settingsScreen.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(settingsScreen);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
    	// Focus is also lost when this screen's own dialogs open, such as the PIN warning or an
    	// editor. In every case ACTION_CLOSE_SYSTEM_DIALOGS is broadcast, asking system dialogs
    	// such as the notification shade to close.
    	if (!hasFocus)
    	{	    		
    		Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    		sendBroadcast(closeDialog);
    	}
	}
}
