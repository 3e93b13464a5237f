/*
 * Android broadcast action strings for boot completion and device shutdown.
 */
package com.ralvinia.smartcircle.client.constants;

public class BootShutdownConstants 
{
    public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";

    public static final String SHUTDOWN_ACTION = "android.intent.action.ACTION_SHUTDOWN";
}
