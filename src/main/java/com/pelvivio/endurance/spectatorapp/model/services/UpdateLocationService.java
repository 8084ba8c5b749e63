/*
 * Tracks the device's position and sends it to the server only while the position lies inside the
 * course bounds from CourseMapManager. A start intent whose CMD_FLAG extra equals CMD_START
 * registers GPS and network listeners and starts a 15-second timer; any other intent, or none,
 * removes both. Listener fixes first pass an accuracy check and then go through updateLocation,
 * and the timer also feeds that method by re-sending the stored friend fix. updateLocation keeps
 * the latest friend and participant fixes in fields shared between calls, uploads when friend
 * finder or GPS tracking supplies an id, and forwards every in-bounds fix to XtifyLocation. Bound
 * clients reach the running instance through LocalBinder.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.pelvivio.endurance.spectatorapp.model.activeLog.ActiveLog;
import com.pelvivio.endurance.spectatorapp.model.event.CourseMapManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.utils.LogSubscriber;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.xtify.sdk.api.XtifyLocation;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * <p>
 * 1. get and update my location (friend and participant)<br>
 * 2. upload my location to server while inside the course map bounds
 * </p>
 */
public class UpdateLocationService extends Service implements LocationListener {
    public static final String CMD_START = "CMD_START";
    /**
     * Key of the string extra read in onStartCommand; only the value CMD_START starts tracking,
     * and any other value or a missing extra stops it.
     */
    public static final String CMD_FLAG = "CMD_FriendFinder";
    public static final String TAG = UpdateLocationService.class.getSimpleName();

    //refresh location time
    private static final int GEO_MIN_TIME = 5 * 1000;

    //geo min accuracy 100m
    private static final float VALID_ACCURACY = 100.0f;

    //geo min distance 10m
    private static final int GEO_MIN_DISTANCE = 10;

    //update location interval
    private static final int INTERVAL_MILLIS = 15 * 1000;
    private static final String TIMER_NAME_OF_UPLOAD_LOCATION = "UploadLocationTimer";

    private LocationManager mLocationManager;
    private Context mContext;
    /**
     * initTimer creates it and clearTimer cancels it, and initTimer clears first, so a new start
     * replaces the old schedule instead of adding a second one.
     */
    private Timer uploadLocationTimer;
    /**
     * Last fix accepted for participant tracking: the first in-bounds fix is taken as is, and
     * later ones must be fresh and at least GEO_MIN_DISTANCE metres away.
     */
    private Location mParticipantLocation;
    /**
     * Reloaded on every onStartCommand; while it is null, isLocationInBounds returns false and
     * nothing is stored or uploaded.
     */
    private LatLngBounds mCourseMapBounds;

    /**
     * Last in-bounds fix stored while friend finder was enabled; the timer re-sends it each
     * interval, so it is also read from the timer's thread.
     */
    private Location mFriendLocation;
    private XtifyLocation mXtifyLocation;

    private final LocalBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        ActiveLog.d(this.getClass(), TAG + " onCreate");
        mContext = getApplicationContext();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mXtifyLocation = new XtifyLocation(mContext);
    }

    /**
     * Runs at once and then every INTERVAL_MILLIS (15 s) on the timer's own non-daemon thread;
     * until a friend fix exists, each run returns early inside updateLocation.
     */
    private void initTimer() {
        clearTimer();
        uploadLocationTimer = new Timer(TIMER_NAME_OF_UPLOAD_LOCATION, false);
        ActiveLog.d(this.getClass(), TAG + " schedule upload location in period (millis): " + INTERVAL_MILLIS);
        uploadLocationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // When this same fix is already the stored participant fix, its zero distance
                // fails isOverDistanceInterval, so the repeat upload carries only the friend id,
                // if any.
                updateLocation(mFriendLocation);
            }
        }, 0, INTERVAL_MILLIS);
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks; nulling the field lets the next
     * initTimer or clearTimer see that no timer is running.
     */
    private void clearTimer() {
        if (uploadLocationTimer != null) {
            uploadLocationTimer.cancel();
            uploadLocationTimer.purge();
            uploadLocationTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ActiveLog.d(this.getClass(), TAG + " onBind");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActiveLog.d(this.getClass(), TAG + " onStartCommand");
        // Bounds are loaded before the command is handled, so the immediate updateLocation below
        // already checks against the current course.
        mCourseMapBounds = CourseMapManager.loadExtensiveBounds(mContext);

        if (intent != null) {
            String cmd = intent.getStringExtra(CMD_FLAG);
            if (cmd != null && cmd.equals(CMD_START)) {
                // Sends the last friend fix straight away, before the listeners or the timer
                // produce new ones; on a first start the field is still null and the call does
                // nothing.
                updateLocation(mFriendLocation);
                registerLocationEvent();
                initTimer();
            } else {
                stoppedBySystem();
            }
        } else {
            // Android passes a null intent when it restarts a START_STICKY service after killing
            // it, so a restarted service stays idle until it is started again with CMD_START.
            stoppedBySystem();
        }

        return START_STICKY;
    }

    /**
     * Registers nothing, without any error, unless a location permission is held; each enabled
     * provider reports to this same listener with a 5 s and 10 m minimum, so GPS and network fixes
     * interleave in onLocationChanged.
     */
    private void registerLocationEvent() {
        if (mLocationManager != null) {
            boolean permissionGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GEO_MIN_TIME, GEO_MIN_DISTANCE, this);
                }
                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GEO_MIN_TIME, GEO_MIN_DISTANCE, this);
                }
            }
        }
    }

    /**
     * Asks for the best currently enabled provider that meets fine accuracy, low power, altitude,
     * bearing and speed support, and no cost.
     */
    private String getLocationProvider() {
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
        locationCriteria.setAltitudeRequired(true);
        locationCriteria.setBearingRequired(true);
        locationCriteria.setSpeedRequired(true);
        locationCriteria.setCostAllowed(false);
        return mLocationManager.getBestProvider(locationCriteria, true);
    }

    /**
     * Shared teardown for unknown commands and for onDestroy, so its "unknown cmd" log line also
     * appears on a normal destroy.
     */
    private void stoppedBySystem() {
        ActiveLog.d(this.getClass(), TAG + " unknown cmd for UpdateLocationService");
        clearSensor();
        clearTimer();
    }

    /**
     * removeUpdates is called only under the same permission check used when registering.
     */
    private void clearSensor() {
        if (mLocationManager != null) {
            boolean permissionGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                mLocationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        stoppedBySystem();
        ActiveLog.d(this.getClass(), TAG + " onDestroy");
        super.onDestroy();
    }


    @Override
    public void onLocationChanged(Location location) {
        ActiveLog.d(this.getClass(), TAG + " onLocationChanged " + location);
        if (isEnoughAccuracy(location)) {
            updateLocation(location);
        } else {
            ActiveLog.d(this.getClass(), TAG + " the location has not enough accuracy.");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        ActiveLog.d(this.getClass(), TAG + " onStatusChanged " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        ActiveLog.d(this.getClass(), TAG + " onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        ActiveLog.d(this.getClass(), TAG + " onProviderDisabled " + provider);
    }

    /**
     * Great-circle distance through SphericalUtil; the result is true at GEO_MIN_DISTANCE (10 m)
     * or more, so 12.4 m gives true and 8 m gives false; a null on either side gives false.
     */
    private boolean isOverDistanceInterval(Location loc1, Location loc2) {
        if (loc1 == null || loc2 == null) {
            return false;
        }
        LatLng start = new LatLng(loc1.getLatitude(), loc1.getLongitude());
        LatLng end = new LatLng(loc2.getLatitude(), loc2.getLongitude());
        double distance = SphericalUtil.computeDistanceBetween(start, end);
        return GEO_MIN_DISTANCE <= distance;
    }

    /**
     * A null fix or null bounds counts as outside.
     */
    public boolean isLocationInBounds(@Nullable Location location, @Nullable LatLngBounds bounds) {
        if (location == null || bounds == null) {
            return false;
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        return bounds.contains(latLng);
    }

    /**
     * Out-of-bounds fixes return before any field changes, so neither stored fix ever holds a
     * position off the course.
     */
    private void updateLocation(@Nullable Location currentLocation) {
        if (currentLocation == null) {
            return;
        }
        ActiveLog.d(this.getClass(), TAG + " updateLocation prepare location: " + currentLocation);
        boolean isInBounds = isLocationInBounds(currentLocation, mCourseMapBounds);
        ActiveLog.d(this.getClass(), TAG + " current location is in course map bounds: " + isInBounds);
        if (!isInBounds) {
            return;
        }

        ActiveLog.d(this.getClass(), TAG + " updateLocation " + currentLocation);
        String participantId = null, userId = null;
        //Update Location in FriendManager
        if (FriendManager.isFriendFinderEnabled(mContext)) {
            mFriendLocation = currentLocation;
            userId = FriendManager.loadFacebookUserId();
        }
        //Update Location in ParticipantManager
        if (ParticipantManager.isGpsTrackingEnabled(mContext) && (mParticipantLocation == null || isValidLocation(currentLocation))) {
            mParticipantLocation = currentLocation;
            participantId = ParticipantManager.loadMyParticipantId(mContext);
        }

        // One request carries both ids; either one is null when its feature is off, and the
        // participant id is also null when the fix was rejected.
        if (!TextUtils.isEmpty(participantId) || !TextUtils.isEmpty(userId)) {
            DeviceManager.uploadMyLocation(participantId, userId, currentLocation).subscribe(new LogSubscriber(TAG));
        }

        // Runs for every in-bounds fix, whether or not anything was uploaded.
        mXtifyLocation.updateLocation(currentLocation, new XtifyLocation.LocationUpdateListener() {

            @Override
            public void onUpdateComplete(boolean result, Location location) {
                ActiveLog.d(this.getClass(), TAG + " XtifyLocation result: " + result + ", location: " + location);
            }
        });
    }

    private boolean isValidLocation(Location currentLocation) {
        return isValidTime(currentLocation) && isOverDistanceInterval(mParticipantLocation, currentLocation);
    }

    /**
     * A fix is fresh while its own timestamp plus 60 s is still ahead of the device clock: one
     * stamped 45 s ago passes, and one stamped 65 s ago fails.
     */
    private boolean isValidTime(Location currentLocation) {
        if (currentLocation == null) {
            return false;
        }

        long geoTime = currentLocation.getTime();
        DateTime dateTime = new DateTime(geoTime);
        DateTime validTime = dateTime.plusSeconds(60);
        return validTime.isAfterNow();
    }

    private boolean isEnoughAccuracy(Location loc) {
        return loc != null && loc.getAccuracy() <= VALID_ACCURACY;
    }

    /**
     * Returned from onBind; getService hands bound clients the running service itself, so they can
     * call its public methods such as isLocationInBounds.
     */
    public class LocalBinder extends Binder {
        public UpdateLocationService getService() {
            return UpdateLocationService.this;
        }
    }
}
