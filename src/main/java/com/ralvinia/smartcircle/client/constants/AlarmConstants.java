/*
 * Names shared by the alarm screen: a media file prefix, a finish intent action and a log tag.
 */
package com.ralvinia.smartcircle.client.constants;

public class AlarmConstants 
{
    public static final String ALARM_MEDIA_NAME = "sc-alarmscr-"; 
	
	public static final String ALARM_ACTIVITY_FINISH_INTENT = "AlarmActivity.finish";

	public static final String ALARM_ACTIVITY_TAG = "AlarmActivity";
}
