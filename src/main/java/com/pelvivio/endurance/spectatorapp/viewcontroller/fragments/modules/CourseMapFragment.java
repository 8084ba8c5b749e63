/*
 * Shows an event course on a Google map, with hotspot markers, filters, participants, friends and
 * a details panel. Setup starts in onCreateView, which asks for the map asynchronously. onMapReady
 * then builds the details panel and click handlers, and starts a KmlParseTask with this fragment
 * as listener. The listener overrides below fill the marker, filter and menu maps and record the
 * start and finish positions and the course bounds. Participants are drawn through CourseMap when
 * course tracking is enabled, and friends appear as marker-plus-circle pairs refreshed by a 15
 * second timer. Lifecycle callbacks connect the location client, register a local broadcast
 * receiver and pause or resume tracking. Because onStart and onResume can run before the map
 * exists, most steps check mGoogleMap or mCourseMap for null first.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.CourseMap;
import com.pelvivio.endurance.spectatorapp.model.CourseMapReadyCallback;
import com.pelvivio.endurance.spectatorapp.model.Friend;
import com.pelvivio.endurance.spectatorapp.model.HotSpotFilter;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.event.CourseMapFilterManager;
import com.pelvivio.endurance.spectatorapp.model.event.CourseMapManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderMethod;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderStatus;
import com.pelvivio.endurance.spectatorapp.model.map.CourseMapParserListener;
import com.pelvivio.endurance.spectatorapp.model.map.GeolocationMarker;
import com.pelvivio.endurance.spectatorapp.model.map.GeolocationMarkerOptions;
import com.pelvivio.endurance.spectatorapp.model.map.HotSpotTarget;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ExtParamsEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendFinderEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.tasks.KmlParseTask;
import com.pelvivio.endurance.spectatorapp.model.tasks.MarkerIconLoadTask;
import com.pelvivio.endurance.spectatorapp.utils.CircleTransform;
import com.pelvivio.endurance.spectatorapp.utils.DensityUtils;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.utils.ImageUtils;
import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.OfflineMapActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.ParticipantDetailsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.BaseEventFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.EventWebViewClient;
import com.ekito.simpleKML.map.IconStyler;
import com.ekito.simpleKML.map.MarkerDetails;
import com.ekito.simpleKML.map.StyleMarker;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observer;

/**
 * Acts as its own map-ready callback, KML parser listener and location client callback. The
 * connection callbacks are empty; the client is read only in getMyLocation for the last known
 * position.
 */
public class CourseMapFragment extends BaseEventFragment implements OnMapReadyCallback, CourseMapParserListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = CourseMapFragment.class.getSimpleName();
    private static final String UTF_8 = "UTF-8";
    private static final String TEXT_HTML = "text/html";
    private static final String FRIEND_MARKER_SNIPPET = "friend";
    /**
     * Six placeholders, in order: source latitude, longitude and label, then target latitude,
     * longitude and label. Filled with Locale.US in directionsFromUrl.
     */
    private static final String REDIRECTION_TEMPLATE = "http://maps.google.com/maps?f=d&saddr=%f,%f(%s)&daddr=%f,%f(%s)";
    /**
     * The pixel value is twice the course_map_details_padding dimension. The title div is placed
     * inside the description div built from the next template.
     */
    private static final String DETAIL_TITLE_TEMPLATE = "<div style='font-weight: bold; font-size: larger; margin-bottom: %dpx;'>%s</div>";
    /**
     * Both pixel values are the padding dimension itself. The body is the title div followed by
     * the raw marker description.
     */
    private static final String DETAIL_DESCRIPTION_TEMPLATE = "<div style='padding: %dpx; margin-left: %dpx'>%s</div>";
    private static final int EXPAND_COLLAPSE_SPEED = 600; // ms
    private static final int SHOW_HIDE_SPEED = 500; // ms
    /**
     * Expanded panel height, converted to pixels in initDetails. The collapsed height comes from
     * the layout instead.
     */
    private static final int DETAILS_MAX_HEIGHT = 450; // dp
    /**
     * Period of the friend fetch timer. The first fetch runs at once, with no delay.
     */
    private static final long LOOP_TIME_FETCH_FRIENDS = 15 * 1000L; // ms
    /**
     * Label shown for the source point in the directions URL.
     */
    private static final String MY_LOCATION = "My Location";
    /**
     * initFilters places dynamic filter items just before this order value, so they come ahead of
     * items at 1000 or higher.
     */
    private static final int DEFAULT_MENU_ORDER = 1000;

    private View mRoot;
    /**
     * Module parameters parsed from the "module" argument. Stays null if parsing fails or yields
     * nothing; initFilters then falls back to KML style filters.
     */
    ExtParamsEntity mConfig;
    private Context mContext;
    private CircleTransform mCircleTransform;

    private GoogleMap mGoogleMap;
    private Timer mLoopFetchFriendsTimer = null;
    /**
     * Friend markers keyed by user id. The same id is handed to MarkerIconLoadTask, and
     * MarkerLoadListener uses it to find the marker whose icon to set.
     */
    private Map<String, GeolocationMarker> mFriendMarkersCache;
    private GoogleApiClient mGoogleApiClient;
    private CourseMap mCourseMap;

    /**
     * Last tapped hotspot marker. The hide animation uses it to refill the panel, and
     * directionsFromUrl uses it as the route target.
     */
    private Marker mSelectedMarker;
    /**
     * Details per KML marker, filled by bindDetails. Created in initKml, so it is null until the
     * map is ready.
     */
    private Map<Marker, MarkerDetails> mMarkerDetailsMap;

    /**
     * Filter id to its markers. Each list starts empty in initFilters and is handed out by
     * getMarkerFilter; switchHotspot toggles every marker in it.
     */
    private Map<String, List<Marker>> mFilterMap;
    /**
     * Filter id to its menu item, so icons loaded later can be set on the item.
     */
    private Map<String, MenuItem> mFilterMenuMap;
    /**
     * Replaced wholesale by the parser result in onMarkerParsedComplete; keys are the ids that
     * icon loads report back.
     */
    private Map<String, HotSpotFilter> mHotSpotFilterMap;
    private MarkerLoadListener mMarkerLoadListener;
    private CourseMapFilterManager mFilterManager;
    /**
     * Holds the hotspot targets given to image loading. Picasso keeps targets only weakly, so this
     * list keeps them alive until their bitmaps arrive.
     */
    private List<HotSpotTarget> mHotSpotTargetList;
    /**
     * Same role as mHotSpotTargetList, for the landmarker menu icon targets.
     */
    private List<MenuTarget> mMenuTargetList;

    /**
     * Position of the first hotspot whose title starts with "start"; stays null if there is none,
     * and then the Start menu item does nothing.
     */
    private LatLng mStartLocation;
    private LatLng mFinishLocation;
    /**
     * Read from storage once per view creation; a change made elsewhere is not seen until the view
     * is rebuilt.
     */
    private boolean mIsFriendFindEnable;

    /**
     * Course points from the parser, passed to CourseMap when participants are placed on the
     * course.
     */
    private List<Location> mCourseLocations;

    // marker detail elements
    private View mDetails;
    private View mDetailsButtons;
    private RelativeLayout.LayoutParams mDetailsLayout;
    /**
     * Collapsed height taken from the layout. The click listener compares the current height with
     * it to tell collapsed from expanded.
     */
    private int mDetailsOriginHeight;
    private TextView mDetailsCategory;
    private TextView mDetailsName;
    private WebView mDetailsDescription;
    private ImageView mDetailsThumbnail;
    private Button mDetailsDirection;
    private Button mDetailsUrl;
    private TranslateAnimation mShowAnim;
    private TranslateAnimation mHideAnim;
    private View.OnClickListener mDetailsClickListener;
    /**
     * Set when a marker is tapped while the panel is showing. When the hide animation ends, the
     * panel is filled for mSelectedMarker and shown again, then the flag is cleared.
     */
    private boolean mIsUpdateDetails;

    /**
     * Submenu of the options item. It is null until onCreateOptionsMenu runs, and initFilters adds
     * nothing while it is null.
     */
    private Menu mMenuOptions;
    private BroadcastReceiver mPeopleUpdateReceiver;
    /**
     * Keeps registerReceiver and unregisterReceiver from pairing up wrongly across repeated resume
     * and pause calls.
     */
    private boolean mIsReceiverRegistered;

    private Observer<FriendFinderEntity> mFriendUpdateObserver;
    private Observer<List<ParticipantEntity>> mParticipantsLocationObserver;
    private Observer<List<ParticipantEntity>> mParticipantUpdateObserver;

    /**
     * Opens an analytics session, closed again in onDestroy, and parses the module config before
     * any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onStartSession(getContext());
        initConfig();
    }

    /**
     * Any parse exception is only logged, so mConfig keeps its earlier value, null on first
     * creation.
     */
    private void initConfig() {
        String moduleJson = getArguments().getString("module");
        try {
            ConfigEntity.ModulesEntity modules = new Gson().fromJson(moduleJson, ConfigEntity.ModulesEntity.class);
            if (modules != null) {
                mConfig = modules.getParams();
            }
        } catch (Exception ex) {
            Log.d(TAG, "initConfig failed: ", ex);
        }
    }

    /**
     * Builds the shared collections and listeners before returning. The map callback, the timer
     * and the receiver all rely on them once onMapReady and onResume run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mContext = getActivity();
        mFilterManager = new CourseMapFilterManager(mContext);
        mCircleTransform = new CircleTransform(mContext);

        mRoot = inflater.inflate(R.layout.fragment_course_map, container, false);

        // The map is a child fragment declared in the layout. If it is not found, onMapReady never
        // runs and the map-dependent fields stay null.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.endurance_map);
        if (mapFragment != null) {
            // onMapReady below carries out the map-dependent setup once the map is available.
            mapFragment.getMapAsync(new CourseMapReadyCallback(this));
        }

        mFriendMarkersCache = new HashMap<>();
        mHotSpotFilterMap = new HashMap<>();
        mHotSpotTargetList = new ArrayList<>();
        mMenuTargetList = new ArrayList<>();

        // When false, updateFriendsOnMap ignores every friend update, so no friend markers appear.
        mIsFriendFindEnable = StorageUtils.loadBoolean(mContext, "FriendFinderEnabled");

        initGoogleApiClient();
        initListener();
        initObserver();
        // The receiver object must exist before onResume registers it.
        initBroadcastReceiver();
        return mRoot;
    }

    /**
     * Built once and reused. It is connected in onStart and disconnected in onStop.
     */
    private void initGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    private void initObserver() {
        // Handles detail loads for participants: the data is stored first, so storage holds the
        // latest copy, and then drawn.
        mParticipantUpdateObserver = new Observer<List<ParticipantEntity>>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "update participants on map complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "update participants on map error: ", e);
            }

            @Override
            public void onNext(List<ParticipantEntity> data) {
                ParticipantManager.saveOrUpdateParticipants(mContext, data);
                updateParticipantsOnMap(data);
            }
        };

        mFriendUpdateObserver = new Observer<FriendFinderEntity>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "update friends on map complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "update friends on map error: ", e);
            }

            @Override
            public void onNext(FriendFinderEntity data) {
                updateFriendsOnMap(data);
            }
        };

        // Handles live location tracking. On error it falls back to the stored participants, so
        // the map still shows the last known data.
        mParticipantsLocationObserver = new Observer<List<ParticipantEntity>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                List<ParticipantEntity> participants = ParticipantManager.loadParticipantEntitiesFromStorage(mContext);
                updateParticipantsOnMap(participants);
            }

            @Override
            public void onNext(List<ParticipantEntity> data) {
                updateParticipantsOnMap(data);
            }
        };
    }

    private void initListener() {
        // The icon tasks hold this listener, which reaches the fragment only through a weak
        // reference.
        mMarkerLoadListener = new MarkerLoadListener(this);
    }

    /**
     * Works only while attached, with friend finding enabled and location sharing enabled in the
     * data. A cached friend with a location and a status other than Disabled is moved and its icon
     * reloaded. A cached friend that is Disabled or has no location loses its marker and cache
     * entry. An uncached friend that is not Disabled is rendered. For example, a friend seen for
     * the first time with status Enabled gets a new marker; the next update with status Disabled
     * removes it.
     */
    private void updateFriendsOnMap(FriendFinderEntity data) {
        if (isAdded() && mIsFriendFindEnable && data != null && data.isEnabledLocation()) {
            List<FriendEntity> friendList = data.getFriends();
            if ((friendList != null) && (!friendList.isEmpty())) {
                try {
                    for (FriendEntity friendEntity : friendList) {
                        Friend friend = new Friend(friendEntity);
                        GeolocationMarker cacheMarker = mFriendMarkersCache.get(friend.getUserId());
                        if (cacheMarker != null) {
                            Location location = friend.getLocation();
                            if (!FriendFinderStatus.Disabled.equals(friend.getStatusType()) && (location != null)) {
                                cacheMarker.setLocation(location);
                                updateMarkerIcon(friend);
                            } else {
                                cacheMarker.remove();
                                mFriendMarkersCache.remove(friend.getUserId());
                            }
                        } else if (!FriendFinderStatus.Disabled.equals(friend.getStatusType())) {
                            renderFriend(friendEntity);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Skipped until the map has created mCourseMap, or when course tracking is turned off in the
     * configuration.
     */
    private void updateParticipantsOnMap(List<ParticipantEntity> participants) {
        if (mCourseMap != null && Configuration.isEnableCourseTracking(mContext)) {
            mCourseMap.updateParticipants(participants);
        }
    }

    private void showParticipantsOnMap() {
        if (mCourseMap != null && Configuration.isEnableCourseTracking(mContext)) {
            mCourseMap.showParticipantsOnCourse(mCourseLocations);
        }
    }

    /**
     * Draws stored participants without waiting for the network, then requests fresh details for
     * them, then connects the location client. Before the map is ready the drawing step has no
     * effect.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateMarkers();
        updateParticipants();
        connectGoogleApiClient();
    }

    @Override
    public void onStop() {
        disconnectGoogleApiClient();
        super.onStop();
    }

    private void connectGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    private void disconnectGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Runs only when an unread flag is set. It then requests details for all stored participants,
     * not only the unread ones.
     */
    private void updateParticipants() {
        if (ParticipantManager.hasUnreadParticipant(mContext)) {
            List<Participant> participants = ParticipantManager.loadParticipantsFromStorage(mContext);
            if (participants != null && !participants.isEmpty()) {
                List<String> participantIds = new ArrayList<>();
                for (Participant participant : participants) {
                    participantIds.add(participant.getParticipantId());
                }
                bindOnUI(ParticipantManager.loadParticipantDetails(mContext, participantIds))
                        .subscribe(mParticipantUpdateObserver);
            }
        }
    }

    /**
     * Null entries in storage are skipped. An empty or missing list changes nothing on the map.
     */
    private void updateMarkers() {
        List<Participant> data = ParticipantManager.loadParticipantsFromStorage(mContext);
        if (data != null && !data.isEmpty()) {
            List<ParticipantEntity> participants = new ArrayList<>();
            for (Participant item : data) {
                if (item != null) {
                    participants.add(item.getParticipantEntity());
                }
            }
            if (mCourseMap != null && Configuration.isEnableCourseTracking(mContext)) {
                mCourseMap.updateParticipants(participants);
            }
        }
    }

    private void updateParticipantsLocation() {
        bindOnUI(ParticipantManager.trackParticipantLocation(mContext))
                .subscribe(mParticipantsLocationObserver);
    }

    /**
     * startLoopFetchFriends does nothing before the map exists; in that case onMapReady starts the
     * loop through initFriendFinder.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        startLoopFetchFriends();
        updateParticipantsLocation();
        resumeTracking();
    }

    /**
     * Undoes onResume in reverse order, so the timer cannot fire while the fragment is paused.
     */
    @Override
    public void onPause() {
        pauseTracking();
        stopLoopFetchFriends();
        unregisterReceiver();
        super.onPause();
    }

    private void pauseTracking() {
        if (mCourseMap != null) {
            mCourseMap.pauseTracking();
        }
    }

    private void resumeTracking() {
        if (mCourseMap != null) {
            mCourseMap.resumeTracking();
        }
    }

    /**
     * Only the two update actions are listened for. The flag prevents registering twice.
     */
    private void registerReceiver() {
        if (!mIsReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelvivio.broadcast.update_participant");
            filter.addAction("com.pelvivio.broadcast.update_friend");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mPeopleUpdateReceiver, filter);
            mIsReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPeopleUpdateReceiver);
            mIsReceiverRegistered = false;
        }
    }

    /**
     * A participant update reloads that one participant by id. A friend update fetches friends at
     * once for the methods Accept, Disabled and Enabled; any other method is ignored.
     */
    private void initBroadcastReceiver() {
        mPeopleUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.pelvivio.broadcast.update_participant":
                        String participantId = intent.getStringExtra("ParticipantId");
                        updateParticipantById(participantId);
                        break;
                    case "com.pelvivio.broadcast.update_friend":
                        String method = intent.getStringExtra("FriendMethod");
                        FriendFinderMethod methodType = FriendManager.getMethodType(method);
                        switch (methodType) {
                            case Accept:
                            case Disabled:
                            case Enabled:
                                fetchFriends();
                                break;
                        }
                        break;
                }
            }
        };
    }

    /**
     * An empty or missing id is ignored.
     */
    private void updateParticipantById(String participantId) {
        if (!TextUtils.isEmpty(participantId)) {
            refreshParticipantById(participantId);
        }
    }

    private void refreshParticipantById(String participantId) {
        bindOnUI(ParticipantManager.loadParticipantDetails(mContext, participantId))
                .subscribe(mParticipantUpdateObserver);
    }

    /**
     * The panel and its animations are built before the click listeners that use them. The KML
     * parse starts before mCourseMap is created, which is why the parser callbacks check it for
     * null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        initAnimation();
        initDetails();
        initGoogleMap();
        initKml(googleMap);
        initFriendFinder();
        mCourseMap = new CourseMap(mContext, mGoogleMap);
    }

    /**
     * The three maps are recreated before the task starts, so the parser callbacks always have
     * somewhere to store markers, filters and menu items.
     */
    private void initKml(GoogleMap googleMap) {
        mMarkerDetailsMap = new HashMap<>();
        mFilterMap = new HashMap<>();
        mFilterMenuMap = new HashMap<>();
        new KmlParseTask(mContext, googleMap, this, mMarkerLoadListener).execute(getKmlFileName());
    }

    /**
     * Uses the last path segment of the configured KML location, so "/maps/race.kml" gives
     * "race.kml". If the module is missing or reading it throws, "sample_map.kml" is used.
     */
    private String getKmlFileName() {
        String moduleJson = getArguments().getString("module");
        ConfigEntity.ModulesEntity module = new Gson().fromJson(moduleJson, ConfigEntity.ModulesEntity.class);
        String fileName = "sample_map.kml";
        if (module != null) {
            try {
                Uri kmlUri = Uri.parse(module.getParams().getKml());
                fileName = kmlUri.getLastPathSegment();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return fileName;
    }

    /**
     * Course points from the parser. They are stored, and participants are placed on the course if
     * the map and tracking allow it.
     */
    @Override
    public void initParticipants(List<Location> locations) {
        mCourseLocations = locations;
        showParticipantsOnMap();
    }

    @Override
    public void onBoundsParsedComplete(LatLngBounds bounds) {
        // The location upload only sends positions inside the stored course bounds; a restart
        // makes a running upload service reload them.
        CourseMapManager.saveCourseMapBounds(mContext, bounds);
        DeviceManager.startUploadLocationService(mContext);
    }

    /**
     * Friend fetching starts once a map exists, because markers need mGoogleMap.
     */
    private void initFriendFinder() {
        startLoopFetchFriends();
    }

    /**
     * Cancels any running timer first, so only one loop exists. TimerTask runs on the timer's own
     * thread, and fetchFriends delivers results through bindOnUI.
     */
    private void startLoopFetchFriends() {
        stopLoopFetchFriends();
        if (mGoogleMap != null) {
            mLoopFetchFriendsTimer = new Timer();
            mLoopFetchFriendsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchFriends();
                }
            }, 0, LOOP_TIME_FETCH_FRIENDS);
        }
    }

    private void fetchFriends() {
        bindOnUI(FriendManager.loadFriendLocation(mContext)).subscribe(mFriendUpdateObserver);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and
     * startLoopFetchFriends builds a new one.
     */
    private void stopLoopFetchFriends() {
        if (mLoopFetchFriendsTimer != null) {
            mLoopFetchFriendsTimer.cancel();
            mLoopFetchFriendsTimer = null;
        }
    }

    /**
     * A friend without a location, or any call before the map exists, adds nothing and leaves no
     * cache entry.
     */
    private void renderFriend(FriendEntity friendEntity) {
        Friend friend = new Friend(friendEntity);
        GeolocationMarker marker = addGeolocationMarker(friend.getLocation(), friend.getName(), mGoogleMap);
        if (marker != null) {
            mFriendMarkersCache.put(friend.getUserId(), marker);
            updateMarkerIcon(friend);
        }
    }

    /**
     * The snippet marks the marker as a friend so the marker click listener ignores it. The circle
     * is added next to the marker and tracked with it in GeolocationMarker.
     */
    private GeolocationMarker addGeolocationMarker(Location location, String title, GoogleMap googleMap) {
        GeolocationMarker marker = null;
        if ((location != null) && (googleMap != null)) {
            GeolocationMarkerOptions options = new GeolocationMarkerOptions().location(location).title(title)
                    .snippet(FRIEND_MARKER_SNIPPET);
            Marker googleMarker = googleMap.addMarker(options.getMarkerOptions());
            Circle circle = googleMap.addCircle(options.getCircleOptions());
            marker = new GeolocationMarker(googleMarker, circle);
        }
        return marker;
    }

    /**
     * The icon task is keyed by user id. The circle transform gets a flag that is true when the
     * friend is offline, and the bitmap reaches MarkerLoadListener.
     */
    private void updateMarkerIcon(Friend friend) {
        if (friend != null) {
            new MarkerIconLoadTask(mContext, friend.getUserId(),
                    getResources().getDimensionPixelSize(R.dimen.course_map_avatar_marker_size),
                    new CircleTransform(mContext, !friend.isOnline()), mMarkerLoadListener)
                    .execute(friend.getPicture());
        }
    }

    /**
     * The location client is used only on demand in getMyLocation, so connection events need no
     * handling.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Friend markers consume the click, which suppresses the map's default info window and camera
     * move. Participant markers open the details screen, and any other marker opens the panel;
     * these return false so the default behaviour still happens.
     */
    private void initGoogleMap() {
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if ((marker.getSnippet() != null) && marker.getSnippet().equals(FRIEND_MARKER_SNIPPET)) {
                    return true;
                } else {
                    String participantId = mCourseMap.getParticipantIdByMarker(marker);
                    if (!TextUtils.isEmpty(participantId)) {
                        showParticipantDetails(participantId, marker.getTitle());
                    } else {
                        showMarkerDetails(marker);
                    }
                    return false;
                }
            }
        });

        // Tapping empty map hides the panel.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng position) {
                hideDetails();
            }
        });

        // The my-location layer is enabled only when a location permission is already granted; no
        // permission is requested here.
        if ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * If the panel is already visible it is hidden first. mIsUpdateDetails tells the hide
     * animation to refill it for the new marker and show it again when it ends.
     */
    private void showMarkerDetails(Marker marker) {
        mSelectedMarker = marker;
        if (mDetails.isShown()) {
            mIsUpdateDetails = true;
            hideDetails();
        } else {
            updateDetailsByMarker(marker);
            showDetails();
        }
    }

    private void showParticipantDetails(String participantId, String participantName) {
        Intent intent = new Intent(mContext, ParticipantDetailsActivity.class);
        intent.putExtra("ParticipantId", participantId);
        intent.putExtra("ParticipantName", participantName);
        startActivity(intent);
    }

    /**
     * Show slides the panel up from one own height below into place; hide slides it down by one
     * own height. When the hide ends, it hides the buttons, restores the collapsed height and, if
     * flagged, shows the next marker.
     */
    private void initAnimation() {
        mShowAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAnim.setDuration(SHOW_HIDE_SPEED);
        mShowAnim.setInterpolator(new DecelerateInterpolator());

        mHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        mHideAnim.setDuration(SHOW_HIDE_SPEED);
        mHideAnim.setInterpolator(new AccelerateInterpolator());
        mHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mDetailsButtons != null) {
                    mDetailsButtons.setVisibility(View.GONE);
                }
                if (mDetailsLayout != null && mDetailsOriginHeight != 0) {
                    mDetailsLayout.height = mDetailsOriginHeight;
                    mDetails.setLayoutParams(mDetailsLayout);
                }
                if (mIsUpdateDetails && mSelectedMarker != null) {
                    updateDetailsByMarker(mSelectedMarker);
                    showDetails();
                }
                mIsUpdateDetails = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Markers without bound details leave the panel unchanged. With an 8 px padding, the title
     * gets a 16 px bottom margin and the description an 8 px padding and left margin.
     */
    private void updateDetailsByMarker(Marker marker) {
        MarkerDetails details = mMarkerDetailsMap.get(marker);
        if (details != null) {
            mDetailsCategory.setText(details.getCategory().toUpperCase());
            mDetailsName.setText(details.getName());

            int padding = getResources().getDimensionPixelSize(R.dimen.course_map_details_padding);
            String title = String.format(DETAIL_TITLE_TEMPLATE, padding * 2, details.getName());
            String content = String.format(DETAIL_DESCRIPTION_TEMPLATE, padding, padding, title + details.getDescription());
            // Given as HTML, not as a data URI, so '#' and '%' in the description stay text.
            mDetailsDescription.loadDataWithBaseURL(null, content, TEXT_HTML, UTF_8, null);

            // The button keeps the raw URL text; accessToUrl reads it back from the button.
            mDetailsUrl.setText(details.getUrl());

            String url = details.getThumbnail();
            // Base64 images are decoded inline and the rest are loaded by Picasso. An empty value
            // clears the image of the previous marker.
            if (!TextUtils.isEmpty(url)) {
                if (ImageUtils.isBase64Image(url)) {
                    mDetailsThumbnail.setImageBitmap(getThumbnail(url));
                } else {
                    Picasso.with(mContext).load(url).into(mDetailsThumbnail);
                }
            } else {
                mDetailsThumbnail.setImageDrawable(null);
            }
        }
    }

    private Bitmap getThumbnail(String base64Url) {
        return ImageUtils.convertBase64Image(base64Url);
    }

    private void initDetails() {
        mDetailsCategory = (TextView) mRoot.findViewById(R.id.details_category);
        mDetailsName = (TextView) mRoot.findViewById(R.id.details_name);
        mDetailsDescription = (WebView) mRoot.findViewById(R.id.details_description);
        // Taps inside the WebView do not reach the panel's click listener, so this touch listener
        // maps a tap without movement to toggleDetails.
        mDetailsDescription.setOnTouchListener(new DetailsOnClickListener());
        mDetailsDescription.setWebViewClient(new EventWebViewClient());
        mDetailsThumbnail = (ImageView) mRoot.findViewById(R.id.details_thumbnail);
        mDetailsButtons = mRoot.findViewById(R.id.details_buttons);

        int themeColor = Configuration.getThemeColor(mContext);
        int fontColor = Configuration.getFontColor(mContext);
        mDetailsDirection = (Button) mRoot.findViewById(R.id.details_direction);
        mDetailsDirection.setTextColor(fontColor);
        mDetailsDirection.setBackgroundColor(themeColor);
        mDetailsDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directionsFromUrl(v);
            }
        });

        mDetailsUrl = (Button) mRoot.findViewById(R.id.details_url);
        mDetailsUrl.setBackgroundColor(themeColor);
        mDetailsUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accessToUrl(v);
            }
        });

        mDetails = mRoot.findViewById(R.id.details);
        mDetailsLayout = (RelativeLayout.LayoutParams) mDetails.getLayoutParams();
        // The layout height at creation is taken as the collapsed height.
        mDetailsOriginHeight = mDetailsLayout.height;
        final float maxHeight = DensityUtils.dip2px(mContext, DETAILS_MAX_HEIGHT);

        // Slides by 1 - origin / max of its own height. With 150 px collapsed and 450 dp at
        // density 2, that is 900 px, so 1 - 150/900, about 0.83. This leaves the collapsed strip
        // in view while the panel is still full height.
        final TranslateAnimation collapseAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.f - (float) mDetailsOriginHeight / maxHeight);
        collapseAnim.setDuration(EXPAND_COLLAPSE_SPEED);
        collapseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        collapseAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The collapsed height, set in the click listener, is applied only here, after the
                // slide ends.
                mDetails.clearAnimation();
                mDetails.setLayoutParams(mDetailsLayout);
                mDetailsButtons.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The reverse of collapse: the panel is already full height and starts about 0.83 of its
        // height down, so it grows upward from the collapsed strip.
        final TranslateAnimation expandAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.f - (float) mDetailsOriginHeight / maxHeight,
                Animation.RELATIVE_TO_SELF, 0.0f);
        expandAnim.setDuration(EXPAND_COLLAPSE_SPEED);
        expandAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // Half the height gained on expand. In the example above, (900 - 150) / 2 gives 375 px, by
        // which the camera is scrolled as the panel grows or shrinks.
        final float OFF_SET = (maxHeight - (float) mDetailsOriginHeight) / 2;
        mDetailsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expanded or collapsed state is read from the layout height, not from a
                // separate flag.
                if (mDetailsLayout.height != mDetailsOriginHeight) {
                    // collapse
                    mDetailsLayout.height = mDetailsOriginHeight;
                    mDetails.clearAnimation();
                    mDetails.startAnimation(collapseAnim);
                    mGoogleMap.animateCamera(CameraUpdateFactory.scrollBy(0, -OFF_SET), EXPAND_COLLAPSE_SPEED, null);
                } else {
                    // expand
                    mDetailsLayout.height = (int) maxHeight;
                    mDetails.setLayoutParams(mDetailsLayout);
                    mDetails.clearAnimation();
                    mDetails.startAnimation(expandAnim);
                    mDetailsButtons.setVisibility(View.VISIBLE);
                    mGoogleMap.animateCamera(CameraUpdateFactory.scrollBy(0, OFF_SET), EXPAND_COLLAPSE_SPEED, null);
                }

            }
        };
        mDetails.setOnClickListener(mDetailsClickListener);
    }

    public void accessToUrl(View view) {
        String url = "http://" + ((Button) view).getText().toString().trim();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Does nothing without a last known location or a selected marker. The target label is the
     * name shown in the panel.
     */
    public void directionsFromUrl(View view) {
        Location myLocation = getMyLocation();
        if (myLocation != null && mSelectedMarker != null) {
            LatLng targetLocation = mSelectedMarker.getPosition();
            // coordinates need '.' as decimal separator whatever the device locale
            String url = String.format(Locale.US, REDIRECTION_TEMPLATE,
                    myLocation.getLatitude(), myLocation.getLongitude(), MY_LOCATION,
                    targetLocation.latitude, targetLocation.longitude, mDetailsName.getText());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Returns null without a location permission. Otherwise it returns the fused provider's last
     * known location, which can itself be null.
     */
    private Location getMyLocation() {
        Location location = null;
        if ((mGoogleApiClient != null)
                && ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))) {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        return location;
    }

    /**
     * The isShown guard prevents the show animation from restarting on a panel that is already
     * visible.
     */
    private void showDetails() {
        if (!mDetails.isShown()) {
            mDetails.clearAnimation();
            mDetails.startAnimation(mShowAnim);
            mDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A hidden panel ignores the call, so a map tap with no panel open has no effect.
     */
    private void hideDetails() {
        if (mDetails.isShown()) {
            mDetails.clearAnimation();
            mDetails.startAnimation(mHideAnim);
            mDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Expand and collapse only apply while the panel is visible.
     */
    public void toggleDetails(View view) {
        if (mDetails.isShown() && (mDetailsClickListener != null)) {
            mDetailsClickListener.onClick(view);
        }
    }

    /**
     * initFilters adds the filter items to the options submenu stored here. The offline map item
     * stays only when the module config has an offline map URI.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.course_map_menu, menu);
        MenuItem options = menu.findItem(R.id.options);
        options.setIcon(IconUtils.buildMenuIcon(mContext, ActivityCloudIcons.ac_icon_menu_android));
        mMenuOptions = options.getSubMenu();

        // Update menu item state
        MenuItem offlineMap = menu.findItem(R.id.view_offline_map);
        if ((offlineMap != null) && !hasOfflineMap()) {
            offlineMap.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any id not listed here, including the dynamic filter items, goes to switchHotspot. Every
     * selection reports itself handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.my_location:
                switchMyLocation(item);
                break;
            case R.id.start:
                moveToStart();
                break;
            case R.id.finish:
                moveToFinish();
                break;
            case R.id.view_offline_map:
                openOfflineMap();
                break;
            default:
                switchHotspot(item);
                break;
        }
        return true;
    }

    /**
     * An empty or missing URI opens nothing and logs no analytics event.
     */
    private void openOfflineMap() {
        String uri = getOfflineMapUri();
        if (!TextUtils.isEmpty(uri)) {
            Intent intent = new Intent(mContext, OfflineMapActivity.class);
            intent.putExtra("OfflineMapUri", uri);
            startActivity(intent);
            FlurryAgent.logEvent("View Offline Map");
        }
    }

    private boolean hasOfflineMap() {
        return !TextUtils.isEmpty(getOfflineMapUri());
    }

    /**
     * Parses the module argument again on each call, including the call from hasOfflineMap during
     * menu creation.
     */
    private String getOfflineMapUri() {
        String moduleConfig = getArguments().getString("module");
        ConfigEntity.ModulesEntity module = new Gson().fromJson(moduleConfig, ConfigEntity.ModulesEntity.class);
        String uri = null;
        if ((module != null) && (module.getParams() != null)) {
            uri = module.getParams().getOfflineMap();
        }
        return uri;
    }

    private void moveToStart() {
        if (mGoogleMap != null && mStartLocation != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mStartLocation));
        }
    }

    private void moveToFinish() {
        if (mGoogleMap != null && mFinishLocation != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mFinishLocation));
        }
    }

    /**
     * The check mark always flips. The layer itself flips from the map's own state, and only with
     * a permission granted, so the two can differ.
     */
    private void switchMyLocation(MenuItem item) {
        item.setChecked(!item.isChecked());
        if ((mGoogleMap != null)
                && ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))) {
            mGoogleMap.setMyLocationEnabled(!mGoogleMap.isMyLocationEnabled());
        }
    }

    /**
     * The filter id is the item title, the same string initFilters used as the key. The new
     * visibility is saved before the markers are updated, so later parses apply it too.
     */
    private void switchHotspot(MenuItem item) {
        boolean isVisible = !item.isChecked();
        item.setChecked(isVisible);
        String id = item.getTitle().toString();
        mFilterManager.setFilterVisible(id, isVisible);

        if (mGoogleMap != null) {
            List<Marker> filter = mFilterMap.get(id);
            if (filter != null && !filter.isEmpty()) {
                for (Marker marker : filter) {
                    marker.setVisible(isVisible);
                }
            }
        }
    }

    /**
     * With 3 styles the order starts at 1000 - 4 = 996, the filters take 996 to 998 and My
     * Location takes 999; with 1500 styles the start would be negative and is clamped to 0.
     * Configured landmarkers replace the style filters entirely and load their icons from the
     * config. The group is made checkable but not exclusive, so each item keeps its own check
     * mark.
     */
    @Override
    public void initFilters(List<IconStyler> iconStyleList) {
        if (mMenuOptions != null) {
            Menu filters = mMenuOptions;
            Random random = new Random();
            int groupId = random.nextInt();
            int order = DEFAULT_MENU_ORDER - (iconStyleList.size() + 1);
            if (order < 0) {
                order = 0;
            }

            // add landmarker
            if ((mConfig != null) && (mConfig.getLandmarkers() != null) && !mConfig.getLandmarkers().isEmpty()) {
                for (ExtParamsEntity.LandmarkerEntity landmarker : mConfig.getLandmarkers()) {
                    int filterViewId = random.nextInt();
                    String filterId = landmarker.getName();
                    MenuItem item = filters.add(groupId, filterViewId, order++, filterId);
                    boolean isChecked = mFilterManager.isShownFilter(filterId);
                    item.setChecked(isChecked);
                    if (mFilterMap != null) {
                        mFilterMap.put(filterId, new ArrayList<Marker>());
                    }

                    if (mFilterMenuMap != null) {
                        mFilterMenuMap.put(filterId, item);
                    }

                    MenuTarget menuTarget = new MenuTarget(filterId);
                    mMenuTargetList.add(menuTarget);
                    loadIcon(landmarker.getIcon(), menuTarget);
                }
            } else { // add icon style filters
                for (IconStyler filter : iconStyleList) {
                    int filterViewId = random.nextInt();
                    String filterId = filter.getId();
                    MenuItem item = filters.add(groupId, filterViewId, order++, filterId);
                    boolean isChecked = mFilterManager.isShownFilter(filterId);
                    item.setChecked(isChecked);
                    if (mFilterMap != null) {
                        mFilterMap.put(filterId, new ArrayList<Marker>());
                    }

                    if (mFilterMenuMap != null) {
                        mFilterMenuMap.put(filterId, item);
                    }
                }
            }

            // add my location
            filters.add(groupId, R.id.my_location, order++, R.string.course_map_my_location).setChecked(true);
            filters.setGroupCheckable(groupId, true, false);
        }
    }

    /**
     * Ignored until initKml has created the map.
     */
    @Override
    public void bindDetails(Marker marker, MarkerDetails markerDetails) {
        if (mMarkerDetailsMap != null) {
            mMarkerDetailsMap.put(marker, markerDetails);
        }
    }

    @Override
    public List<Marker> getMarkerFilter(String id) {
        return searchMarkerFilter(id);
    }

    /**
     * Tries an exact key first, then a case-insensitive prefix match, so id "WaterStop2" finds the
     * list under "water". Among several matching prefixes, HashMap order decides. Returns null
     * when nothing matches or the id is empty.
     */
    private List<Marker> searchMarkerFilter(String id) {
        List<Marker> markerList = null;
        if (!TextUtils.isEmpty(id) && (mFilterMap != null) && !mFilterMap.isEmpty()) {
            markerList = mFilterMap.get(id);
            if (markerList == null) {
                Set<String> filterKeys = mFilterMap.keySet();
                for (String filterId : filterKeys) {
                    if (id.toLowerCase().startsWith(filterId.toLowerCase())) {
                        markerList = mFilterMap.get(filterId);
                        break;
                    }
                }
            }
        }
        return markerList;
    }

    /**
     * Only the first title found for start and the first for finish are kept. toLowerCase uses the
     * default locale, which the lint suppression acknowledges.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void initHotspots(List<StyleMarker> markers) {
        if (markers != null) {
            for (StyleMarker marker : markers) {
                MarkerOptions markerOptions = marker.getMarkerOptions();
                // Titles are compared in lower case. "Start Line" and "FINISH" both match; a
                // placemark without a name has no title.
                String title = markerOptions.getTitle();
                LatLng position = markerOptions.getPosition();
                if (!TextUtils.isEmpty(title)) {
                    if (title.toLowerCase().startsWith("start")) { // search start
                        if (mStartLocation == null) {
                            mStartLocation = position;
                        }
                    } else if (title.toLowerCase().startsWith("finish")) {
                        if (mFinishLocation == null) {
                            mFinishLocation = position;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the saved visibility to every hotspot marker, then starts one icon load per filter.
     * Each target is kept in mHotSpotTargetList while its load runs.
     */
    @Override
    public void onMarkerParsedComplete(Map<String, HotSpotFilter> hotSpotFilterMap) {
        if (isAdded()) {
            mHotSpotFilterMap = hotSpotFilterMap;
            initMarkers();
            for (HotSpotFilter hotSpotFilter : mHotSpotFilterMap.values()) {
                HotSpotTarget hotSpotTarget = new HotSpotTarget(hotSpotFilter.getId(), this);
                mHotSpotTargetList.add(hotSpotTarget);
                String url = hotSpotFilter.getUrl();
                loadIcon(url, hotSpotTarget);
            }
        }
    }

    /**
     * Images are limited to the hotspot marker size dimension.
     */
    private void loadIcon(String url, Target target) {
        float maxSize = getResources().getDimension(R.dimen.course_map_hotspot_marker_size);
        ImageUtils.loadImage(mContext, url, target, maxSize);
    }

    /**
     * Visibility comes from the saved filter state under the same id used as the map key.
     */
    private void initMarkers() {
        Set<String> ids = mHotSpotFilterMap.keySet();
        if (!ids.isEmpty()) {
            for (String id : ids) {
                HotSpotFilter hotSpotFilter = mHotSpotFilterMap.get(id);
                if (hotSpotFilter != null) {
                    List<Marker> markers = hotSpotFilter.getMarkers();
                    if (markers != null && !markers.isEmpty()) {
                        boolean isVisible = mFilterManager.isShownFilter(id);
                        for (Marker marker : markers) {
                            marker.setVisible(isVisible);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results that arrive after detachment, or with an empty id or null bitmap, are ignored. One
     * descriptor is shared by all markers of the filter, and the anchor is applied only when the
     * filter defines one.
     */
    @Override
    public void onMarkerIconLoadComplete(String id, Bitmap bitmap) {
        if (isAdded()) {
            if (!TextUtils.isEmpty(id) && (bitmap != null)) {
                renderMenuIcon(id, bitmap);
                HotSpotFilter hotSpotFilter = mHotSpotFilterMap.get(id);
                if (hotSpotFilter != null) {
                    List<Marker> markers = hotSpotFilter.getMarkers();
                    Pair<Float, Float> anchor = hotSpotFilter.getAnchor();
                    if (markers != null && !markers.isEmpty()) {
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                        for (Marker marker : markers) {
                            marker.setIcon(bitmapDescriptor);
                            if (anchor != null) {
                                marker.setAnchor(anchor.first, anchor.second);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Skipped after detachment, because getResources needs an attached fragment.
     */
    private void renderMenuIcon(String styleId, Bitmap bitmap) {
        if (mFilterMenuMap != null) {
            MenuItem item = mFilterMenuMap.get(styleId);
            if ((item != null) && (bitmap != null) && isAdded()) {
                item.setIcon(new BitmapDrawable(getResources(), bitmap));
            }
        }
    }

    /**
     * Clears CourseMap and drops the reference, so later callbacks see null and skip their work.
     */
    @Override
    public void onDestroy() {
        FlurryAgent.onEndSession(getContext());
        if (mCourseMap != null) {
            mCourseMap.clear();
            mCourseMap = null;
        }
        super.onDestroy();
    }

    /**
     * Static with a weak reference, so a running icon task does not keep a destroyed fragment
     * alive. A null bitmap falls back to the default avatar; an id no longer in the cache is
     * ignored.
     */
    private static class MarkerLoadListener implements MarkerIconLoadTask.MarkerIconLoadListener {
        private WeakReference<CourseMapFragment> mWeakCourseMapFragment;

        public MarkerLoadListener(CourseMapFragment courseFragment) {
            mWeakCourseMapFragment = new WeakReference<>(courseFragment);
        }

        @Override
        public void onLoadCompleted(String id, Bitmap bitmap) {
            CourseMapFragment courseMapFragment = mWeakCourseMapFragment.get();
            if (courseMapFragment != null) {
                GeolocationMarker geoMarker = courseMapFragment.mFriendMarkersCache.get(id);
                if (geoMarker != null) {
                    Marker marker = geoMarker.getMarker();
                    if (marker != null) {
                        if (bitmap != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.default_avatar));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets a landmarker's menu icon when its image arrives. A failed load leaves the item without
     * an icon.
     */
    private class MenuTarget implements Target {
        private String mId;

        public MenuTarget(String id) {
            mId = id;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mFilterMenuMap != null) {
                MenuItem menu = mFilterMenuMap.get(mId);
                if (menu != null && isAdded()) {
                    menu.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Returns false on every event, so the WebView still handles scrolling and links. A tap
     * toggles the panel only when the finger never moved beyond the threshold on either axis.
     */
    private class DetailsOnClickListener implements View.OnTouchListener {
        /**
         * Threshold in dp, converted to pixels in the constructor.
         */
        private final int MINI_MOVE_DISTANCE = 20;

        private float mDownPosX;
        private float mDownPosY;
        private float mMoveThresholdPx;

        private boolean mMoveOccured;

        public DetailsOnClickListener() {
            // In pixels: 20 dp at density 2.0 gives 40 px.
            mMoveThresholdPx = MINI_MOVE_DISTANCE * getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Each new touch clears the move flag and records where it started.
                    mMoveOccured = false;
                    mDownPosX = event.getX();
                    mDownPosY = event.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (!mMoveOccured) {
                        toggleDetails(v);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float upPosX = event.getX();
                    float upPosY = event.getY();
                    float deltaX = Math.abs(upPosX - mDownPosX);
                    float deltaY = Math.abs(upPosY - mDownPosY);
                    // Either axis alone is enough. At 40 px, a drag of 45 px sideways and 2 px
                    // down counts as a move, and the finger-up then does not toggle.
                    if ((deltaX > mMoveThresholdPx) || (deltaY > mMoveThresholdPx)) {
                        mMoveOccured = true;
                    }
                    break;
                }
            }
            return false;
        }
    }
}
