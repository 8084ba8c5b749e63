// Stand-in for the Flurry analytics SDK's FlurryAgent (com.flurry.android): sessions and events are written to
// the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Nothing is sent: calls keep the key and a session count and write Log.i lines only after
 * setLogEnabled(true); events also need setLogEvents(true).
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sLogEnabled;
    private static boolean sLogEvents;
    private static int sSessions;

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String apiKey) {
        sApiKey = apiKey;
        log("initialised with key " + apiKey);
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static synchronized void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static synchronized void onStartSession(Context context) {
        sSessions++;
        log("session start " + context.getClass().getSimpleName() + " (" + sSessions + " open)");
    }

    public static synchronized void onEndSession(Context context) {
        if (sSessions > 0) {
            sSessions--;
        }
        log("session end " + context.getClass().getSimpleName() + " (" + sSessions + " open)");
    }

    public static synchronized void logEvent(String eventId) {
        if (sLogEvents) {
            log("event '" + eventId + "'" + (sApiKey == null ? " before init" : ""));
        }
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.i(TAG, message);
        }
    }
}
