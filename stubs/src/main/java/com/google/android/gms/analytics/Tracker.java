/*
 * Google Analytics' Tracker instead keeps the screen name for later hits and queues each hit for
 * dispatch.
 */
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: hits and screen names are accepted and dropped.
 */
public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
