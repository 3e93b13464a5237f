/*
 * newTracker ignores its config resource and returns a fresh Tracker each time, whereas Google
 * Analytics configures the tracker from that XML resource.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' entry point (not served by any registry here).
 * It keeps the app's calls working and sends nothing anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance = null;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
