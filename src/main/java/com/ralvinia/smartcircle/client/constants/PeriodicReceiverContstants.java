/*
 * Application package name and log tag for the periodic receiver.
 */
package com.ralvinia.smartcircle.client.constants;

public class PeriodicReceiverContstants 
{
	public static final String APP_NAME="com.ralvinia.smartcircle.client";
	
	public static final String PERIODIC_RECEIVER_TAG = "PeriodicReceiver";
}
