/*
 * Started service that sends a device unbind through DeviceManager on each start command and only
 * logs the outcome through a LogSubscriber. The service does not call stopSelf. START_STICKY asks
 * the system to recreate it after a kill, which runs onStartCommand again and so sends the unbind
 * again.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.utils.LogSubscriber;

public class DeviceUnbindService extends Service {
    public static final String TAG = DeviceUnbindService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, TAG + " onStartCommand");
        DeviceManager.unbindDevice(getApplicationContext()).subscribe(new LogSubscriber("UnbindDevice"));
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }
}
