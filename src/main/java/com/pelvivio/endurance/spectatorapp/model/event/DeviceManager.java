/*
 * Connects this device to the event backend. It registers the device after starting GCM token
 * registration if no token is stored. It binds the device to the user's participants and then
 * syncs favorites. It unbinds by disabling GPS tracking for each tracked participant, and it
 * uploads locations. It also keeps device flags in StorageUtils and starts the location upload
 * service once location permission is allowed and friend finder or GPS tracking is enabled.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.pojo.DeviceRequest;
import com.pelvivio.endurance.spectatorapp.model.services.DeviceBindService;
import com.pelvivio.endurance.spectatorapp.model.services.GcmRegistrationService;
import com.pelvivio.endurance.spectatorapp.model.services.UpdateLocationService;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class DeviceManager {

    private static final String TAG = DeviceManager.class.getSimpleName();

    public static final int SYNC_LOCATION_INTERVAL = 10;

    public static final String DEVICE_OS_TYPE = "android";

    public static Observable<Void> register(Context context) {
        // Registration goes ahead whether or not a token exists yet; checkGcm only starts the
        // registration service and does not wait for it.
        checkGcm(context);

        DeviceRequest requestData = DeviceRequest.createRegisterRequest(context);
        return EventService.registerDevice(requestData);
    }

    public static Observable<Void> uploadMyLocation(final Context context, Location location) {
        // Both ids are read from local storage and passed on as they are, even when missing.
        String myParticipantId = ParticipantManager.loadMyParticipantId(context);
        String myFacebookUserId = FriendManager.loadFacebookUserId();
        return uploadMyLocation(myParticipantId, myFacebookUserId, location);
    }

    public static Observable<Void> uploadMyLocation(String participantId, String fbUserId, Location location) {
        DeviceRequest requestData = DeviceRequest.createUploadLocationRequest(participantId, fbUserId, location);
        return EventService.uploadLocation(requestData);
    }

    public static Observable<Void> bindDevice(final Context context) {
        DeviceRequest requestData = DeviceRequest.createBindRequest(context);
        // A non-empty id list is saved and favorites are then synced. A null or empty list saves
        // nothing and makes the returned Observable fail with the "not registered" error.
        return EventService.bindDevice(requestData).flatMap(new Func1<List<String>, Observable<Void>>() {
            @Override
            public Observable<Void> call(List<String> myParticipantIds) {
                Observable<Void> bodyData;
                if (myParticipantIds != null && !myParticipantIds.isEmpty()) {
                    ParticipantManager.saveMyParticipantIds(context, myParticipantIds);
                    bodyData = ParticipantManager.syncFavoriteParticipants(context);
                } else {
                    bodyData = Observable.error(new Exception("The user is not registered in this event"));
                }
                return bodyData;
            }
        });
    }

    public static Observable<Void> unbindDevice(final Context context) {
        // The ids are read before the local list is cleared so the disable calls still have them.
        // Clearing happens at once, before any network call, so a failed call does not restore
        // them.
        final List<String> myParticipantIds = ParticipantManager.loadMyTrackingParticipantIds(context);
        ParticipantManager.clearMyParticipantIds(context);
        if (myParticipantIds != null && !myParticipantIds.isEmpty()) {
            return Observable.from(myParticipantIds).flatMap(new Func1<String, Observable<Participant>>() {
                @Override
                public Observable<Participant> call(String participantId) {
                    return ParticipantManager.disableMyGpsTracking(context, participantId);
                }
            }).toList().map(new Func1<List<Participant>, Void>() {
                @Override
                public Void call(List<Participant> participants) {
                    // no need to do anything here.
                    return null;
                }
            });
        }
        // With no tracked participants, the stream completes without emitting anything.
        return Observable.empty();
    }

    public static String loadGcmToken(Context context) {
        return StorageUtils.loadString(context, "GcmToken");
    }

    /**
     * True when a token is stored. False means the registration service was just started and no
     * token is available yet when this returns.
     */
    public static boolean checkGcm(Context context) {
        boolean hasToken = true;
        if (TextUtils.isEmpty(loadGcmToken(context))) {
            // Start the service to register this application with GCM.
            Intent intent = new Intent(context, GcmRegistrationService.class);
            context.startService(intent);
            hasToken = false;
        }
        return hasToken;
    }

    public static boolean isDeviceRegistered(Context context) {
        // The flag written by setDeviceRegistered.
        return StorageUtils.loadBoolean(context, "SentTokenToServer");
    }

    public static void setDeviceRegistered(Context context, boolean isRegistered) {
        StorageUtils.saveBoolean(context, "SentTokenToServer", isRegistered);
    }

    public static Observable<DeviceBindService.DeviceBindEvent> receiveDeviceBindEvent() {
        return RxBus.receive(DeviceBindService.DeviceBindEvent.class);
    }

    public static boolean isUploadLocationEnabled(Context context) {
        // Either feature is enough to need location uploads.
        return FriendManager.isFriendFinderEnabled(context) || ParticipantManager.isGpsTrackingEnabled(context);
    }

    public static void startUploadLocationService(final Context context) {
        // If neither feature is enabled, nothing happens. The service starts only from onAllow,
        // and no denial case is handled here.
        if (isUploadLocationEnabled(context)) {
            PermissionManager.requestPermission(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    new PermissionManager.PermissionAllowCallback() {
                        @Override
                        public void onAllow() {
                            Intent service = new Intent(context, UpdateLocationService.class);
                            service.putExtra("CMD_FriendFinder", "CMD_START");
                            context.startService(service);
                        }
                    });
        }
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location permission counts.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
