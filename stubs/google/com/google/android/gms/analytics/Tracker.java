/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics). The real client sends hits to
 * Google's service, which no run here may contact, so this one only writes each hit to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", String.format("screen [%s] hit %s", screenName, hit));
    }
}
