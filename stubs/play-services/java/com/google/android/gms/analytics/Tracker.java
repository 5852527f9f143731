/*
 * Stand-in for the Google Play services client library (com.google.android.gms),
 * written from the calls this app makes. Here a Tracker sends nothing: each hit
 * (a map of its fields, plus the tracker's "&tid", screen name "&cd" and "&ate"
 * if set) is kept in a list tests can read with getHits(), and logged with
 * android.util.Log when the Logger level is INFO or lower.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Logger logger;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId, Logger logger) {
        this.logger = logger;
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("&ate", enabled ? "1" : "0");
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        synchronized (hits) {
            hits.add(Collections.unmodifiableMap(hit));
        }
        if (logger.getLogLevel() <= Logger.LogLevel.INFO) {
            Log.i(GoogleAnalytics.TAG, "hit: " + hit);
        }
    }

    /** Test helper (not in the real library): every hit sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }
}
