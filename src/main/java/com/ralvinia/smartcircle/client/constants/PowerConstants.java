/*
 * Wait and timeout values for the power service; TIMEOUT_NEVER uses the largest int as the timeout
 * value.
 */
package com.ralvinia.smartcircle.client.constants;

public class PowerConstants
{
	public static final int WAIT = 1000;
	public static final int TIMEOUT = 300000;
	public static final int TIMEOUT_NEVER = Integer.MAX_VALUE;
	
    public static final String POWER_SERVICE_TAG = "PowerService";
}
