/*
 * Wi-Fi service log tag, plus a wait of 7,000 and four retries.
 */
package com.ralvinia.smartcircle.client.constants;

public class WiFiConstants {
    public final static int WAIT = 7 * 1000;
    public final static int RETRIES = 4;
    public final static String WIFI_SERVICE_TAG = "WiFiService";
}
