// Stand-in for the Xtify push SDK's XtifyLocation (com.xtify.sdk.api): keeps the device's last reported
// location in the SDK's SharedPreferences and reports the update on the main thread.
package com.xtify.sdk.api;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public class XtifyLocation {

    private final Context mContext;

    public interface LocationUpdateListener {
        void onUpdateComplete(boolean result, Location location);
    }

    public XtifyLocation(Context context) {
        mContext = context.getApplicationContext();
    }

    public void updateLocation(final Location location, final LocationUpdateListener listener) {
        final boolean stored = location != null;
        if (stored) {
            XtifySDK.preferences(mContext).edit()
                    .putString("location_lat", String.valueOf(location.getLatitude()))
                    .putString("location_lng", String.valueOf(location.getLongitude()))
                    .putFloat("location_accuracy", location.getAccuracy())
                    .putLong("location_time", location.getTime())
                    .apply();
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateComplete(stored, location);
                }
            });
        }
    }
}
