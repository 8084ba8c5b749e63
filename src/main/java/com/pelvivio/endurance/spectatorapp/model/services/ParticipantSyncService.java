/*
 * Started service that runs ParticipantManager's favourite sync and stops itself, with the start
 * id of the request that began it, when the sync completes or fails.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.utils.LogSubscriber;

/**
 * Syncs the stored favourite participants with the server once per start, then stops.
 */
public class ParticipantSyncService extends Service {
    public static final String TAG = ParticipantSyncService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d(TAG, TAG + " onStartCommand");
        // The sync runs asynchronously, so onStartCommand returns at once and the subscriber ends
        // the work.
        ParticipantManager.syncFavoriteParticipants(getApplicationContext())
                .subscribe(new LogSubscriber<Void>("SyncParticipants") {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        // stopSelf(startId) stops the service only if no later start has arrived,
                        // so an overlapping start keeps it alive until its own sync ends.
                        stopSelf(startId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        stopSelf(startId);
                    }
                });
        // Not sticky: if the process is killed during a sync, the system does not restart the
        // service until it is started again.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
