/*
 * Started service that runs contact-to-participant matching through ParticipantManager on each
 * start command and only logs the result through a LogSubscriber. The service does not call
 * stopSelf. START_STICKY asks the system to recreate it after a kill, which reruns the matching.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.utils.LogSubscriber;

public class ParticipantsMatchService extends Service {
    public static final String TAG = ParticipantsMatchService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, TAG + " onStartCommand");
        ParticipantManager.matchParticipantsInContacts(getApplicationContext(), true).subscribe(new LogSubscriber("MatchContacts"));
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
