/*
 * Application subclass that creates Google Analytics trackers on demand and caches them by
 * TrackerName, so every caller gets the same instance for a given key.
 */
package ua.com.quasano.yoo;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyAnalytics extends Application {
    private static final String DEBUG_ID = "YOUR_DEBUG_TRACKING_ID";
    private static final String RELEASE_ID = "YOUR_RELEASE_TRACKING_ID";

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized so concurrent first calls create one tracker per key. Only APP_TRACKER gets a
     * real tracker; other keys are cached as null and returned as null. It also sets the analytics
     * logger to verbose on each first creation.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker tracker = null;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            if (trackerId == TrackerName.APP_TRACKER)
                tracker = analytics.newTracker(RELEASE_ID);

            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }
}
