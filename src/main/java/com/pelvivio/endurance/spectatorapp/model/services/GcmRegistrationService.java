/*
 * Gets a GCM token, subscribes it to the topics, then registers the device with the backend
 * through DeviceManager and XtifyManager. onHandleIntent uses a token passed in the intent, or
 * fetches one from InstanceID if none was passed. If that step throws, it marks the token as not
 * sent, posts an OfflineEvent and schedules a fresh start of this service. The two observers are
 * built once in onCreate and shared by every call. They record success or failure in the managers'
 * registered flags, and on error they rerun their own registration after RETRY_INTERVAL.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.XtifyManager;
import com.pelvivio.endurance.spectatorapp.model.internet.RestError;
import com.pelvivio.endurance.spectatorapp.model.pojo.XtifyResult;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.pelvivio.endurance.spectatorapp.utils.events.OfflineEvent;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import rx.Observer;

/**
 * This class is responsible for handling GCM registration
 */

public class GcmRegistrationService extends IntentService {
    /**
     * Intent extra key for a token already in hand; when the extra is missing or empty the service
     * fetches a token itself.
     */
    public static final String GCM_REGISTRATION_ID = "GcmRegistrationId";
    private static final String TAG = GcmRegistrationService.class.getSimpleName();
    /**
     * Delay in milliseconds before any retry, i.e. 15 seconds.
     */
    private static final long RETRY_INTERVAL = 15000;

    /**
     * Each entry becomes a "/topics/<name>" subscription, so this one gives "/topics/global".
     */
    private static final String[] TOPICS = {"global"};
    private Observer<Void> mDeviceRegisterObserver;
    private Observer<XtifyResult> mXtifyRegisterObserver;
    private Handler mHandler;

    public GcmRegistrationService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so the Handler uses the main looper
        // and the delayed retries run there rather than on the worker thread.
        mHandler = new Handler();
        // The observers must exist before onHandleIntent calls registerDevice or register.
        initObservers();
    }

    private void initObservers() {
        mDeviceRegisterObserver = new Observer<Void>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "device registered complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "device registered error: ", e);
                // Records the failure, then the retry calls registerDevice again with this same
                // observer, repeating every 15 seconds until an attempt does not error.
                DeviceManager.setDeviceRegistered(getApplicationContext(), false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerDevice();
                    }
                }, RETRY_INTERVAL);
            }

            @Override
            public void onNext(Void aVoid) {
                DeviceManager.setDeviceRegistered(getApplicationContext(), true);
            }
        };

        mXtifyRegisterObserver = new Observer<XtifyResult>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "xtify registered complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "xtify registered error: ", e);
                // Same failure handling as the device observer, but the retry reruns the Xtify
                // registration.
                XtifyManager.setXtifyRegistered(getApplicationContext(), false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        register();
                    }
                }, RETRY_INTERVAL);
            }

            @Override
            public void onNext(XtifyResult data) {
                String xid = data.getXid();
                // A result with an empty xid stores nothing, leaves the registered flag unchanged
                // and schedules no retry.
                if (!TextUtils.isEmpty(xid)) {
                    XtifyManager.setXtifyId(getApplicationContext(), xid);
                    XtifyManager.setXtifyRegistered(getApplicationContext(), true);
                }
            }
        };
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = intent.getStringExtra(GCM_REGISTRATION_ID);

            if (TextUtils.isEmpty(token)) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // Blocking network call, allowed here because onHandleIntent runs on the
                // IntentService worker thread; any exception falls to the catch below.
                token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);
            }
            // Logs only whether a token exists, never the token itself.
            Log.i(TAG, "GCM Registration Token received: " + !TextUtils.isEmpty(token));
            // If the token is still empty after the fetch, the call ends with nothing registered
            // and no retry.
            if (!TextUtils.isEmpty(token)) {
                // For each topic, we need subscribe and save to shared preference.
                subscribeTopics(token);
                // Reached only if every topic subscription succeeded; an IOException there skips
                // both registrations and takes the retry path.
                registerDevice();
                register();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            StorageUtils.saveBoolean(this, "SentTokenToServer", false);
            // Tells RxBus listeners that the failure is being treated as an offline condition.
            RxBus.send(new OfflineEvent(new RestError(e)));

            // The retry starts the service with a new Intent that carries no token, so the next
            // run fetches one from InstanceID.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            }, RETRY_INTERVAL);
        }
    }

    private void retry() {
        startService(new Intent(this, GcmRegistrationService.class));
    }

    private void registerDevice() {
        DeviceManager.register(getApplicationContext()).subscribe(mDeviceRegisterObserver);
    }

    private void register() {
        XtifyManager.registerXtify(getApplication()).subscribe(mXtifyRegisterObserver);
    }

    private void subscribeTopics(String token) throws IOException {
        // Saves the token under "GcmToken" before subscribing, so it is stored even if a
        // subscription then throws.
        StorageUtils.saveString(this, "GcmToken", token);
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
