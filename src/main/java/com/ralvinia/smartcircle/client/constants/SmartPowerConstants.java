/*
 * Smart power log tag, media file name prefix, and the screen time key.
 */
package com.ralvinia.smartcircle.client.constants;

public class SmartPowerConstants {
    public static final String SMART_POWER_TAG = "smartPower";

    public static final String SMART_POWER_MEDIA_NAME = "sc-smartpowerscr-";
    public static final String SCREEN_TIME = "screenTime";
}
