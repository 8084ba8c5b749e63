package com.pelvivio.endurance.spectatorapp.model.services;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.EventNotification;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmReceiveListenerService extends GcmListenerService {
    private static final String TAG = GcmReceiveListenerService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(final String from, final Bundle data) {
        // GCM call onMessageReceived on background thread, need switch to UI thread before perform UI related action.
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Built on the main thread from the captured bundle. from and data are final so
                // the runnable can still use them after this method has returned.
                EventNotification notification = new EventNotification(GcmReceiveListenerService.this, data);

                Log.d(TAG, "From: " + from);
                Log.d(TAG, "data: " + String.valueOf(data));

                notification.send();
            }
        };
        mainHandler.post(myRunnable);
    }

}
