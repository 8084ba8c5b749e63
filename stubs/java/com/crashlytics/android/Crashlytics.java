// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android): nothing is sent anywhere; the
// start is logged.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "crash reporting off in this build (" + context.getPackageName() + ")");
    }
}
