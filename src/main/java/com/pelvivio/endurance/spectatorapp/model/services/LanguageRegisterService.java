/*
 * Sends the device registration through DeviceManager on each start command and stores the outcome
 * as LanguageManager's language-registered flag: true on a result, false on error. The service
 * keeps no state of its own and does not call stopSelf. A failure is only logged and flagged, with
 * no retry.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;

import rx.Observer;

/**
 * This class is responsible for handling device language registration
 */

public class LanguageRegisterService extends Service implements Observer<Void> {
    private static final String TAG = LanguageRegisterService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceManager.register(getApplicationContext()).subscribe(this);
        // Leaves the restart mode to the base Service default instead of choosing one here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "register language onCompleted");
    }

    @Override
    public void onError(Throwable e) {
        Log.d(TAG, "register language error: ", e);
        LanguageManager.setLanguageRegistered(getApplicationContext(), false);
    }

    @Override
    public void onNext(Void aVoid) {
        LanguageManager.setLanguageRegistered(getApplicationContext(), true);
    }
}
