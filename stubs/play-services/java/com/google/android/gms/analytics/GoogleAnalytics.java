/*
 * Stand-in for the Google Play services client library (com.google.android.gms),
 * written from the calls this app makes. Here GoogleAnalytics only hands out
 * Trackers and a Logger; nothing is sent anywhere, hits stay in memory.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GAv4";

    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application (a new application, e.g. in a new test, gets a new one). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The library keeps one process-wide instance. This stub makes a new one for each new
        // application context.
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, logger);
    }

    public void reportActivityStart(Activity activity) {
        if (logger.getLogLevel() <= Logger.LogLevel.VERBOSE) {
            Log.v(TAG, "activity start: " + activity.getClass().getName());
        }
    }

    public void reportActivityStop(Activity activity) {
        if (logger.getLogLevel() <= Logger.LogLevel.VERBOSE) {
            Log.v(TAG, "activity stop: " + activity.getClass().getName());
        }
    }
}
