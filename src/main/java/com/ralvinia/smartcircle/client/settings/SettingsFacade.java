/*
 * Reads and writes the app's settings in the default SharedPreferences through static typed
 * getters and setters, each backed by an in-process map per value type. Setters stage a value,
 * record it in the matching cache and commit synchronously, and getters answer from that cache
 * before touching storage. Other methods apply the XML defaults or reset to them, render the
 * stored settings or a JSON text as sorted "key: value" lines, and apply a JSON config key by key
 * through the same setters. The config method then broadcasts to ConfigAndSettingsReceiver. Most
 * methods catch exceptions, log them with RuntimeLog and fall back to a default result.
 */
package com.ralvinia.smartcircle.client.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvinia.smartcircle.client.R;
import com.ralvinia.smartcircle.client.idlearmed.receivers.ConfigAndSettingsReceiver;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateValidator;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and the cache maps are shared by all
 * callers for the life of the process.
 */
public class SettingsFacade {

	/**
	 * Only the update methods add cache entries; deleteDateSetting removes one and
	 * reloadSettingsFromResources all of them. A read
	 * that misses goes to the preferences every time and does not fill the cache. Once a key is
	 * cached in this process, its value comes from the map, not from storage.
	 */
	private static HashMap<String, Float> cacheFloat = new HashMap<String, Float>();
	/**
	 * Filled only by updateLongSetting; updateDateSetting also writes long preferences but caches
	 * its values in cacheDate, not here.
	 */
	private static HashMap<String, Long> cacheLong = new HashMap<String, Long>();
	private static HashMap<String, String> cacheString = new HashMap<String, String>();
	/**
	 * Shared by updateIntSetting and updateIntSettingAsString, so getIntSetting,
	 * getIntSettingDefaultZero and getIntSettingAsString all answer a cached key from here,
	 * whatever type the stored preference has.
	 */
	private static HashMap<String, Integer> cacheInteger = new HashMap<String, Integer>();
	private static HashMap<String, Boolean> cacheBoolean = new HashMap<String, Boolean>();
	/**
	 * Holds the Date objects passed to updateDateSetting, while storage keeps only their
	 * millisecond counts.
	 */
	private static HashMap<String, Date> cacheDate = new HashMap<String, Date>();

	/**
	 * With readAgain false the platform skips this once defaults have been applied before, and
	 * setDefaultValues never overwrites a key that already has a value, so changes made through
	 * the setters survive repeated calls. Any exception is logged and not rethrown.
	 */
	public static void loadSettingsFromResources(Context context) {
		
		try {
			PreferenceManager.setDefaultValues(context, R.xml.settings, false);
		} catch (Exception ex) {
			
			RuntimeLog.append(ex, context);
		}

	}
	
	/**
	 * Lists every stored preference as one "key: value" line, sorted by key, each ending with the
	 * platform line separator; alarmDelay "30" and smsSend true give "alarmDelay: 30" then
	 * "smsSend: true". An empty store gives "". Values go through toString, so a string-stored
	 * number and an int-typed one print alike.
	 */
	public static String dumpSettings(Context context)
	{
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		Map<String,?> keys = settings.getAll();

		// The TreeMap copy sorts by natural String order, which is case-sensitive: "Zeta" comes
		// before "alpha".
		Map<String, Object> sortedkeys = new TreeMap<String, Object>(keys);
		
		
		StringBuilder result = new  StringBuilder();
		for(Map.Entry<String,?> entry : sortedkeys.entrySet()){
			
			result.append(entry.getKey() + ": " + entry.getValue().toString() + System.getProperty("line.separator"));
		}
		
		return result.toString();
	}
	
	/**
	 * Formats the top-level members of a JSON object the same way dumpSettings formats
	 * preferences. Nested objects and arrays print as their compact JSON text on one line and a
	 * JSON null prints as "null"; {"b":1,"a":true} gives "a: true" then "b: 1".
	 */
	public static String sortCurrentJSON(String json)
	{
		

		Map<String, Object> sortedkeys = new TreeMap<String, Object>();

		// This empty object is what remains when parsing throws, so the loop below then sees no
		// keys.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = new JSONObject(json);
		} catch (Exception e1) {
			// invalid JSON yields an empty result
		}
  	  
  	  Iterator<String> iter = jsonObj.keys();
  	    while(iter.hasNext()){
  	    	
  	        // An exception on one key drops only that key, and nothing is logged.
  	        try {
				
	        	String key = iter.next();
	  	        Object value = jsonObj.get(key);
	  	        	        
	  	      sortedkeys.put(key, value);
		        
			} catch (Exception e) {
			}
  	        

  	    }
  	    
  	StringBuilder result = new  StringBuilder();
		for(Map.Entry<String,?> entry : sortedkeys.entrySet()){
			
			result.append(entry.getKey() + ": " + entry.getValue().toString() + System.getProperty("line.separator"));
		}
		
		return result.toString();
	}
	
	/**
	 * Resets to the XML defaults: every stored preference is removed, including keys the XML does
	 * not define, which afterwards read back as their getter's fallback value. Unlike
	 * loadSettingsFromResources, exceptions are not caught here and reach the caller.
	 */
	public static void reloadSettingsFromResources(Context context) {

		// commit writes synchronously, so the store is already empty when the defaults below are
		// applied.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		// the caches would otherwise keep answering with the values from before the reset
		cacheFloat.clear();
		cacheLong.clear();
		cacheString.clear();
		cacheInteger.clear();
		cacheBoolean.clear();
		cacheDate.clear();
		
		// Clearing first matters because setDefaultValues only fills keys that have no value;
		// readAgain true makes it apply the XML even if defaults were applied before, so each key
		// defined there gets its default back.
		PreferenceManager.setDefaultValues(context, R.xml.settings, true);

	}

	/**
	 * Removes the preference and only its cacheDate entry, so a later getDateSetting misses the
	 * cache, finds no stored value and returns new Date(0).
	 */
	public static void deleteDateSetting(Context context, String setting)
	{
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			
			editor.remove(setting);
			
			
			
			if(cacheDate.containsKey(setting))
			{
				cacheDate.remove(setting);
			}

			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}
	
	/**
	 * Stores the date as its millisecond count in a long preference and caches the Date object,
	 * which getDateSetting then returns as is. A null value throws at getTime before anything is
	 * staged or cached; the exception is logged and the setting stays unchanged.
	 */
	public static void updateDateSetting(Context context, String setting,
			Date value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			
			editor.putLong(setting, value.getTime());
			
			cacheDate.put(setting, value);

			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}
	
	/**
	 * Writes value only when the stored long is 0, which covers both a missing key and a stored
	 * Date(0); any other stored date is kept. The check reads storage directly, bypassing
	 * cacheDate. After deleteDateSetting, for example, getLong returns 0 and value is written.
	 */
	public static void updateIfNotExistDateSetting(Context context, String setting,
			Date value) {
		
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			
			
			long resultLong = settings.getLong(setting, 0);
			
			 if(resultLong == 0)
		    	{
		    		updateDateSetting(context,  setting, value);
		    	}

			
		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
		

	}

	/**
	 * A cache miss with no stored key gives new Date(0), the epoch. If the read throws, for
	 * instance with ClassCastException because the key holds a non-long value, the current time is
	 * returned. The result is never null, because updateDateSetting throws before caching a null
	 * date.
	 */
	public static Date getDateSetting(Context context, String setting) {
		Date resultDate = null;

		if (cacheDate.containsKey(setting)) {
			resultDate = cacheDate.get(setting);

		} else {
			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				long resultLong = settings.getLong(setting, 0);
				resultDate = new Date(resultLong);
			} catch (Exception ex) {
				RuntimeLog.append(ex, context);
				resultDate = new Date();
			}
		}
		return resultDate;
	}

	/**
	 * Each setter follows the same order: stage, cache, then commit synchronously. Failures are
	 * logged and the method returns normally, so callers get no sign of them.
	 */
	public static void updateBooleanSetting(Context context, String setting,
			boolean value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(setting, value);
			cacheBoolean.put(setting, value);
			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}


	/**
	 * A missing key and a failed read both give false, so false cannot tell "off" from "never
	 * set"; a key holding a string makes getBoolean throw ClassCastException, which is logged
	 * before false is returned.
	 */
	public static boolean getBooleanSetting(Context context, String setting) {
		boolean result = false;
		if (cacheBoolean.containsKey(setting)) {
			result = cacheBoolean.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = settings.getBoolean(setting, false);

			} catch (Exception ex) {

				RuntimeLog.append(ex, context);

			}
		}
		return result;

	}
	
	public static void updateStringSetting(Context context, String setting,
			String value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(setting, value);
			cacheString.put(setting, value);
			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}


	/**
	 * A missing key or a failed read gives "", so a blanked setting, such as the recipients reset
	 * by applySettingsFromJSONObject, reads the same as one never set.
	 */
	public static String getStringSetting(Context context, String setting) {
		String result = "";
		if (cacheString.containsKey(setting)) {
			result = cacheString.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = settings.getString(setting, "");

			} catch (Exception ex) {
				RuntimeLog.append(ex, context);
				result = "";

			}
		}
		return result;

	}

	/**
	 * Stores an int-typed preference; applySettingsFromJSONObject uses it only for multicastMode,
	 * so that key is read with getIntSetting or getIntSettingDefaultZero.
	 */
	public static void updateIntSetting(Context context, String setting,
			int value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(setting, value);
			cacheInteger.put(setting, value);
			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}
	
	/**
	 * Stores the int as decimal text, so 30 becomes "30" and -5 becomes "-5", but caches the int
	 * itself. Until the process ends getIntSettingAsString answers from the cache; after a restart
	 * it parses the text.
	 */
	public static void updateIntSettingAsString(Context context, String setting,
			int value) {
		
		
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(setting, "" + value);
			cacheInteger.put(setting, value);
			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}

	/**
	 * A missing int-typed key gives -1. A key stored as text, as updateIntSettingAsString writes
	 * it, makes getInt throw once the cache lacks the key; the exception is logged and -1 is
	 * returned.
	 */
	public static int getIntSetting(Context context, String setting) {
		int result = -1;
		if (cacheInteger.containsKey(setting)) {
			result = cacheInteger.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = settings.getInt(setting, -1);

			} catch (Exception ex) {

				RuntimeLog.append(ex, context);

			}
		}
		return result;

	}
	
	/**
	 * Special method where default value is zero, not -1
	 */

	public static int getIntSettingDefaultZero(Context context, String setting) {
		// A failed read also returns 0, because the catch does not reassign this value.
		int result = 0;
		if (cacheInteger.containsKey(setting)) {
			result = cacheInteger.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = settings.getInt(setting, 0);

			} catch (Exception ex) {

				RuntimeLog.append(ex, context);

			}
		}
		return result;

	}
	
	

	/**
	 * A missing key parses the default "-1" to -1 and "30" gives 30; text that is not a plain
	 * decimal integer, such as "30.5" or " 30", throws NumberFormatException, is logged and leaves
	 * -1.
	 */
	public static int getIntSettingAsString(Context context, String setting) {
		int result = -1;
		if (cacheInteger.containsKey(setting)) {
			result = cacheInteger.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = Integer.parseInt(settings.getString(setting, "-1"));

			} catch (Exception ex) {

				RuntimeLog.append(ex, context);

			}
		}
		return result;

	}
	
	/**
	 * Stores a float-typed preference. cacheFloat is shared with updateFloatSettingAsString, so
	 * both float getters answer any cached key.
	 */
	public static void updateFloatSetting(Context context, String setting,
			float value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(setting, value);
			cacheFloat.put(setting, value);
			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}
	
	/**
	 * Stores the float's Java string form, so 2.5f becomes "2.5" and 1e10f becomes "1.0E10";
	 * Float.parseFloat in getFloatSettingAsString reads both forms back.
	 */
	public static void updateFloatSettingAsString(Context context, String setting,
			float value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(setting, "" + value);
			cacheFloat.put(setting, value);
			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}

	/**
	 * Both a missing key and a logged failure give -1.0, the latter because the catch leaves the
	 * initial value.
	 */
	public static float getFloatSetting(Context context, String setting) {
		float result = -1.0f;
		if (cacheFloat.containsKey(setting)) {
			result = cacheFloat.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = settings.getFloat(setting, -1.0f);

			} catch (Exception ex) {

				RuntimeLog.append(ex, context);

			}
		}
		return result;

	}
	
	/**
	 * A missing key parses the default "-1.0f", which Float.parseFloat accepts with its f suffix,
	 * to -1.0. Stored text that is not a number, e.g. "abc", is logged and also gives -1.0, so the
	 * two cases look alike.
	 */
	public static float getFloatSettingAsString(Context context, String setting) {
		float result;
		if (cacheFloat.containsKey(setting)) {
			result = cacheFloat.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = Float.parseFloat(settings.getString(setting, "-1.0f"));

			} catch (Exception ex) {

				RuntimeLog.append(ex, context);
				result = -1.0f;

			}
		}
		return result;

	}

	/**
	 * Stores a long-typed preference and caches it in cacheLong; getDateSetting never consults
	 * that map.
	 */
	public static void updateLongSetting(Context context, String setting,
			long value) {
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(setting, value);
			cacheLong.put(setting, value);
			editor.commit();

		} catch (Exception ex) {

			RuntimeLog.append(ex, context);
		}
	}

	/**
	 * The fallback depends on the cause: a missing key gives 0, while a read that throws, such as
	 * on a key holding a string, gives -1 after logging.
	 */
	public static long getLongSetting(Context context, String setting) {
		long result;
		if (cacheLong.containsKey(setting)) {
			result = cacheLong.get(setting);
		} else {

			try {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);

				result = settings.getLong(setting, 0);

			} catch (Exception ex) {
				RuntimeLog.append(ex, context);
				result = -1;

			}
		}
		return result;

	}
	
	
	/**
	 * Saves the full JSON text under configCurrentJSON, blanks the five SMS and five email
	 * recipients, maps each recognised top-level key to its setting and finally broadcasts to
	 * ConfigAndSettingsReceiver. Unrecognised keys are ignored without logging. Every write goes
	 * through the update methods, so the caches match storage.
	 */
	public static void applySettingsFromJSONObject(Context context, JSONObject json, byte configConstant){
		
		
		boolean boolVal;
		int intVal = 0;
		String stringVal = "";
		
		/*
		 * Complete replacement of the SMS and email recipients, so that
		 * recipients missing from the new config do not remain stored.
		 */
		
		updateStringSetting(context, "configCurrentJSON", json.toString());
		
		// These blanks are written before the loop; written after it, they would erase recipients
		// the new config has just supplied.
		updateStringSetting(context, "smsNumber1", "");
		updateStringSetting(context, "smsNumber2", "");
		updateStringSetting(context, "smsNumber3", "");
		updateStringSetting(context, "smsNumber4", "");
		updateStringSetting(context, "smsNumber5", "");
		
		updateStringSetting(context, "emailAddress1", "");
		updateStringSetting(context, "emailAddress2", "");
		updateStringSetting(context, "emailAddress3", "");
		updateStringSetting(context, "emailAddress4", "");
		updateStringSetting(context, "emailAddress5", "");

		
			
		  // Each branch writes only its own setting, plus one derived flag for each of the three
		  // removal events, so the outcome does not depend on the order in which keys arrive.
		  Iterator<String> iter = json.keys();
  	    while(iter.hasNext()){
  	    	
  	        // Only JSONException is handled per key. Numbers are read with getInt and flags with
  	        // getBoolean, so 30, 30.0 and "30" give 30 and "true" gives true; a value of another
  	        // type throws JSONException, and that key alone is skipped.
  	        try {
				
	        	String key = iter.next();
	  	        // The raw value is used only by branches that call toString; typed branches read
	  	        // the key again with getInt or getBoolean.
	  	        Object value = json.get(key);
	  	        
	  	     
	  	        if(key.equals("pin"))
		        {
	  	        	// A numeric pin is converted to text, so 1234 becomes "1234". It is stored
	  	        	// only if SettingsValidator.validatePin accepts it; a rejected pin keeps the
	  	        	// previous one and logs nothing. The log line records only that the pin
	  	        	// changed.
	  	        	String pin = value.toString();
	  	        	
	  	        	if(SettingsValidator.validatePin(pin)){
	  	        		
	  	        		updateStringSetting(context, "pin", pin);
	  	        		RuntimeLog.append("ConfigService: pin: updated", context);
	  	        		
	  	        	}
	  	    
		        }else if(key.equals("multicastMode"))
		        {
		        	
		        	// multicastMode is the one numeric key stored as an int preference; every
		        	// other numeric key goes through updateIntSettingAsString and is stored as
		        	// text.
		        	intVal = json.getInt(key);
		        	
		        	updateIntSetting(context, "multicastMode", intVal);
		        	RuntimeLog.append("ConfigService: multicastMode:" + intVal, context);
		        	
		        }
		        else if(key.equals("eventWarningPower"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "eventWarningPower", boolVal);
		        	RuntimeLog.append("ConfigService: eventWarningPower:" +  boolVal, context);
		        	
		        }
		        else if(key.equals("eventWarningPowerN"))
		        {
		        	
		        	intVal = json.getInt(key);
		        	updateIntSettingAsString(context, "eventWarningPowerN", intVal );
		        	RuntimeLog.append("ConfigService: eventWarningPowerN:" + intVal, context);
		        	
		        }
		        else if(key.equals("eventWarningPowerX"))
		        {
		        	intVal = json.getInt(key);
		        	updateIntSettingAsString(context, "eventWarningPowerX", intVal );
		        	RuntimeLog.append("ConfigService: eventWarningPowerX:" + intVal, context);
		        	
		        }
		        else  if(key.equals("sirenSoundEnabled"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "sirenSoundEnabled", boolVal);
		        	RuntimeLog.append("ConfigService: sirenSoundEnabled:" + boolVal, context);
		        	
		        }
		        else  if(key.equals("sirenSoundTone"))
		        {
		        	// A tone rejected by SettingsValidator.validateSirenSound keeps the stored
		        	// tone and produces no log entry.
		        	String sirenSound = value.toString();
		        	
		        	if(SettingsValidator.validateSirenSound(sirenSound))
		        	{
		        	updateStringSetting(context, "sirenSoundTone", sirenSound);
		        	RuntimeLog.append("ConfigService: sirenSoundTone:" + sirenSound, context);
		        	}
		        }
		        else if(key.equals("capturePhoto"))
		        {
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "capturePhoto", boolVal);
		        	RuntimeLog.append("ConfigService: capturePhoto:" + boolVal, context);
		        	
		        }
		        else if(key.equals("smsSend"))
		        {
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "smsSend", boolVal);
		        	RuntimeLog.append("ConfigService: smsSend:" + boolVal, context);
		        	
		        }
		        else if(key.equals("smsNumber1"))
		        {
		        	
		        	// Recipients accept any JSON type: a number is stored as its decimal text, and
		        	// the value is written to the log in full.
		        	stringVal = value.toString();
		        	updateStringSetting(context, "smsNumber1", stringVal);
		        	RuntimeLog.append("ConfigService: smsNumber1:" + stringVal, context);
		        	
		        }
		        else if(key.equals("smsNumber2"))
		        {
		        	stringVal = value.toString();
		        	updateStringSetting(context, "smsNumber2", stringVal);
		        	RuntimeLog.append("ConfigService: smsNumber2:" + stringVal, context);
		        	
		        }
		        else if(key.equals("smsNumber3"))
		        {
		        	stringVal = value.toString();
		        	updateStringSetting(context, "smsNumber3", stringVal);
		        	RuntimeLog.append("ConfigService: smsNumber3:" + stringVal, context);
		        	
		        }
		        else if(key.equals("smsNumber4"))
		        {
		        	stringVal = value.toString();
		        	updateStringSetting(context, "smsNumber4", stringVal);
		        	RuntimeLog.append("ConfigService: smsNumber4:" + stringVal, context);
		        	
		        }
		        else if(key.equals("smsNumber5"))
		        {
		        	stringVal = value.toString();
		        	updateStringSetting(context, "smsNumber5", stringVal);
		        	RuntimeLog.append("ConfigService: smsNumber5:" + stringVal, context);
		        	
		        }
		        else if(key.equals("emailFreq"))
		        {
		        	intVal = json.getInt(key);
		        	updateIntSettingAsString(context, "emailFreq", intVal);
		        	RuntimeLog.append("ConfigService: emailFreq:" + intVal, context);
		        	
		        }
		        else if(key.equals("emailSend"))
		        {
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "emailSend", boolVal);
		        	RuntimeLog.append("ConfigService: emailSend:" + boolVal, context);
		        	
		        }
		        else if(key.equals("emailAddress1"))
		        {
		        	
		          	stringVal = value.toString();
		          	updateStringSetting(context, "emailAddress1", stringVal);
		        	RuntimeLog.append("ConfigService: emailAddress1:" + stringVal, context);
		        	
		        }
		        else if(key.equals("emailAddress2"))
		        {
		        	stringVal = value.toString();
		        	updateStringSetting(context, "emailAddress2", stringVal);
		        	RuntimeLog.append("ConfigService: emailAddress2:" + stringVal, context);
		        	
		        }
		        else if(key.equals("emailAddress3"))
		        {
		        	stringVal = value.toString();
		        	updateStringSetting(context, "emailAddress3", stringVal);
		        	RuntimeLog.append("ConfigService: emailAddress3:" + stringVal, context);
		        	
		        }
		        else if(key.equals("emailAddress4"))
		        {
		          	
		        	stringVal = value.toString();
		        	updateStringSetting(context, "emailAddress4", stringVal);
		        	RuntimeLog.append("ConfigService: emailAddress4:" + stringVal, context);
		        	
		        }
		        else if(key.equals("emailAddress5"))
		        {
		          	stringVal = value.toString();
		        	updateStringSetting(context, "emailAddress5", stringVal);
		        	RuntimeLog.append("ConfigService: emailAddress5:" + stringVal, context);
		        	
		        }
		        else if(key.equals("eventPowerRemoval"))
		        {
		        	// smartPowerRemoval is true only when the event is enabled and StateValidator
		        	// reports no power connected right now. Enabled while unplugged gives true,
		        	// enabled while plugged in gives false, and disabled gives false either way.
		        	// It is written before eventPowerRemoval.
		        	boolVal = json.getBoolean(key);
		        	
		        	if(boolVal && !StateValidator.isPowerConnected(context)){
	            		updateBooleanSetting(context, "smartPowerRemoval", true);
	            	}
	            	else
	            	{
	            		updateBooleanSetting(context, "smartPowerRemoval", false);
	            	}
		        	
		        	updateBooleanSetting(context, "eventPowerRemoval", boolVal);
		        	
		        	RuntimeLog.append("ConfigService: eventPowerRemoval:" + boolVal, context);
		        	
		        }
		        else if(key.equals("eventSimRemoval"))
		        {
		        	boolVal = json.getBoolean(key);
		        	
		        	// The eventPowerRemoval rule, using the SIM instead: smartSimRemoval is true
		        	// only for an enabled event while StateValidator finds no SIM card.
		        	if(boolVal && !StateValidator.isSimCardAvailable(context))
	   				 {
	   					 updateBooleanSetting(context, "smartSimRemoval", true);
	   				
	   				 }
	   				 else
	   				 {
	   					 updateBooleanSetting(context, "smartSimRemoval", false);
	   				
	   				 }
		        	
		        	updateBooleanSetting(context, "eventSimRemoval", boolVal);
		        	RuntimeLog.append("ConfigService: eventSimRemoval:" + boolVal, context);
		        	
		        }
		        else if(key.equals("eventHeadphonesRemoval"))
		        {
		        	boolVal = json.getBoolean(key);
		        	
		        	// The same rule with headphones: smartHeadphonesRemoval is true only when the
		        	// event is enabled and no headphones are connected at this moment.
		        	if(boolVal && !StateValidator.areHeadphonesConnected(context))
	   				 {
	   					 updateBooleanSetting(context, "smartHeadphonesRemoval", true);
	   				 }
	   				 else
	   				 {
	   					 updateBooleanSetting(context, "smartHeadphonesRemoval", false);
	   				 }
		        	
		        	updateBooleanSetting(context, "eventHeadphonesRemoval", boolVal);
		        	RuntimeLog.append("ConfigService: eventHeadphonesRemoval:" + boolVal, context);
		        	
		        }
		        else if(key.equals("eventLostWiFi"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "eventLostWiFi", boolVal);
		        	RuntimeLog.append("ConfigService: eventLostWiFi:" + boolVal, context);
		        	
		        }
		        else if(key.equals("geoFenceAlarm"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "geoFenceAlarm", boolVal);
		        	RuntimeLog.append("ConfigService: geoFenceAlarm:" + boolVal, context);
		        	
		        }
		        else if(key.equals("geoFenceUUID"))
		        {
		        	
		        	// Unlike the recipients, a JSON null is stored as "", not as "null".
		        	String stringValNonObject = json.isNull(key) ? "" : json.getString(key);
		        	// getString also accepts non-string values, so a numeric UUID is stored as its
		        	// text.
		        	updateStringSetting(context, "geoFenceUUID", stringValNonObject);
		        	RuntimeLog.append("ConfigService: geoFenceUUID:" + stringValNonObject, context);
		        	
		        }
		        else if(key.equals("mediaOn"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "mediaOn", boolVal);
		        	RuntimeLog.append("ConfigService: mediaOn:" + boolVal, context);
		        	
		        }
		        else if(key.equals("mediaSoundOn"))
		        {
		          	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "mediaSoundOn", boolVal);
		        	RuntimeLog.append("ConfigService: mediaSoundOn:" + boolVal, context);
		        	
		        }
		        else if(key.equals("alarmDelay"))
		        {
		        	
		        	// getInt truncates fractions, so 2.9 or "2.9" is stored as "2".
		        	intVal = json.getInt(key);
		        	updateIntSettingAsString(context, "alarmDelay", intVal);
		        	RuntimeLog.append("ConfigService: alarmDelay:" + intVal, context);
		        	
		        }
		        else if(key.equals("softSensorDetection"))
		        {
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "softSensorDetection", boolVal);
		        	RuntimeLog.append("ConfigService: softSensorDetection:" + boolVal, context);
		        	
		        }
		        else if(key.equals("sirenVibration"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "sirenVibration", boolVal);
		        	RuntimeLog.append("ConfigService: sirenVibration:" + boolVal, context);
		        	
		        }
		        
		        else if(key.equals("smsFreq"))
		        {
		        	
		        	intVal = json.getInt(key);
		        	updateIntSettingAsString(context, "smsFreq", intVal);
		        	RuntimeLog.append("ConfigService: smsFreq:" + intVal, context);
		        	
		        }	      
				  
		        else if(key.equals("autoArmMode"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "autoArmMode", boolVal);
		        	RuntimeLog.append("ConfigService: autoArmMode:" + boolVal, context);
		        	
		        }	      
		        else if(key.equals("appGuardMode"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "appGuardMode", boolVal);
		        	RuntimeLog.append("ConfigService: appGuardMode:" + boolVal, context);
		        	
		        }	
		        else if(key.equals("appGuardLockedSettings"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "appGuardLockedSettings", boolVal);
		        	RuntimeLog.append("ConfigService: appGuardLockedSettings:" + boolVal, context);
		        	
		        }	
		        else if(key.equals("appGuardUninstall"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "appGuardUninstall", boolVal);
		        	RuntimeLog.append("ConfigService: appGuardUninstall:" + boolVal, context);
		        	
		        }	
		        else if(key.equals("appGuardLockedGooglePlay"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	updateBooleanSetting(context, "appGuardLockedGooglePlay", boolVal);
		        	RuntimeLog.append("ConfigService: appGuardLockedGooglePlay:" + boolVal, context);
		        	
		        }	
		        else if(key.equals("autoArmDelay"))
		        {
		        	
		        	intVal = json.getInt(key);
		        	updateIntSettingAsString(context, "autoArmDelay", intVal);
		        	RuntimeLog.append("ConfigService: autoArmDelay:" + intVal, context);
		        	
		        }
		        else if(key.equals("disableDisplayTimeout"))
		        {
		        	
		        	boolVal = json.getBoolean(key);
		        	
		        	updateBooleanSetting(context, "disableDisplayTimeout", boolVal);
		        	RuntimeLog.append("ConfigService: disableDisplayTimeout:" + boolVal, context);

		        }	
		        else if(key.equals("sirenTimeout"))
		        {
		        	
		        	intVal = json.getInt(key);
		        	updateIntSettingAsString(context, "sirenTimeout", intVal);
		        	RuntimeLog.append("ConfigService: sirenTimeout:" + intVal, context);
		        	
		        }
				
			} catch (JSONException ex) {
				
	  			// Each failed key leaves two log entries, this fixed message and then the
	  			// exception, and the loop goes on to the next key.
	  			RuntimeLog.append("ConfigServiceLoad and apply config FAILED - Other exception.", context);
			    RuntimeLog.append(ex,context);
			
			}
  	        

  	    }
  	    
  	    
  	    // The broadcast is sent once, after every key has been tried, even when some failed.
  	    // setClass makes the intent explicit, so it goes to ConfigAndSettingsReceiver rather than
  	    // to any receiver that matches the action.
  	    Intent i = new Intent();
		i.setAction("com.ralvinia.smartcircle.client.config.updated");
		i.setClass(context.getApplicationContext(), ConfigAndSettingsReceiver.class);
			
		// sendBroadcast returns without waiting for the receiver; all commits above have already
		// completed, so the receiver reads the new values.
		context.getApplicationContext().sendBroadcast(i);
  	    
		
	}
}
