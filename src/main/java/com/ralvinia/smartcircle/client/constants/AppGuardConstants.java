/*
 * Timings, shortcut names and tags for the app guard service and its warning screen.
 */
package com.ralvinia.smartcircle.client.constants;

public class AppGuardConstants 
{
	/**
	 * The warning screen lives longer than the delay after the warning message, 5000 versus 3000.
	 */
	public static final int APP_GUARD_WARNING_SCREEN_LIFE = 5000;
	
	public static final int DELAY_AFTER_WARNING_MESSAGE = 3000;
	
	public static final String PROCESS_TO_OPEN_NAME = "screenName";
	public static final String SETTINGS_SHORTCUT_NAME = "settings";
	public static final String G_PLAY_SHORTCUT_NAME = "vending";
	
	public static final String APP_GUARD_SERVICE_TAG = "AppGuardService";
	
	/**
	 * Media file prefix built the same way as the alarm screen prefix.
	 */
	public static final String APP_GUARD_MEDIA_NAME = "sc-appguardscr-";
}
