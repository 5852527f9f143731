/*
 * Stand-in for the Google Play services client library (com.google.android.gms),
 * written from the calls this app makes. Here the Logger only holds the log level
 * that decides whether Trackers write their hits to android.util.Log.
 */
package com.google.android.gms.analytics;

public class Logger {

    /** Log levels, int constants as in the real library. */
    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }

    private int logLevel = LogLevel.WARNING;

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
