/*
 * Holds the Flurry analytics event names and sends them. Callers put a name under the FLURRY_EVENT
 * extra of an Intent or Bundle, and logFlurryEvent reads it back and logs it to Flurry and logcat.
 * getOpenEventByModule maps a module identifier onto one of the "Open ..." names.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class FlurryManager {

    private static final String TAG = FlurryManager.class.getSimpleName();

    public final static String FLURRY_EVENT = "flurry_event";

    public static final String EVENT_SIGN_IN_WITH_ACTIVE_PASSPORT_FACEBOOK = "Sign in with ACTIVE Passport - Facebook";
    public static final String EVENT_VIEW_OFFLINE_MAP = "View Offline Map";
    public static final String EVENT_ADD_FRIEND = "Add Friend";
    public static final String EVENT_OPEN_MESSAGES = "Open Messages";
    public static final String EVENT_OPEN_EVENT_DETAILS = "Open Event Details";
    public static final String EVENT_OPEN_PHOTO_WIDGET = "Open Photo Widget";
    public static final String EVENT_ADD_PARTICIPANT_FROM_CONTACTS = "Add Participant from Contacts";
    public static final String EVENT_OPEN_MY_FAVORITES = "Open My Favorites";
    public static final String EVENT_SHARE_PARTICIPANT_RESULT = "Share Participant Result";
    public static final String EVENT_OPEN_COURSE_MAP = "Open Course Map";
    public static final String EVENT_OPEN_REGISTER_LINK = "Open Register Link";
    public static final String EVENT_SAVE_FINISHER_PHOTO = "Save Finisher Photo";
    public static final String EVENT_SHARE_FINISHER_PHOTO = "Share Finisher Photo";
    public static final String EVENT_ADD_PARTICIPANT_FROM_SEARCH = "Add Participant from Search";
    public static final String EVENT_ADD_PARTICIPANT_FROM_FACEBOOK = "Add Participant from Facebook";
    public static final String EVENT_SWITCH_GPS_TRACKING_SPECTATOR = "Enable / Disable GPS Tracking - Spectator";
    public static final String EVENT_SIGN_IN_WITH_ACTIVE_PASSPORT_STANDARD = "Sign in with ACTIVE Passport - Standard";
    public static final String EVENT_SWITCH_GPS_TRACKING_PARTICIPANT = "Enable / Disable GPS Tracking - Participant";

    /**
     * getOpenEventByModule searches these in this order, so the first entry that matches a module
     * string wins.
     */
    public static final String[] EVENTS_OPEN_MODULE = new String[]{
            EVENT_OPEN_MY_FAVORITES,
            EVENT_OPEN_COURSE_MAP,
            EVENT_OPEN_EVENT_DETAILS,
            EVENT_OPEN_PHOTO_WIDGET,
            EVENT_OPEN_MESSAGES,
            EVENT_OPEN_REGISTER_LINK
    };

    public static String getOpenEventByModule(String module) {
        if (!TextUtils.isEmpty(module)) {
            for (String event: EVENTS_OPEN_MODULE) {
                // Matches by substring after removing spaces from the event name and lowercasing
                // both sides: module "CourseMap" is found in "opencoursemap" and returns "Open
                // Course Map", while "Course Map" keeps its space and matches nothing.
                if (event.replace(" ", "").toLowerCase().contains(module.toLowerCase())) return event;
            }
        }
        // An empty string covers both a null or empty module and a module with no match, so
        // callers cannot tell these cases apart.
        return "";
    }

    /*\
    ****************************************************************************************
    * Event handler
    ****************************************************************************************
    */

    public static void logFlurryEvent(Bundle extras) {
        // A null Bundle, a missing extra or an empty name logs nothing.
        if (extras != null) {
            String event = extras.getString(FLURRY_EVENT);
            if (!TextUtils.isEmpty(event)) {
                FlurryAgent.logEvent(event);
                Log.d(TAG, "send flurry event: " + event);
            }
        }
    }

    public static void logFlurryEvent(Intent intent) {
        if (intent != null) {
            // getExtras may return null, and the Bundle overload handles that case.
            logFlurryEvent(intent.getExtras());
        }
    }

}
