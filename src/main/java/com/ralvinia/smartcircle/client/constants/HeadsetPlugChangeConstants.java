/*
 * Android broadcast action sent when a headset is plugged in or unplugged.
 */
package com.ralvinia.smartcircle.client.constants;

public class HeadsetPlugChangeConstants
{
    public static final String HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
}
