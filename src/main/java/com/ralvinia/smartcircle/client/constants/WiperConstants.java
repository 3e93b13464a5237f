/*
 * Wiper service log tag and a wait value of 10,000.
 */
package com.ralvinia.smartcircle.client.constants;

public class WiperConstants {
    public final static String WIPER_SERVICE_TAG = "WiperService";
    public final static int WAIT = 10 * 1000;
}
