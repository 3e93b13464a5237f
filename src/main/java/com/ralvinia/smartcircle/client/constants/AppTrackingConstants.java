/*
 * Scan interval and log tag for the app tracking service.
 */
package com.ralvinia.smartcircle.client.constants;

public class AppTrackingConstants 
{
	public static final int SCAN_INTERVAL = 1000;
	
	public static final String APP_TRACKING_SERVICE_TAG = "AppTrackingService";
}
