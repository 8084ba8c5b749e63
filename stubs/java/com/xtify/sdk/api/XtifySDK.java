// Stand-in for the Xtify push SDK's XtifySDK (com.xtify.sdk.api): keeps what start() and the notification icon
// setter are given in the SDK's own SharedPreferences; metrics are logged.
package com.xtify.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.xtify.sdk.metrics.MetricAction;

public final class XtifySDK {

    private static final String TAG = "XtifySDK";
    static final String PREFS = "com.xtify.sdk.prefs";
    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_PROJECT_NUM = "project_num";
    private static final String KEY_NOTIFICATION_ICON = "notification_icon";

    private XtifySDK() {
    }

    public static void start(Context context, String appKey, String projectNum) {
        preferences(context).edit()
                .putString(KEY_APP_KEY, appKey)
                .putString(KEY_PROJECT_NUM, projectNum)
                .apply();
        Log.i(TAG, "started with app key " + appKey + ", project " + projectNum);
    }

    public static void setNotificationIcon(int iconResId, Context context) {
        preferences(context).edit().putInt(KEY_NOTIFICATION_ICON, iconResId).apply();
    }

    public static void addMetric(Context context, MetricAction action, String messageId) {
        Log.i(TAG, "metric " + action + " for message " + messageId);
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
