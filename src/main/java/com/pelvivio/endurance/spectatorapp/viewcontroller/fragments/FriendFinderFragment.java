/*
 * Shows the user's friends as a list and as markers on a Google map, with a switch that turns
 * location sharing on and off. When the map is ready and a Facebook access token exists,
 * fetchFriends loads the friend list and mFriendListObserver hands it to showInfo. showInfo then
 * rebuilds mData, mFriendListCache and the markers in mFriendMarkersCache. While sharing is
 * enabled and the fragment is resumed, a Timer polls friend locations every 10 seconds, and
 * mLocationsObserver moves the cached markers. A switch change asks for location permission before
 * the server call, and mStatusObserver either commits the new state or rolls the switch back;
 * local broadcasts trigger refetches.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.FavoriteListItem;
import com.pelvivio.endurance.spectatorapp.model.Friend;
import com.pelvivio.endurance.spectatorapp.model.event.CourseMapManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.event.PermissionManager;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderMethod;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderStatus;
import com.pelvivio.endurance.spectatorapp.model.map.GeolocationMarker;
import com.pelvivio.endurance.spectatorapp.model.map.GeolocationMarkerOptions;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendFinderEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.LocationEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.PeopleEntity;
import com.pelvivio.endurance.spectatorapp.model.tasks.MarkerIconLoadTask;
import com.pelvivio.endurance.spectatorapp.utils.CircleTransform;
import com.pelvivio.endurance.spectatorapp.utils.JavaBeanConverter;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.facebook.AccessToken;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observer;

public class FriendFinderFragment extends FavoritePagerItemBaseFragment {

    private static final String TAG = FriendFinderFragment.class.getSimpleName();

    /**
     * Poll period in milliseconds, 10 * 1000 = 10000; the timer runs its first poll with no delay.
     */
    private static final long LOOP_TIME_FETCH_FRIENDS = 10 * 1000;//10s

    /**
     * Keeps register and unregister calls balanced, so a repeated onResume or onPause never
     * registers or unregisters the receiver twice.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mFriendUpdateReceiver;

    private SwitchCompat mFFEnableBtn;
    /**
     * Last confirmed friend-finder state. It is loaded from storage in initSwitcherStatus,
     * overridden by the server in showInfo, and committed from the switch in updateSwitcher.
     * Marker updates and the poll timer check it before doing anything.
     */
    private boolean mIsFriendFinderEnabled;
    private AccessToken mAccessToken;

    /**
     * Non-null only while polling runs; startLoopFetchFriendsLocation cancels any previous timer
     * first, so at most one exists.
     */
    private Timer mLoopFetchFriendsTimer = null;
    private LatLngBounds mCourseMapBounds;

    /**
     * Friends from the last fetched list, keyed by user id, used to match polled locations to
     * friends; null until the first list arrives.
     */
    private Map<String, Friend> mFriendListCache;
    /**
     * At most one map marker per user id, created in onCreateView. MarkerLoadListener also reads
     * it to find the marker a loaded icon belongs to.
     */
    private Map<String, GeolocationMarker> mFriendMarkersCache;

    private Observer<List<PeopleEntity<LocationEntity>>> mLocationsObserver;
    private Observer<FriendFinderEntity> mStatusObserver;
    private Observer<FriendFinderEntity> mFriendListObserver;

    /**
     * Created once, so every icon load task reports to the same weakly held listener.
     */
    private MarkerLoadListener mMarkerLoadListener;

    private FriendManager mFriendManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; onMapReady fetches friends only when this token is present.
        mAccessToken = AccessToken.getCurrentAccessToken();

        initObservers();
        initBroadcastReceiver();
        mMarkerLoadListener = new MarkerLoadListener(this);
        mFriendManager = new FriendManager(mContext);
    }

    /**
     * Builds the three observers once; fetchFriends, updateFriendsLocation and switchLocation
     * subscribe them again on every request.
     */
    private void initObservers() {
        mLocationsObserver = new Observer<List<PeopleEntity<LocationEntity>>>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "update friends location complete: ");
            }

            @Override
            public void onError(Throwable e) {
                // A failed poll is only logged, so markers stay where they were until the next
                // tick.
                Log.d(TAG, "update friends location error: ", e);
            }

            @Override
            public void onNext(List<PeopleEntity<LocationEntity>> data) {
                updateFriendsOnMap(data);
            }
        };

        mStatusObserver = new Observer<FriendFinderEntity>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "switch friend finder complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "switch friend finder error: ", e);
                // The switch has already moved, so its inverse is the last confirmed state.
                // Example: the switch is turned on and the request fails, so the flag becomes
                // false and the switch is set back off. The resulting onCheckedChanged(false)
                // equals the flag, so switchFriendFinderLocation sends nothing.
                mIsFriendFinderEnabled = !mFFEnableBtn.isChecked();
                mFFEnableBtn.setChecked(mIsFriendFinderEnabled);
                refreshInfo();
            }

            @Override
            public void onNext(FriendFinderEntity data) {
                // Only a successful response commits the switch position into state.
                updateSwitcher();
            }
        };

        mFriendListObserver = new Observer<FriendFinderEntity>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "show friend finder complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "show friend finder error: ", e);
                // On a failed list load, refreshInfo runs with the data already held.
                refreshInfo();
            }

            @Override
            public void onNext(FriendFinderEntity data) {
                showInfo(data);
            }
        };
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        if (mAccessToken != null) {
            fetchFriends();
        } else {
            refreshInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        View enablePanel = null;
        if (root != null) {
            enablePanel = root.findViewById(R.id.friend_enable_panel);
            mFFEnableBtn = (SwitchCompat) root.findViewById(R.id.friend_enable_button);
        }
        if (enablePanel != null) {
            enablePanel.setVisibility(View.VISIBLE);
        }
        // Restores the stored state before the listener is attached, so restoring does not send a
        // switch request.
        initSwitcherStatus();
        if (mFFEnableBtn != null) {
            mFFEnableBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchFriendFinderLocation(isChecked);
                }
            });
        }

        // Tapping a row centres the map on that friend only if sharing is on, the friend's marker
        // is visible and their status is not Disabled; otherwise the tap does nothing.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                         @Override
                                         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                             Map<String, Object> data = mData.get(position);
                                             Friend friend = JavaBeanConverter.convertToFriend(data.get("entity"));
                                             if (mIsFriendFinderEnabled &&
                                                 friend != null
                                                 && isFriendShownOnMap(friend)
                                                 && !FriendFinderStatus.Disabled.equals(friend.getStatusType())) {

                                                 moveToLocation(friend.getPosition());
                                             }
                                         }
                                     }
        );
        // The cache is recreated with each view and must exist before any map update or
        // isFriendShownOnMap call.
        mFriendMarkersCache = new HashMap<>();
        return root;
    }

    /**
     * True only when a cached marker exists and its Google marker is visible; a friend with no
     * cached marker counts as not shown.
     */
    public boolean isFriendShownOnMap(Friend friend) {
        boolean isShown = false;
        GeolocationMarker geoMarker = mFriendMarkersCache.get(friend.getUserId());
        if (geoMarker != null) {
            Marker marker = geoMarker.getMarker();
            if (marker != null && marker.isVisible()) {
                isShown = true;
            }
        }
        return isShown;
    }

    @Override
    protected void initEmptyView(View root) {
        super.initEmptyView(root);
        if (mEmptyView != null) {
            ((TextView) mEmptyView.findViewById(R.id.empty_description)).setText(R.string.friend_empty_description);
            ((TextView) mEmptyView.findViewById(R.id.empty_summary)).setText(R.string.friend_empty_summary);
        }
    }

    /**
     * Pans without changing zoom; does nothing when the map or the position is missing.
     */
    private void moveToLocation(LatLng latLng) {
        if (mGoogleMap != null && latLng != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public void onResume() {
        // The receiver and polling are tied to the resumed lifecycle; polling starts only if
        // sharing is enabled.
        super.onResume();
        registerReceiver();
        startLoopFetchFriendsLocation();
    }

    @Override
    public void onPause() {
        // Undoes onResume in reverse order: the timer stops before the receiver is removed.
        stopLoopFetchFriendsLocation();
        unregisterReceiver();
        super.onPause();
    }

    /**
     * Converts the response into list rows and, as a side effect, replaces the friend cache and
     * updates each friend's marker.
     */
    private List<Map<String, Object>> buildFriendList(FriendFinderEntity data) {
        List<Object> favoriteList = new ArrayList<>();
        if (data != null && data.getFriends() != null) {
            // The cache is replaced only when the response carries a friend list; otherwise the
            // old cache stays and an empty row list is returned.
            mFriendListCache = new HashMap<>();//clear cache
            for (FriendEntity friendEntity : data.getFriends()) {
                Friend friend = new Friend(friendEntity);
                mFriendListCache.put(friend.getUserId(), friend);
                updateFriendOnMap(friend);
                FavoriteListItem item = new FavoriteListItem(friend);
                item.setDesc(friend.getStatus(mContext));
                item.setAction(null);
                favoriteList.add(item);
            }
        }
        return JavaBeanConverter.convertToMapList(favoriteList);
    }

    /**
     * Has three outcomes while sharing is on. A cached marker whose friend is Disabled or has no
     * location is removed from map and cache. A cached marker with a location is moved and its
     * icon reloaded. Otherwise a new marker is created and cached only if one was actually made.
     */
    private void updateFriendOnMap(Friend friend) {
        if (friend != null && mIsFriendFinderEnabled) {
            GeolocationMarker cacheMarker = mFriendMarkersCache.get(friend.getUserId());
            if (cacheMarker != null) {
                Location location = friend.getLocation();
                if (FriendFinderStatus.Disabled.equals(friend.getStatusType()) || location == null) {
                    mFriendMarkersCache.remove(friend.getUserId());
                    cacheMarker.remove();
                } else {
                    cacheMarker.setLocation(location);
                    updateMarkerIcon(friend);
                }

            } else {
                GeolocationMarker marker = showFriendOnMap(friend, mGoogleMap);
                if (marker != null) {
                    mFriendMarkersCache.put(friend.getUserId(), marker);
                }
            }
        }
    }

    /**
     * Writes polled locations into the cached Friend objects matched by id; ids not in
     * mFriendListCache are skipped, so friends absent from the last list fetch get no marker.
     */
    private void updateFriendsOnMap(List<PeopleEntity<LocationEntity>> friendLocationList) {
        if (mIsFriendFinderEnabled && friendLocationList != null && !friendLocationList.isEmpty()) {
            for (PeopleEntity<LocationEntity> friendLocation : friendLocationList) {
                String id = friendLocation.getId();
                if (!TextUtils.isEmpty(id)) {
                    Friend friend = mFriendListCache.get(id);
                    if (friend != null) {
                        friend.setLocation(friendLocation.getLocation());
                        updateFriendOnMap(friend);
                    }
                }
            }
        }
    }

    /**
     * Makes a marker only when the switch is checked, the map exists, and the friend has a
     * location with location sharing enabled. MarkerLoadListener finds the marker by user id in
     * mFriendMarkersCache, so the icon lands only once the caller has cached the returned marker.
     */
    private GeolocationMarker showFriendOnMap(Friend friend, GoogleMap googleMap) {
        if (mFFEnableBtn.isChecked() && googleMap != null &&
            friend != null &&
            friend.getLocation() != null && friend.isEnabledLocation()) {
            GeolocationMarker geoMarker = addGeolocationMarker(friend.getLocation(), friend.getName(), googleMap);
            updateMarkerIcon(friend);
            return geoMarker;
        }
        return null;
    }

    /**
     * Each GeolocationMarker pairs a Google marker with a circle, both built from one options
     * object.
     */
    private GeolocationMarker addGeolocationMarker(Location location, String title, GoogleMap googleMap) {
        GeolocationMarker marker = null;
        if (location != null && googleMap != null) {

            GeolocationMarkerOptions options = new GeolocationMarkerOptions().location(location).title(title);

            Marker googleMarker = googleMap.addMarker(options.getMarkerOptions());
            Circle circle = googleMap.addCircle(options.getCircleOptions());


            marker = new GeolocationMarker(googleMarker, circle);
        }
        return marker;
    }

    /**
     * When the id is not in the cache, friend stays null and the overload above returns null.
     */
    private GeolocationMarker showFriendOnMap(PeopleEntity<LocationEntity> friendLocation, GoogleMap googleMap) {
        GeolocationMarker marker = null;
        if (mFriendListCache != null && !mFriendListCache.isEmpty() &&
            friendLocation != null) {
            String id = friendLocation.getId();
            if (!TextUtils.isEmpty(id)) {
                Friend friend = mFriendListCache.get(id);
                if (friend != null) {
                    friend.setLocation(friendLocation.getLocation());
                }
                marker = showFriendOnMap(friend, googleMap);
            }
        }
        return marker;
    }

    /**
     * The task is keyed by user id so the listener can find the marker. CircleTransform gets true
     * for offline friends, which styles their avatar differently from online ones.
     */
    private void updateMarkerIcon(Friend friend) {
        if (friend != null) {
            int size = getResources().getDimensionPixelSize(R.dimen.favorite_map_marker_size);
            new MarkerIconLoadTask(mContext,
                                   friend.getUserId(),
                                   size,
                                   new CircleTransform(mContext, !friend.isOnline()),
                                   mMarkerLoadListener).execute(friend.getAvatar());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        clearFriendsOnMap();
        fetchFriends();
    }

    private void showInfo(FriendFinderEntity data) {
        // The response may arrive after the fragment is detached; it is then ignored.
        if (this.isAdded()) {
            mFriendManager.readAllFriendsAccept();
            if (data != null) {
                boolean isEnabled = data.isEnabledLocation();
                // The server state overrides the local one. Example: the local state is false and
                // the server reports true, so true is saved, the service is started and polling
                // begins. The flag changes before setChecked, so the listener sees equal values
                // and sends no request.
                if (isEnabled != mIsFriendFinderEnabled) {
                    mIsFriendFinderEnabled = isEnabled;
                    saveStatus(mIsFriendFinderEnabled);
                    switchService(mIsFriendFinderEnabled);
                    startLoopFetchFriendsLocation();
                }
                if (mFFEnableBtn != null) {
                    mFFEnableBtn.setChecked(mIsFriendFinderEnabled);
                }
                List<Map<String, Object>> list = buildFriendList(data);
                // mData is refilled in place when it exists, so it stays the same list object.
                if (mData != null) {
                    mData.clear();
                    mData.addAll(list);
                } else {
                    mData = list;
                }
                refreshInfo();
            }
            // Runs even when the response is null.
            updateUnreadIndicator();
        }
    }

    /**
     * Called on a successful switch request; the switch position becomes the new state. Turning
     * off clears markers and stops polling, while turning on starts polling. switchService only
     * ever starts the service, so disabling leaves it as it is here.
     */
    private void updateSwitcher() {
        if (this.isAdded() && mFFEnableBtn != null) {
            mIsFriendFinderEnabled = mFFEnableBtn.isChecked();

            if (!mIsFriendFinderEnabled) {
                clearFriendsOnMap();
                stopLoopFetchFriendsLocation();
            } else {
                startLoopFetchFriendsLocation();
            }

            saveStatus(mIsFriendFinderEnabled);
            switchService(mIsFriendFinderEnabled);
            if (!mIsFriendFinderEnabled) {
                clearFriendsOnMap();
            }
        }
    }

    private void clearFriendsOnMap() {
        // Without a map the cache is left untouched.
        if (mGoogleMap != null) {
            for (GeolocationMarker marker : mFriendMarkersCache.values()) {
                if (marker != null) {
                    marker.remove();
                }
            }
            mFriendMarkersCache.clear();
        }
    }

    private void fetchFriends() {
        bindOnUI(FriendManager.loadFriends(mContext, true))
            .subscribe(mFriendListObserver);
    }

    /**
     * Ids come from the current list rows, so nothing is polled before a list has loaded. An empty
     * id list sends no request. This runs on the Timer's thread.
     */
    private void updateFriendsLocation() {
        List<String> friendIds = FriendManager.buildFriendIds(mData);
        if (friendIds != null && !friendIds.isEmpty()) {
            bindOnUI(FriendManager.loadFriendLocation(friendIds))
                .subscribe(mLocationsObserver);
        }
    }

    private void switchFriendFinderLocation(final boolean isEnabled) {
        // Ignoring an unchanged state also swallows the setChecked calls that code makes after it
        // updates the flag. Enabling needs location permission first, while disabling goes
        // straight to the server.
        if (isEnabled != mIsFriendFinderEnabled) {// do not handle the same status
            if (isEnabled) {
                checkLocationPermission();
            } else {
                switchLocation(isEnabled);
            }
        }
    }

    private void checkLocationPermission() {
        PermissionManager.requestPermission(
            Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION),
            new PermissionManager.PermissionCallback() {
                @Override
                public void onAllow() {
                    enableFriendFinderLocation();

                }

                @Override
                public void onDeny() {
                    if (mFFEnableBtn != null) {
                        mFFEnableBtn.setChecked(false);
                    }
                }
            });
    }

    private void enableFriendFinderLocation() {
        switchLocation(true);
    }

    private void switchLocation(boolean isEnabled) {
        bindOnUI(FriendManager.switchLocationEnabled(mContext, isEnabled))
            .subscribe(mStatusObserver);
    }

    private void startLoopFetchFriendsLocation() {
        if (mIsFriendFinderEnabled) {
            // Cancels any running timer before scheduling a new one at delay 0 with a 10000 ms
            // period.
            stopLoopFetchFriendsLocation();
            mLoopFetchFriendsTimer = new Timer();
            mLoopFetchFriendsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateFriendsLocation();
                }
            }, 0, LOOP_TIME_FETCH_FRIENDS);
        }
    }

    private void stopLoopFetchFriendsLocation() {
        if (mLoopFetchFriendsTimer != null) {
            // Timer.cancel stops future runs but does not interrupt a run already in progress.
            mLoopFetchFriendsTimer.cancel();
            mLoopFetchFriendsTimer = null;
        }
    }

    private void saveStatus(boolean isEnabled) {
        // The same "FriendFinderEnabled" key is read back in initSwitcherStatus.
        StorageUtils.saveBoolean(mContext, "FriendFinderEnabled", isEnabled);
    }

    /**
     * Restores the stored state into the switch and the flag, saves it again, and starts the
     * upload service if it is enabled.
     */
    private void initSwitcherStatus() {
        Boolean isEnabled = StorageUtils.loadBoolean(mContext, "FriendFinderEnabled");
        mFFEnableBtn.setChecked(isEnabled);
        mIsFriendFinderEnabled = isEnabled;
        saveStatus(isEnabled);
        switchService(isEnabled);
    }

    /**
     * Only starts the service; a false argument does nothing.
     */
    private void switchService(boolean isEnabled) {
        if (isEnabled) {
            startFriendFinderService();
        }
    }

    private void startFriendFinderService() {

        Log.d(TAG, TAG + " startFriendFinderService");
        // The upload service starts only once course bounds are known; onBoundsParsedComplete
        // starts it later when they arrive.
        if (mCourseMapBounds != null) {
            DeviceManager.startUploadLocationService(mContext);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the timer here too, in case it was started after onPause.
        stopLoopFetchFriendsLocation();
        super.onDestroy();
    }


    private void initBroadcastReceiver() {
        // Refetches the friend list for the Enabled, Disabled and Accept methods and ignores every
        // other method type.
        mFriendUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String method = intent.getStringExtra("FriendMethod");
                FriendFinderMethod m = FriendManager.getMethodType(method);
                switch (m) {
                    case Enabled:
                    case Disabled:
                    case Accept:
                        fetchFriends();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mFriendUpdateReceiver, new IntentFilter("com.pelvivio.broadcast.update_friend"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mFriendUpdateReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onBoundsParsedComplete(LatLngBounds courseMapBounds) {
        mCourseMapBounds = courseMapBounds;
        CourseMapManager.saveCourseMapBounds(mContext, courseMapBounds);
        if (mIsFriendFinderEnabled) {
            startFriendFinderService();
        }
    }

    /**
     * Static and weakly referenced, so a pending icon load does not keep the fragment alive.
     */
    private static class MarkerLoadListener implements MarkerIconLoadTask.MarkerIconLoadListener {
        private WeakReference<FriendFinderFragment> mWeakFriendFinderFragment;

        public MarkerLoadListener(FriendFinderFragment friendFinderFragment) {
            this.mWeakFriendFinderFragment = new WeakReference<>(friendFinderFragment);
        }

        @Override
        public void onLoadCompleted(String id, Bitmap bitmap) {
            FriendFinderFragment friendFinderFragment = mWeakFriendFinderFragment.get();
            if (friendFinderFragment != null) {
                // If the friend's marker was removed while the icon loaded, the lookup fails and
                // the result is dropped.
                GeolocationMarker geoMarker = friendFinderFragment.mFriendMarkersCache.get(id);
                if (geoMarker != null) {
                    Marker marker = geoMarker.getMarker();
                    if (marker != null) {
                        if (bitmap != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        } else {
                            // A failed load (null bitmap) falls back to the default avatar.
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.default_avatar));
                        }
                    }
                }
            }
        }
    }

}
