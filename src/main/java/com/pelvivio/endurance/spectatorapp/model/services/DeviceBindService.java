package com.pelvivio.endurance.spectatorapp.model.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.event.PassportEvent;

import rx.Observer;

/**
 * Binds the device once started and reports the outcome on RxBus as a DeviceBindEvent. It also
 * receives the result of the logout it starts on failure.
 */
public class DeviceBindService extends Service implements Observer<Void>, ActivePassport.PassportEventListener {
    public static final String TAG = DeviceBindService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, TAG + " onStartCommand");
        // START_STICKY lets the system restart the service after a kill and run this again, so the
        // bind is sent again. The service stops itself once the bind completes, or once the logout
        // after a failed bind reports back.
        DeviceManager.bindDevice(getApplicationContext()).subscribe(this);
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "bind device complete");
        stopSelf();
    }

    @Override
    public void onError(Throwable e) {
        Log.d(TAG, "bind device error: ", e);
        // The failure is broadcast before the logout starts, so subscribers get the error message
        // first.
        RxBus.send(new DeviceBindEvent(false, getString(R.string.signin_bind_error)));
        // Passing this sends the logout result back to onPassportEvent.
        ActivePassportManager.logout(getApplicationContext(), this);
    }

    @Override
    public void onNext(Void data) {
        RxBus.send(new DeviceBindEvent(true));
    }

    @Override
    public void onPassportEvent(PassportEvent passportEvent) {
        if (passportEvent != null) {
            if (passportEvent instanceof PassportEvent.LogoutEvent) {
                // Only a logout without an error is forwarded, and then the device is unbound. A
                // failed logout is dropped.
                if (passportEvent.getError() == null) {
                    RxBus.send(PassportEvent.LogoutEvent(null));
                    startService(new Intent(this, DeviceUnbindService.class));
                }
                // The failed bind ends here.
                stopSelf();
            }
        }
    }

    public static class DeviceBindEvent {
        private boolean mIsBindSuccess;
        private String mMessage;

        public DeviceBindEvent(boolean isBindSuccess) {
            mIsBindSuccess = isBindSuccess;
        }

        public DeviceBindEvent(boolean isBindSuccess, String message) {
            this(isBindSuccess);
            mMessage = message;
        }

        public boolean isBindSuccess() {
            return mIsBindSuccess;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
