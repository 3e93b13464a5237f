/*
 * Keys for event counters, paired per event source: one counts events received, the other counts
 * those that led to an alarm.
 */
package com.ralvinia.smartcircle.client.constants;

public class CounterConstants 
{
	/**
	 * The alarm screen pair differs from the others, counting screens shown and stopped rather
	 * than events received and alarmed.
	 */
	public static final String CNT_ALARM_SCREEN_SHOWN = "cntAlarmScreenShown";
	public static final String CNT_ALARM_SCREEN_STOPPED = "cntAlarmScreenStopped";
	
	public static final String CNT_HEADPHONES_EVENT_RECEIVED = "cntHeadphonesEventReceived";
	public static final String CNT_HEADPHONES_EVENT_ALARM = "cntHeadphonesEventAlarm";

	public static final String CNT_WIFI_EVENT_RECEIVED = "cntWiFiEventReceived";
	public static final String CNT_WIFI_EVENT_ALARM = "cntWiFiEventAlarm";

	public static final String CNT_SIM_EVENT_RECEIVED = "cntSimEventReceived";
	public static final String CNT_SIM_EVENT_ALARM = "cntSimEventAlarm";

	public static final String CNT_POWER_EVENT_RECEIVED = "cntPowerEventReceived";
	public static final String CNT_POWER_EVENT_ALARM = "cntPowerEventAlarm";
}
