/*
 * SIM state receiver log tag and a loop value of 3000.
 */
package com.ralvinia.smartcircle.client.constants;

public class SimConstants {

    public final static String SIM_RECEIVER = "SimStateReceiver";
    public final static int LOOP_VALUE_MS = 3000;
}
