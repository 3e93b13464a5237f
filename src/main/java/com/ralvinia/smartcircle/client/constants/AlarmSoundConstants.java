/*
 * Scan interval and log tag for the alarm sound service.
 */
package com.ralvinia.smartcircle.client.constants;

public class AlarmSoundConstants 
{
	public static final int SCAN_INTERVAL = 500;

	public static final String ALARM_SOUND_TAG = "AlarmSoundService";
}
