/*
 * SMS service log tag, an interval of 15,000, and the sent and delivered names.
 */
package com.ralvinia.smartcircle.client.constants;

public class SmsConstants {

    public final static int SMS_INTERVAL = 15 * 1000;
    public final static String SMS_SERVICE_TAG = "SmsService";
    public final static String DELIVERED = "SMS_DELIVERED";
    public final static String SENT = "SMS_SENT";

}
