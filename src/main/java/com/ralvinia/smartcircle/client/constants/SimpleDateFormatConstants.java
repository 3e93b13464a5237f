/*
 * SimpleDateFormat patterns: one compact 14-digit timestamp without separators, and one with
 * separators and milliseconds.
 */
package com.ralvinia.smartcircle.client.constants;

public class SimpleDateFormatConstants {

    public static final String FORMATTING_STRING_LOGING = "yyyyMMddHHmmss";
    public static final String FORMATTING_STRING_NOTIFICATIONS = "yyyy-MM-dd HH:mm:ss.SSS";

}
