/*
 * Static format checks for settings values: PIN, alarm delay, siren tone name, SMS number and
 * email address. The PIN and SMS checks rely on the shared isNumeric helper, and malformed text
 * yields false rather than an exception.
 */
package com.ralvinia.smartcircle.client.settings;

import com.ralvinia.smartcircle.client.constants.PinConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsValidator {
	
	/**
	 * Accepts an empty PIN, or one of exactly PIN_LENGTH characters that Integer.parseInt accepts;
	 * any other length fails.
	 */
	public static boolean validatePin(String pin) {
		boolean isValid = true;
		
		if (pin.length() == PinConstants.PIN_LENGTH) {
			if (!isNumeric(pin))
				isValid = false;
		} else if (pin.length() != 0) {
			isValid = false;
		}
		return isValid;
	}
	
	public static boolean validateZeroPin(String pin) {
		boolean isValid = true;
		
		if (pin.length() != 0)
			isValid = false;
		
		return isValid;
	}
	
	public static boolean validateAlarmDelay(int alarmDelay){
		boolean isValid = false;
		int[] alarmDelays = new int[]{0,1000,3000,5000};
		for (int delay : alarmDelays)
		{
			if(delay == alarmDelay)
				isValid = true;
		}
		return isValid;
	}
	
	public static boolean validateSirenSound(String sirenSound){
		boolean isValid = false;
		String[] sirenSounds = new String[]{"first_tone","second_tone","third_tone","fourth_tone","fifth"};
		for (String sound : sirenSounds)
		{
			if(sirenSound.equals(sound))
				isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Strings of length 0 or 1 pass unchecked. Longer ones need a digit or "+" first and only
	 * digits after it, so "+4412" passes while "4-12" fails.
	 */
	public static boolean validateSmsNumber(String smsNumber){
		boolean isValid = false;
		String plusSign,number;
		
		if(smsNumber.length() > 1)
		{
			plusSign = smsNumber.substring(0,1);
			if(isNumeric(plusSign) || plusSign.equals("+"))
			{
				number = smsNumber.substring(1);
				// digits only; phone numbers can exceed the int range
				if(number.matches("\\d+"))
					isValid = true;
			}
		}
		else
			isValid = true;
		
		return isValid;
	}

	public static boolean isBoolean(String str) {
		boolean isBoolean;
		
		try {
			isBoolean = Boolean.parseBoolean(str) || "false".equalsIgnoreCase(str);
		} catch (NumberFormatException nfe) {
			isBoolean = false;
		}

		return isBoolean;
	}
	
	/**
	 * True only for text that parses within int range, so "2147483648" returns false.
	 */
	public static boolean isNumeric(String str) {
		boolean isNumeric;
		
		try {
			Integer.parseInt(str);
			isNumeric = true;
		} catch (NumberFormatException nfe) {
			isNumeric = false;
		}

		return isNumeric;
	}
	
	public static boolean isEmail(String str) {
		Matcher m = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*"
				+ "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*" + "(\\.[A-Za-z]{2,})$")
				.matcher(str);
		return m.matches();
	}
	
}
