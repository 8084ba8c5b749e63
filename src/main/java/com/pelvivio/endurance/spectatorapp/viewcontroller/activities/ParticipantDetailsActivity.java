/*
 * Builds the detail screen for one race participant: identity, finish or estimated times, division
 * places, splits, a GPS tracking bar and an optional course map. onCreate reads colors, then
 * initMap loads the stored Participant and intent extras, initUI binds views, and loadDetails
 * subscribes this activity to a details request whose onNext saves the data, refreshes
 * mParticipant and calls renderUI. Tracking-switch changes call ParticipantManager enable/disable
 * streams that report to mTrackingObserver, which re-renders the bar, the map mask and, through
 * checkTrackLocation, the location stream feeding mLocationObserver. When the map is ready a
 * KmlParseTask reports the course and hotspots back through the parser callbacks
 * (initParticipants, onMarkerParsedComplete, onMarkerIconLoadComplete). mParticipant, mData,
 * mParticipantId, mCourseMap and mCourseLocations are shared by these paths, so the participant is
 * drawn on the course only once the map, the course locations and the data all exist.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.CourseMap;
import com.pelvivio.endurance.spectatorapp.model.HotSpotFilter;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.event.ConfigurationManager;
import com.pelvivio.endurance.spectatorapp.model.event.CourseMapManager;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.event.PermissionManager;
import com.pelvivio.endurance.spectatorapp.model.map.CourseMapParserListener;
import com.pelvivio.endurance.spectatorapp.model.map.HotSpotTarget;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.tasks.KmlParseTask;
import com.pelvivio.endurance.spectatorapp.utils.FaceBookHelper;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.utils.ImageUtils;
import com.pelvivio.endurance.spectatorapp.utils.ResourceUtils;
import com.pelvivio.endurance.spectatorapp.utils.ZoomTransform;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;
import com.ekito.simpleKML.map.IconStyler;
import com.ekito.simpleKML.map.MarkerDetails;
import com.ekito.simpleKML.map.StyleMarker;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Observer;
import rx.Subscription;

/**
 * Shows details, results and course tracking of a single participant.
 */
public class ParticipantDetailsActivity extends BackActionBarActivity implements
        OnMapReadyCallback, CourseMapParserListener, rx.Observer<List<ParticipantEntity>> {
    /**
     * Intent extra key under which takeFinisherPhoto hands the formatted result text to
     * GalleryActivity.
     */
    public static final String PARTICIPANT_RESULT = "ParticipantResult";
    /**
     * Optional extra naming the course KML file; initMap falls back to the stored name and then to
     * "sample_map.kml" when it is empty.
     */
    public static final String KML_FILE_NAME = "KmlFileName";
    public static final String PARTICIPANT_ID = "ParticipantId";
    public static final String PARTICIPANT_NAME = "ParticipantName";
    private static final String TAG = ParticipantDetailsActivity.class.getSimpleName();
    private static final String ERROR_TITLE = "Error";
    /**
     * Prefix matched against tracking error messages; a match swaps the raw message for the
     * localized invalid-code title and text.
     */
    private static final String ERROR_INVALID_CODE = "Invalid tracking code";
    /**
     * Boolean extra; when true, initTrackingDialog opens the tracking-code dialog as soon as it
     * has been built during onCreate.
     */
    public static final String SHOW_TRACKING_DIALOG = "ShowTrackingDialog";
    /**
     * 12-hour clock with AM/PM marker; showEstimatedContent drops a leading zero and splits at the
     * space, so "07:30 PM" becomes "7:30" and "PM".
     */
    private static final String TIME_FORMAT = "hh:mm aa";
    /**
     * Stagger in milliseconds between row slide-in animations; the n-th row created since the last
     * reset starts n * 100 ms late.
     */
    private static final long INTERVAL = 100;
    /**
     * Two characters long; renderSplits strips the trailing divider by cutting exactly two
     * characters, so its length and that cut must stay in step.
     */
    private static final String SPLITS_DIVIDER = "; ";
    private static final String SPACE = " ";
    private static final String ZERO = "0";
    private static final String SLASH = "/";
    /**
     * Quality value passed to ImageUtils.compress when the screenshot is shared.
     */
    private static final int SCREENSHOT_QUALITY = 100;
    public static final long DELAY_TIME_SHOW_PROGRESS_BAR = 1000; // 1 second
    public static final long DELAY_TIME_LAUNCH_FACEBOOK_APP = 3000; // 3 seconds
    /**
     * Domain model of the shown participant; null until storage, the details response or the
     * course parse creates it, so most readers check it first.
     */
    private Participant mParticipant;
    /**
     * Key used for every load, tracking and map call; onNewIntent and updateData replace it.
     */
    private String mParticipantId;
    private TextView mNameTV;
    private View mParticipantInfoHolder;
    private TextView mBibTV;
    private TextView mWaveTV;
    private TextView mDivisionTV;
    private TextView mGenderTV;
    /**
     * mSplits, mFinishTime and mDivisions collect text during rendering and are merged into the
     * result template by takeFinisherPhoto; they stay empty until the matching data has rendered.
     */
    private String mSplits = "";
    private String mFinishTime = "";
    private String mDivisions = "";
    private Animation mScaleIn;
    private Animation mFadeIn;
    /**
     * Counter read and advanced by getRightSlideIn; renderUI resets it to 0 so each render
     * restarts the stagger.
     */
    private int mSlideIndex;
    private Button mTakePhotoBtn;
    private TextView mFinishTimeTV;
    private TextView mGunTimeTV;
    private ImageView mAvatarIV;
    private TextView mChipTimeTV;
    /**
     * Handle of the running location stream, kept so trackLocation and untrackLocation can cancel
     * it.
     */
    private Subscription mTrackSubscription;
    private LinearLayout mDivisionList;
    private LinearLayout mSplitList;
    private View mFinishTimeLabel;
    private View mFinishContent;
    private View mEstimatedContent;
    private TextView mEstimatedTimeTV;
    private TextView mEstimatedTimeSuffixTV;
    private TextView mEstimatedResultTV;
    /**
     * Latest participant entity, set by renderUI and by location updates; showParticipantOnCourse
     * needs it before anything is drawn.
     */
    private ParticipantEntity mData;
    private SpinnerDialog mProgress;
    /**
     * Guards against registering or unregistering the local receiver twice across repeated resume
     * and pause.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mParticipantUpdateReceiver;
    private View mDetailsInfo;
    private View mDetailsAlert;
    /**
     * Receives location updates while tracking is enabled; see initObservers.
     */
    private Observer<List<ParticipantEntity>> mLocationObserver;
    private View mTrackingBar;
    private TextView mTrackingLabelTV;
    private TextView mTrackingCodeTV;
    private TextView mTrackingCodeShare;
    private SwitchCompat mTrackingSwitch;
    /**
     * Receives the result of every enable/disable tracking request; see initObservers.
     */
    private Observer<Participant> mTrackingObserver;
    private AlertDialog mTrackingDialog;
    private View mMapHolder;
    /**
     * Created only in onMapReady, and only when the map holder is visible then; every map call
     * checks it for null.
     */
    private CourseMap mCourseMap;
    private GoogleMap mGoogleMap;
    private TextView mMapMaskInfo;
    private View mMapMask;
    private String mKmlFileName;
    @ColorInt
    private int mThemeColor;
    /**
     * Hotspot filters keyed by id, replaced by the parser result and looked up when an icon bitmap
     * arrives.
     */
    private Map<String, HotSpotFilter> mHotSpotFilterMap;
    private @ColorInt int mFontColor;
    /**
     * Keeps a reference to every icon target created in onMarkerParsedComplete for the life of the
     * activity.
     */
    private List<HotSpotTarget> mHotSpotTargetList;
    /**
     * Course points from the KML parse; null until initParticipants runs.
     */
    private List<Location> mCourseLocations;
    private View mAvatarContainer;
    private ImageView mAvatarStatusIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Colors are read before super.onCreate and every init step, so all later styling sees
        // them. initMap must come before initUI because checkMapMask uses mMapMask and
        // checkTimingActive needs mMapHolder and mMapMaskInfo, and the receiver must exist before
        // onResume registers it.
        mThemeColor = Configuration.getThemeColor(this);
        mFontColor = Configuration.getFontColor(this);
        super.onCreate(savedInstanceState);
        initMap();
        initAnim();
        initUI();
        initObservers();
        initBroadcastReceiver();
        loadDetails();
        // Paired with FlurryAgent.onEndSession in onDestroy.
        FlurryAgent.onStartSession(this);
    }

    /**
     * init map data and read map bundle from intent for course map
     */
    private void initMap() {
        // Fresh containers, so the parser callbacks never see null even if they arrive before
        // anything else is set up.
        mHotSpotFilterMap = new HashMap<>();
        mHotSpotTargetList = new ArrayList<>();
        mMapHolder = findViewById(R.id.favorite_details_map_holder);
        mMapMask = findViewById(R.id.participant_details_mask);
        mMapMaskInfo = findViewById(R.id.participant_details_mask_info);
        // The map is shown and requested only when course tracking is enabled in the
        // configuration; otherwise onMapReady never runs and mCourseMap stays null.
        if (mMapHolder != null && Configuration.isEnableCourseTracking(this)) {
            mMapHolder.setVisibility(View.VISIBLE);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.favorite_details_map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }

        // The name extra gives an immediate title before the details request returns; renderUI
        // later replaces it.
        String title = getIntent().getStringExtra(PARTICIPANT_NAME);
        if (!TextUtils.isEmpty(title)) {
            setColorTitle(title.toUpperCase());
        }

        mParticipantId = getIntent().getStringExtra(PARTICIPANT_ID);
        // Synchronous load from storage, so the tracking switch, map mask and timing layout have
        // state before any network result.
        mParticipant = ParticipantManager.loadParticipantFromStorageById(getApplicationContext(), mParticipantId);
        // Fallback chain for the course file: intent extra, then stored participant KML name, then
        // the bundled sample file.
        mKmlFileName = getIntent().getStringExtra(KML_FILE_NAME);
        if (TextUtils.isEmpty(mKmlFileName)) {
            mKmlFileName = ConfigurationManager.loadParticipantKmlName(getApplicationContext());
        }
        if (TextUtils.isEmpty(mKmlFileName)) {
            mKmlFileName = "sample_map.kml";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An empty id is ignored; the same id just reloads, while a new id first clears what the
        // course map has drawn, then switches mParticipantId and loads. mParticipant is not
        // replaced here; onNext swaps its entity when the new details arrive.
        super.onNewIntent(intent);
        String participantId = intent.getStringExtra(PARTICIPANT_ID);
        if (!TextUtils.isEmpty(participantId)) {
            if (participantId.equals(mParticipantId)) {
                loadDetails();
            } else {
                if (mCourseMap != null) {
                    mCourseMap.clear();
                }
                mParticipantId = participantId;
                loadDetailsById(participantId);
            }
        }
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: re-registers the update receiver, resumes course-map tracking and
        // starts or stops location polling from the current tracking flag.
        super.onResume();
        registerReceiver();
        resumeTracking();
        checkTrackLocation();
    }

    private boolean isTrackingEnabled() {
        // Reports false while no participant is loaded, so polling and the switch default to off.
        return mParticipant == null ? false : mParticipant.isTrackingEnabled(getApplicationContext());
    }

    @Override
    protected void onPause() {
        // Tracking and the receiver are stopped before super.onPause, the reverse of onResume.
        pauseTracking();
        unregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // cancel rather than dismiss, so the spinner is not left over a stopped activity; both
        // paths are guarded by isShowing.
        cancelProgress();
        super.onStop();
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
     * Register the participant update receiver
     */
    private void registerReceiver() {
        // Registration uses the local broadcast action for participant updates; the flag makes
        // repeated onResume calls harmless.
        if (!isReceiverRegistered) {
            LocalBroadcastManager
                    .getInstance(this)
                    .registerReceiver(mParticipantUpdateReceiver, new IntentFilter("com.pelvivio.broadcast.update_participant"));
            isReceiverRegistered = true;
        }
    }

    /**
     * Unregister the participant update receiver
     */
    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(mParticipantUpdateReceiver);
            isReceiverRegistered = false;
        }
    }

    private void initBroadcastReceiver() {
        mParticipantUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying the current participant's id trigger a reload; a
                // missing id is ignored.
                String participantId = intent.getStringExtra(PARTICIPANT_ID);
                if (participantId != null && participantId.equals(mParticipantId)) {
                    loadDetails();
                }
            }
        };
    }

    private void initAnim() {
        // Loaded once and reused: mScaleIn for the avatar, mFadeIn for info containers and result
        // times.
        mScaleIn = AnimationUtils.loadAnimation(this, R.anim.scale_in);
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    }

    private void initUI() {
        // The spinner is shared by details loading, tracking requests and screenshot sharing.
        mProgress = new SpinnerDialog(this);
        mParticipantInfoHolder = findViewById(R.id.participant_info_holder);
        mNameTV = findViewById(R.id.participant_details_name);
        // The name view starts with the action bar title and is overwritten by renderUI.
        mNameTV.setText(getActionTitle());

        mBibTV = findViewById(R.id.participant_details_bib);
        mWaveTV = findViewById(R.id.participant_details_wave);
        mDivisionTV = findViewById(R.id.participant_details_division);
        mGenderTV = findViewById(R.id.participant_details_gender);
        mAvatarContainer = findViewById(R.id.participant_details_avatar_container);
        mAvatarIV = findViewById(R.id.participant_details_avatar);
        mAvatarStatusIV = findViewById(R.id.participant_details_avatar_status);

        initTrackingBar();

        mDetailsInfo = findViewById(R.id.participant_result_details_info);
        mDetailsAlert = findViewById(R.id.participant_result_details_alert);

        initDetailsAlert(mDetailsAlert);

        // The photo button starts gray; initFinishContent enables it in the theme color,
        // initEstimatedContent disables it again.
        int grayColor = getResources().getColor(android.R.color.darker_gray);
        mTakePhotoBtn = findViewById(R.id.participant_details_take_photo);
        mTakePhotoBtn.setTextColor(grayColor);
        mTakePhotoBtn.setCompoundDrawables(IconUtils.buildRoundIcon(this, ActivityCloudIcons.ac_icon_photo_solid, mFontColor, mThemeColor), null, null, null);
        mFinishTimeTV = findViewById(R.id.participant_details_finish_time);

        TextView gunTimeLabel = findViewById(R.id.participant_details_gun_time_label);
        gunTimeLabel.setTextColor(mThemeColor);
        mGunTimeTV = findViewById(R.id.participant_details_gun_time);
        mGunTimeTV.setTextColor(mThemeColor);

        TextView chipTimeLabel = findViewById(R.id.participant_details_chip_time_label);
        chipTimeLabel.setTextColor(mThemeColor);
        mChipTimeTV = findViewById(R.id.participant_details_chip_time);
        mChipTimeTV.setTextColor(mThemeColor);

        mEstimatedTimeTV = findViewById(R.id.participant_details_estimated_time);
        mEstimatedTimeSuffixTV = findViewById(R.id.participant_details_estimated_time_suffix);
        mEstimatedResultTV = findViewById(R.id.participant_details_estimated_result);

        mFinishTimeLabel = findViewById(R.id.participant_details_finish_time_label);
        mFinishContent = findViewById(R.id.participant_details_finish_content);
        mEstimatedContent = findViewById(R.id.participant_details_estimated_content);

        mDivisionList = findViewById(R.id.participant_details_division_list);
        mSplitList = findViewById(R.id.participant_details_split_list);

        // These last calls apply the stored participant's state to the new views before the
        // network result arrives.
        initTrackingDialog();
        checkTimingActive();
        checkMapMask();
        renderTrackingBar();
    }

    private void initObservers() {
        // Completion and error both re-render the tracking bar and hide the spinner, so the switch
        // falls back to the participant's real state after a failure. onNext stores the returned
        // participant, then refreshes the mask and starts or stops polling.
        mTrackingObserver = new Observer<Participant>() {
            @Override
            public void onCompleted() {
                renderTrackingBar();
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                renderTrackingBar();
                hideProgress();

                String errorTitle = ERROR_TITLE;
                String errorMessage = e.getMessage();
                // Only messages beginning with the invalid-code prefix are replaced with localized
                // text; any other error is shown under "Error" with its raw message.
                if (!TextUtils.isEmpty(errorMessage) && errorMessage.startsWith(ERROR_INVALID_CODE)) {
                    errorTitle = getString(R.string.invalid_code_title);
                    errorMessage = getString(R.string.invalid_code_message);
                }

                new AlertDialog.Builder(ParticipantDetailsActivity.this)
                        .setTitle(errorTitle)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }

            @Override
            public void onNext(Participant participant) {
                mParticipant = participant;
                checkMapMask();
                checkTrackLocation();
            }
        };

        // Each emission updates mData and the id, then redraws; an error redraws from the last
        // data so the marker stays on the map.
        mLocationObserver = new Observer<List<ParticipantEntity>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // still redraw the participant on the map
                updateParticipantsOnMap();
            }

            @Override
            public void onNext(List<ParticipantEntity> data) {
                updateData(data);
                updateParticipantsOnMap();
            }
        };
    }

    /**
     * Only the first entity is used; a null or empty list leaves mData unchanged, and a null first
     * element leaves the id as it was.
     */
    private void updateData(List<ParticipantEntity> participants) {
        if (participants != null && !participants.isEmpty()) {
            mData = participants.get(0);
            if (mData != null) {
                mParticipantId = mData.getParticipantId();
            }
        }
    }

    /**
     * Called on resume and after every tracking change, so polling follows the participant's
     * current tracking flag.
     */
    private void checkTrackLocation() {
        if (isTrackingEnabled()) {
            trackLocation();
        } else {
            untrackLocation();
        }
    }

    private void updateParticipantsOnMap() {
        // Wraps the current id in a one-element list for the list-based overload.
        updateParticipantsOnMap(Arrays.asList(mParticipantId));
    }

    /**
     * draw the participant locations on the course
     */
    private void updateParticipantsOnMap(List<String> participantIds) {
        // Drawing needs both a course map and the configuration switch; mCourseLocations is passed
        // as it stands and is still null before the KML parse ends.
        if (mCourseMap != null && ConfigurationManager.isEnableCourseTracking(getApplicationContext())) {
            mCourseMap.showParticipantsOnCourseByIds(mCourseLocations, participantIds);
        }
    }

    private void initTrackingBar() {
        mTrackingBar = findViewById(R.id.participant_tracking_bar);
        mTrackingLabelTV = findViewById(R.id.participant_tracking_label);
        mTrackingCodeTV = findViewById(R.id.participant_tracking_code);
        mTrackingCodeShare = findViewById(R.id.participant_tracking_share);
        mTrackingSwitch = findViewById(R.id.participant_tracking_switch);
        if (mTrackingSwitch != null) {
            // The initial state comes from the stored participant; renderTrackingBar keeps it in
            // sync afterwards.
            mTrackingSwitch.setChecked(isTrackingEnabled());

            mTrackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Status and switch direction together choose the action: checked with "GPS
                    // off" asks for location permission, checked with "Track by GPS" opens the
                    // code dialog, unchecked with "GPS on" stops the user's own tracking,
                    // unchecked with "Tracking" removes the tracked participant. Any other pair
                    // starts no request but still updates map visibility and logs the event. A
                    // programmatic setChecked from renderTrackingBar or onDeny also reaches this
                    // listener.
                    if (mParticipant != null) {
                        String trackingStatus = mParticipant.getTrackingStatus(getApplicationContext());
                        if (!TextUtils.isEmpty(trackingStatus)) {

                            if (isChecked) {
                                switch (trackingStatus) {
                                    case "GPS off":
                                        checkLocationPermission();
                                        break;
                                    case "Track by GPS":
                                        showTrackingDialog();
                                        break;
                                }
                            } else {
                                switch (trackingStatus) {
                                    case "GPS on":
                                        disableMyTracking();
                                        break;
                                    case "Tracking":
                                        disableParticipantTracking();
                                        break;
                                }
                            }

                            // only handle states for show or hide course tracking on Map
                            if (mParticipant != null && mParticipant.isFinished()) {
                                if (isChecked) {
                                    showMap();
                                } else {
                                    hideMap();
                                }
                            }
                            logFlurryEvent(trackingStatus);
                        }
                    }
                }
            });
        }
    }

    private void logFlurryEvent(String trackingStatus) {
        // Maps a tracking status to an analytics event: "GPS off"/"GPS on" are participant-side,
        // "Tracking"/"Track by GPS" spectator-side; any other status logs nothing.
        String event = "";
        switch (trackingStatus) {
            case "GPS off":
            case "GPS on":
                event = "Enable / Disable GPS Tracking - Participant";
                break;
            case "Tracking":
            case "Track by GPS":
                event = "Enable / Disable GPS Tracking - Spectator";
                break;
        }
        if (!TextUtils.isEmpty(event)) {
            FlurryAgent.logEvent(event);
        }
    }

    private void renderTrackingBar() {
        // An empty status hides the whole bar; otherwise the label text comes from the participant
        // for that status.
        if (mTrackingBar != null && mParticipant != null) {
            String trackingStatus = mParticipant.getTrackingStatus(getApplicationContext());
            if (TextUtils.isEmpty(trackingStatus)) {
                mTrackingBar.setVisibility(View.GONE);
            } else {
                mTrackingBar.setVisibility(View.VISIBLE);
                if (mTrackingLabelTV != null) {
                    mTrackingLabelTV.setText(mParticipant.getTrackingLabel(this, trackingStatus));
                }

                if (mTrackingCodeTV != null && mTrackingCodeShare != null) {
                    String trackingCode = mParticipant.getTrackingCode();
                    // The code and its share button appear only for "GPS on" with a non-empty
                    // code; for example "Tracking" with any code hides both.
                    if ("GPS on".equals(trackingStatus) && !TextUtils.isEmpty(trackingCode)) {
                        mTrackingCodeTV.setText(trackingCode);
                        mTrackingCodeTV.setVisibility(View.VISIBLE);

                        mTrackingCodeShare.setVisibility(View.VISIBLE);
                        mTrackingCodeShare.setTextColor(mThemeColor);
                        mTrackingCodeShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareMyTrackingCode();
                            }
                        });
                    } else {
                        mTrackingCodeTV.setVisibility(View.GONE);
                        mTrackingCodeShare.setVisibility(View.GONE);
                    }
                }

                if (mTrackingSwitch != null) {
                    // The switch is changed only when it differs from the status-derived value,
                    // which keeps the change listener from firing when the state already matches.
                    boolean isChecked = mParticipant.isTrackingEnabled(trackingStatus);
                    if (isChecked != mTrackingSwitch.isChecked()) {
                        mTrackingSwitch.setChecked(isChecked);
                    }
                }
            }
        }
    }

    private void trackLocation() {
        // A running poll is stopped first, so only one 10 s poll runs at a time.
        if (mTrackSubscription != null) {
            mTrackSubscription.unsubscribe();
        }
        // The new subscription replaces the stored handle so untrackLocation and the next call can
        // cancel it.
        mTrackSubscription = bindOnUI(
                ParticipantManager.trackParticipantLocation(getApplicationContext(), mParticipantId))
                .subscribe(mLocationObserver);
    }

    private void untrackLocation() {
        // After cancelling, the map is redrawn from the last data so the participant's marker
        // reflects the stopped state.
        if (mTrackSubscription != null && !mTrackSubscription.isUnsubscribed()) {
            mTrackSubscription.unsubscribe();
        }
        updateParticipantsOnMap();
    }

    private void enableMyTracking() {
        // Each tracking request shows the spinner; mTrackingObserver hides it on completion or
        // error.
        showProgress();
        bindOnUI(ParticipantManager.enableMyGpsTracking(getApplicationContext(), mParticipantId))
                .subscribe(mTrackingObserver);
    }

    private void disableMyTracking() {
        showProgress();
        bindOnUI(ParticipantManager.disableMyGpsTracking(getApplicationContext(), mParticipantId))
                .subscribe(mTrackingObserver);
    }

    private void enableParticipantTracking(String trackingCode) {
        // An empty code sends no request; re-rendering the bar resets the switch to the
        // participant's actual tracking state.
        if (TextUtils.isEmpty(trackingCode)) {
            renderTrackingBar();
        } else {
            showProgress();
            bindOnUI(ParticipantManager.addTrackingParticipant(getApplicationContext(), mParticipantId, trackingCode))
                    .subscribe(mTrackingObserver);
        }
    }

    private void disableParticipantTracking() {
        showProgress();
        bindOnUI(ParticipantManager.deleteTrackingParticipant(getApplicationContext(), mParticipantId))
                .subscribe(mTrackingObserver);
    }

    private void showMap() {
        if (mMapHolder != null) {
            mMapHolder.setVisibility(View.VISIBLE);
        }
    }

    private void hideMap() {
        if (mMapHolder != null) {
            mMapHolder.setVisibility(View.GONE);
        }
    }

    /**
     * check location permission
     * if permission denied, set tracking switch to unchecked state
     */
    private void checkLocationPermission() {
        // Both fine and coarse location are requested; only on allow does own GPS tracking start,
        // and a denial turns the switch back off.
        PermissionManager.requestPermission(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ), new PermissionManager.PermissionCallback() {
            @Override
            public void onAllow() {
                enableMyTracking();
            }

            @Override
            public void onDeny() {
                if (mTrackingSwitch != null) {
                    mTrackingSwitch.setChecked(false);
                }
            }
        });
    }

    /**
     * show tracking code input dialog
     */
    private void showTrackingDialog() {
        if (mTrackingDialog != null) {
            mTrackingDialog.show();
        }
    }

    private void shareMyTrackingCode() {
        // The code is read from the visible code view, which renderTrackingBar fills only for "GPS
        // on", and formatted with the two app store links from resources.
        TextView trackingCodeView = findViewById(R.id.participant_tracking_code);
        if (trackingCodeView != null) {
            String trackingCode = trackingCodeView.getText().toString();
            if (!TextUtils.isEmpty(trackingCode)) {
                String appLinkIos = getString(R.string.app_link_ios);
                String appLinkAndroid = getString(R.string.app_link_android);
                String shareMessage = getString(R.string.share_message_tracking_code, trackingCode, appLinkIos, appLinkAndroid);
                ParticipantManager.shareTrackingCode(this, shareMessage);
            }
        }
    }

    private void initTrackingDialog() {
        // Inflated without a parent because the dialog supplies its own container.
        View trackingDialogView = LayoutInflater.from(this).inflate(R.layout.track_code_dialog, null);
        final EditText trackingCodeInput = trackingDialogView.findViewById(R.id.input_tracking_code);
        mTrackingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_dialog_title)
                .setView(trackingDialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed; enableParticipantTracking handles an empty
                        // value.
                        String trackingCode = trackingCodeInput.getText().toString();
                        enableParticipantTracking(trackingCode);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();

        // The negative button, back press and outside touch all cancel; re-rendering the bar then
        // undoes the switch that opened the dialog.
        mTrackingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                renderTrackingBar();
            }
        });

        mTrackingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Shows the soft keyboard on the code field once the dialog is visible.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(trackingCodeInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is absent.
            boolean isShowDialog = intent.getBooleanExtra(SHOW_TRACKING_DIALOG, false);
            if (isShowDialog) {
                showTrackingDialog();
            }
        }
    }

    private void initDetailsAlert(View alert) {
        // Reuses the empty-view layout as a disqualification warning in the warning color;
        // checkQualified decides when it is shown.
        alert.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        int color = getResources().getColor(R.color.warning_color);
        TextView icon = alert.findViewById(R.id.empty_icon);
        icon.setText(R.string.warning_icon);
        icon.setTextColor(color);

        TextView desc = alert.findViewById(R.id.empty_description);
        desc.setText(R.string.participant_disqualified);
        desc.setTextColor(color);
    }

    /**
     * reload details of the current participant
     */
    private void loadDetails() {
        // No-op while the id is empty, so no request is sent without a participant.
        if (!TextUtils.isEmpty(mParticipantId)) {
            loadDetailsById(mParticipantId);
        }
    }

    private void loadDetailsById(String participantId) {
        showProgress();
        // Results arrive in this activity's onNext, onError and onCompleted, which hide the
        // spinner.
        bindOnUI(ParticipantManager.loadParticipantDetails(getApplicationContext(), participantId)).subscribe(this);
    }

    private void showProgress() {
        // Each spinner helper checks isShowing, so nested show or hide calls from overlapping
        // requests are harmless.
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void cancelProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.cancel();
        }
    }

    private void checkMapMask() {
        // hide mask when participant can be tracked or tracking is enabled
        if (mParticipant != null && (mParticipant.canBeTracked() || mParticipant.isTrackingEnabled(getApplicationContext()))) {
            mMapMask.setVisibility(View.GONE);
        } else {
            mMapMask.setVisibility(View.VISIBLE);
            checkMaskInfo();
        }
    }

    public void renderUI(ParticipantEntity participant) {
        // Runs before the null check, so every render call reports the stored id, even one with no
        // entity.
        ParticipantManager.readParticipantById(getApplicationContext(), mParticipantId);

        if (participant != null) {
            // mData is set before checkMapMask and showParticipantOnCourse so the map uses the new
            // entity.
            mData = participant;

            checkTimingActive();
            checkMapMask();
            showParticipantOnCourse();

            String name = participant.getName().toUpperCase();
            mNameTV.setText(name);
            setColorTitle(name);

            // Initials need non-empty first and last names; "Ann" and "Lee" give "AL".
            String avatarText = participant.getFirstName().substring(0, 1) + participant.getLastName().substring(0, 1);
            Drawable avatar = IconUtils.buildAvatar(this, avatarText);
            mAvatarIV.setImageDrawable(avatar);
            if (mParticipant != null && mParticipant.isFinished()) {
                mAvatarStatusIV.setImageResource(R.drawable.avatar_finish);
            } else {
                mAvatarStatusIV.setImageBitmap(null);
            }
            mAvatarContainer.startAnimation(mScaleIn);

            showBib(participant.getBibNumber());
            showWave(participant.getExtProfile().getWave());
            showDivision(participant.getExtProfile().getDivisions());
            showGender(getGenderByKey(participant.getGender().toLowerCase()));

            // Rows are removed and the stagger reset so repeated renders do not duplicate division
            // or split rows.
            mDivisionList.removeAllViews();
            mSplitList.removeAllViews();
            mSlideIndex = 0;

            renderTrackingBar();

            // Times show only while timing is active; division places also need a published
            // result, and splits need a started participant. mSplits is cleared first so earlier
            // splits are not carried over.
            if (isTimingActive()) {
                ParticipantEntity.ResultEntity result = participant.getResult();
                showTimeContent(result);
                if (result != null) {
                    checkQualified(result.getQualified());
                    if (mParticipant != null && mParticipant.isPublished()) {
                        List<ParticipantEntity.ResultEntity.DivisionPlaceEntity> divisionPlaceList = result.getDivisionPlace();
                        if (divisionPlaceList != null && !divisionPlaceList.isEmpty()) {
                            renderDivisions(divisionPlaceList);
                        }
                    }
                }

                mSplits = "";
                if (mParticipant != null && mParticipant.isStarted()) {
                    List<ParticipantEntity.SplitsEntity> splitList = participant.getSplits();
                    if (splitList != null && !splitList.isEmpty()) {
                        renderSplits(splitList);
                    }
                }
            }
        }
    }

    private void showBib(String bib) {
        // Each show helper sets the text, then hides the surrounding container when the value is
        // empty.
        mBibTV.setText(bib);
        checkContainer(R.id.participant_details_bib_container, bib);
    }

    private void showWave(String wave) {
        mWaveTV.setText(wave);
        checkContainer(R.id.participant_details_wave_container, wave);
    }

    private void showGender(String gender) {
        mGenderTV.setText(gender);
        checkContainer(R.id.participant_details_gender_container, gender);
    }

    private void showDivision(String divisions) {
        mDivisionTV.setText(divisions);
        checkContainer(R.id.participant_details_division_container, divisions);
    }

    private void showDivision(List<String> divisionList) {
        String divisions = "";
        if (divisionList != null && !divisionList.isEmpty()) {
            // List text has its brackets stripped, e.g. [Elite, M30-34] becomes "Elite, M30-34";
            // mDivisions keeps the last non-empty value when the list is empty.
            divisions = divisionList.toString().replaceAll("[\\[\\]]", "");
            if (!TextUtils.isEmpty(divisions)) {
                mDivisions = divisions;
            }
        }
        showDivision(divisions);
    }

    private void checkContainer(int containerId, String info) {
        // A missing container is skipped; a visible one fades in each time it is refreshed.
        View container = findViewById(containerId);
        if (container != null) {
            if (TextUtils.isEmpty(info)) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
                container.startAnimation(mFadeIn);
            }
        }
    }

    private boolean isTimingActive() {
        // False without a participant, so the timing layout defaults to the map-first arrangement.
        return mParticipant == null ? false : mParticipant.isTimingActive();
    }

    private void checkTimingActive() {
        // With timing active the map gets a fixed height and the info block takes the remaining
        // weight; otherwise the map takes the remaining space, the info block wraps its content
        // and the powered-by logo appears. Nothing changes if any view is missing.
        if (mMapHolder != null && mParticipantInfoHolder != null
                && mDetailsInfo != null && mMapMaskInfo != null) {
            if (isTimingActive()) {
                int height = getResources().getDimensionPixelSize(R.dimen.participant_details_map_height);
                LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                mMapHolder.setLayoutParams(mapLayoutParams);

                LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                mParticipantInfoHolder.setLayoutParams(infoLayoutParams);
                mDetailsInfo.setVisibility(View.VISIBLE);
            } else {
                LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                mMapHolder.setLayoutParams(mapLayoutParams);

                LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mParticipantInfoHolder.setLayoutParams(infoLayoutParams);

                // timing not active
                // hide time result but keep basic info on screen
                mDetailsInfo.setVisibility(View.GONE);
                View logo = findViewById(R.id.gps_powered_by);
                if (logo != null) {
                    logo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void checkMaskInfo() {
        // isShown requires the view and all ancestors to be visible, so the text is set only while
        // the mask is actually displayed.
        if (mMapMaskInfo != null && mMapMaskInfo.isShown()) {
            String alertInfo;
            if (isTimingActive()) {
                alertInfo = getString(R.string.participant_details_mask_description);
            } else {
                String status = mParticipant.getTrackingStatus(getApplicationContext());
                // "GPS on" and "GPS off" share the GPS-off alert, "Tracking" and "Track by GPS"
                // share the track-by-GPS alert with the name, and any other status uses the blank
                // alert.
                switch (status) {
                    case "GPS on":
                    case "GPS off":
                        alertInfo = getString(R.string.gps_tracking_alert_gps_off);
                        break;
                    case "Tracking":
                    case "Track by GPS":
                        alertInfo = getString(R.string.gps_tracking_alert_track_by_gps, mParticipant.getName());
                        break;
                    default:
                        alertInfo = getString(R.string.gps_tracking_alert_blank, mParticipant.getName());
                        break;
                }
            }
            mMapMaskInfo.setText(alertInfo);
        }
    }

    private boolean checkQualified(Boolean qualified) {
        // A null flag counts as qualified; only an explicit false swaps the time details for the
        // warning.
        boolean isQualified = qualified == null || qualified;
        if (isQualified) {
            mDetailsInfo.setVisibility(View.VISIBLE);
            mDetailsAlert.setVisibility(View.GONE);
        } else {
            mDetailsInfo.setVisibility(View.GONE);
            mDetailsAlert.setVisibility(View.VISIBLE);
        }
        return isQualified;
    }

    private String getGenderByKey(String key) {
        // Looks up a string resource named by the lowercased key and falls back to the key itself
        // when none is found.
        String gender = ResourceUtils.getString(this, key);
        return !TextUtils.isEmpty(gender) ? gender : key;
    }

    private void showTimeContent(ParticipantEntity.ResultEntity result) {
        // A finished participant always gets finish content, with blank times if the result is
        // null; otherwise estimates appear only when a result exists.
        if (mParticipant != null && mParticipant.isFinished()) {
            showFinishContent(result);
        } else if (result != null) {
            showEstimatedContent(result.getEstimateTime());
        }
    }

    private void showEstimatedContent(String estimatedResult) {
        // Placeholders are set first, so missing estimate data leaves blanks rather than old
        // values.
        initEstimatedContent();
        if (!TextUtils.isEmpty(estimatedResult)) {
            setResultTime(mEstimatedResultTV, estimatedResult);
            DateTime estimatedFinishTime = mParticipant.getEstimatedFinishTime();
            if (estimatedFinishTime != null) {
                // Formatted in the language manager's default locale; a string without a space
                // leaves the time and suffix views at their placeholders.
                String formatTime = estimatedFinishTime.toString(TIME_FORMAT, LanguageManager.getDefaultlLocale());
                if (formatTime != null && formatTime.startsWith(ZERO)) {
                    formatTime = formatTime.substring(ZERO.length());
                }
                if (!TextUtils.isEmpty(formatTime)) {
                    String[] timeAndSuffix = formatTime.split(SPACE);
                    if (timeAndSuffix.length > 1) {
                        String time = timeAndSuffix[0];
                        setResultTime(mEstimatedTimeTV, time);
                        String suffix = timeAndSuffix[1];
                        setResultTime(mEstimatedTimeSuffixTV, suffix);
                    }
                }
            }
        }
    }

    private void initEstimatedContent() {
        // Switches to the estimate layout with blank placeholders, disables the photo button and
        // shows the map.
        mFinishTimeLabel.setVisibility(View.GONE);
        mFinishContent.setVisibility(View.GONE);
        mEstimatedResultTV.setText(R.string.participant_details_time_blank);
        mEstimatedTimeTV.setText(R.string.participant_details_est_time_blank);
        mEstimatedTimeSuffixTV.setText("");
        mEstimatedContent.setVisibility(View.VISIBLE);

        int color = getResources().getColor(android.R.color.darker_gray);
        mTakePhotoBtn.setTextColor(color);
        mTakePhotoBtn.setEnabled(false);

        showMap();
    }

    private void showFinishContent(ParticipantEntity.ResultEntity result) {
        // Values start empty so a missing result or participant produces blank time fields.
        String finishTime = "";
        String gunTime = "";
        String chipTime = "";
        if (result != null) {
            gunTime = result.getGunTime();
            chipTime = result.getChipTime();
        }
        if (mParticipant != null) {
            finishTime = mParticipant.getFinishTime();
        }
        showFinishContent(finishTime, gunTime, chipTime);
    }

    private void showFinishContent(String finishTime, String gunTime, String chipTime) {
        initFinishContent();
        if (!TextUtils.isEmpty(finishTime)) {
            // mFinishTime is kept only for a non-empty time, so the photo template holds the last
            // known finish.
            mFinishTime = finishTime;
            setResultTime(mFinishTimeTV, finishTime);
        }
        if (!TextUtils.isEmpty(gunTime)) {
            setResultTime(mGunTimeTV, gunTime);
        }
        if (!TextUtils.isEmpty(chipTime)) {
            setResultTime(mChipTimeTV, chipTime);
        }
    }

    private void initFinishContent() {
        // Switches to the finish layout with placeholders, enables the photo button in the theme
        // color and shows the map only while the tracking switch is on.
        mEstimatedContent.setVisibility(View.GONE);
        mFinishTimeTV.setText(R.string.participant_details_time_blank);
        mGunTimeTV.setText(R.string.participant_details_time_blank);
        mChipTimeTV.setText(R.string.participant_details_time_blank);
        mFinishTimeLabel.setVisibility(View.VISIBLE);
        mFinishContent.setVisibility(View.VISIBLE);

        mTakePhotoBtn.setTextColor(mThemeColor);
        mTakePhotoBtn.setEnabled(true);

        if (mTrackingSwitch != null && mTrackingSwitch.isChecked()) {
            showMap();
        } else {
            hideMap();
        }
    }

    private void setResultTime(TextView resultTimeTV, String time) {
        if (!TextUtils.isEmpty(time) && resultTimeTV != null) {
            // Every dot followed by digits is removed, so "1:02:03.456" shows as "1:02:03"; empty
            // text or a null view leaves the current text.
            resultTimeTV.setText(time.replaceAll("\\.\\d+", ""));
            resultTimeTV.startAnimation(mFadeIn);
        }
    }

    private void renderSplits(List<ParticipantEntity.SplitsEntity> splitList) {
        if (splitList != null && !splitList.isEmpty()) {
            bindSplitHeader(mSplitList);

            // The header row above is inflated from the same layout without data; every split
            // follows it.
            for (int i = 0; i < splitList.size(); i++) {
                ParticipantEntity.SplitsEntity item = splitList.get(i);
                bindSplitContent(mSplitList, item);
            }

            // With splits "0:20:11" and "0:41:30", mSplits is "0:20:11; 0:41:30; ", and cutting
            // the last two characters gives "[0:20:11; 0:41:30]".
            if (!TextUtils.isEmpty(mSplits) && mSplits.endsWith(SPLITS_DIVIDER)) {
                mSplits = "[" + mSplits.substring(0, mSplits.length() - 2) + "]";
            }
        }
    }

    private void bindSplitHeader(ViewGroup parent) {
        // Inflated without a parent and added last, so it sits above the split rows that follow.
        View header = getLayoutInflater().inflate(R.layout.participant_details_split_row, null);
        header.setAnimation(getRightSlideIn());
        parent.addView(header);
    }

    private void bindSplitContent(ViewGroup parent, ParticipantEntity.SplitsEntity item) {
        // Every data row uses the theme background and font color, and empty values show the blank
        // placeholder.
        View itemView = getLayoutInflater().inflate(R.layout.participant_details_split_row, null);
        itemView.setBackgroundColor(mThemeColor);

        TextView distanceTV = itemView.findViewById(R.id.participant_split_distance);
        distanceTV.setText(item.getDistance() + SPACE + item.getUnit());
        distanceTV.setTextColor(mFontColor);

        String blank = getString(R.string.participant_details_time_blank);

        TextView paceTV = itemView.findViewById(R.id.participant_split_pace);
        paceTV.setTextColor(mFontColor);
        String pace = item.getDisplayPace();
        if (!TextUtils.isEmpty(pace)) {
            paceTV.setText(pace);
        } else {
            paceTV.setText(blank);
        }

        TextView splitTimeTV = itemView.findViewById(R.id.participant_split_split_time);
        splitTimeTV.setTextColor(mFontColor);
        String splitTime = item.getSplitTime();
        if (!TextUtils.isEmpty(splitTime)) {
            splitTime = splitTime.replaceAll("\\.\\d+", "");
            splitTimeTV.setText(splitTime);
            // Only non-empty split times enter mSplits, each followed by the divider.
            mSplits += splitTime + SPLITS_DIVIDER;
        } else {
            splitTimeTV.setText(blank);
        }

        TextView totalTimeTV = itemView.findViewById(R.id.participant_split_total_time);
        totalTimeTV.setTextColor(mFontColor);
        String totalTime = item.getTotalTime();
        if (!TextUtils.isEmpty(totalTime)) {
            totalTime = totalTime.replaceAll("\\.\\d+", "");
            totalTimeTV.setText(totalTime);
        } else {
            totalTimeTV.setText(blank);
        }

        itemView.findViewById(R.id.horizontal_divider).setBackgroundColor(Color.WHITE);
        itemView.setAnimation(getRightSlideIn());
        parent.addView(itemView);
    }

    private String formatPace(String pace) {
        // Strips leading "00:" or "0" repeatedly: "00:07:30" becomes "07:30", then "7:30", which
        // no longer changes and is returned.
        String formatPace = pace.replaceFirst("^(00:|0)", "");
        if (!pace.equals(formatPace)) {
            formatPace = formatPace(formatPace);
        }
        return formatPace;
    }

    private void renderDivisions(List<ParticipantEntity.ResultEntity.DivisionPlaceEntity> divisionList) {
        // Rows are added in list order, each with the next slide-in offset.
        for (ParticipantEntity.ResultEntity.DivisionPlaceEntity item : divisionList) {
            bindDivisionContent(mDivisionList, item);
        }
    }

    private void bindDivisionContent(ViewGroup parent, ParticipantEntity.ResultEntity.DivisionPlaceEntity item) {
        View itemView = getLayoutInflater().inflate(R.layout.participant_details_division_row, null);

        TextView nameTV = itemView.findViewById(R.id.participant_details_division_name);
        String name = item.getName();
        nameTV.setText(name);

        TextView placeTV = itemView.findViewById(R.id.participant_details_division_place);
        TextView totalTV = itemView.findViewById(R.id.participant_details_division_total);
        String blankHolder = getString(R.string.participant_details_blank_holder);
        // A zero place or total shows the placeholder; place 12 with total 0 shows "12" and "of"
        // plus the placeholder.
        String place = item.getPlace() == 0 ? blankHolder : String.valueOf(item.getPlace());
        String totalText = item.getTotal() == 0 ? blankHolder : String.valueOf(item.getTotal());
        String of = getString(R.string.of);
        String total = of + SPACE + totalText;
        placeTV.setText(place);
        totalTV.setText(total);

        itemView.setAnimation(getRightSlideIn());
        parent.addView(itemView);
    }


    @Override
    protected int getContentView() {
        // Layout supplied to the base activity.
        return R.layout.activity_participant_details;
    }

    private Animation getRightSlideIn() {
        // A new Animation is loaded each call because every row needs its own offset; with two
        // division rows rendered first, the split header starts at 200 ms.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_slide_in);
        animation.setStartOffset(INTERVAL * mSlideIndex++);
        return animation;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The map toolbar is disabled before any course content is added.
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        // only load course map when map was showing
        if (mMapHolder.isShown()) {
            // The course is parsed and the course map created only if the holder is visible now;
            // this callback is the only place mCourseMap is created, so a hidden holder leaves it
            // null.
            new KmlParseTask(this, googleMap, false, true, false, this, null).execute(mKmlFileName);
            mCourseMap = new CourseMap(this, googleMap, true);
        }
    }

    @Override
    public void initParticipants(List<Location> locations) {
        // Without a participant, one is built from the course; otherwise the course is attached,
        // then drawing is attempted.
        mCourseLocations = locations;
        if (mParticipant == null) {
            mParticipant = new Participant(locations);
        } else {
            mParticipant.setCourse(locations);
        }
        showParticipantOnCourse();
    }

    @Override
    public void onBoundsParsedComplete(LatLngBounds bounds) {
        // UpdateLocationService uploads my GPS position only inside these bounds.
        CourseMapManager.saveCourseMapBounds(getApplicationContext(), bounds);
    }

    private void showParticipantOnCourse() {
        // Called from both renderUI and initParticipants, so whichever of the details and the
        // course arrives last triggers the drawing.
        if (mCourseMap != null && mParticipant != null && mCourseLocations != null && mData != null
                && ConfigurationManager.isEnableCourseTracking(getApplicationContext())) {
            mParticipant.setCourse(mCourseLocations);
            mParticipant.setParticipantEntity(mData);
            mCourseMap.showParticipant(mParticipant);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Adds the share item with an icon built from the icon font.
            getMenuInflater().inflate(R.menu.participant_results_menu, menu);
            menu.findItem(R.id.share_to_facebook).setIcon(IconUtils.buildMenuIcon(this, ActivityCloudIcons.ac_icon_androidShare));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            // Returns the superclass result in every case so the base class still handles its own
            // items.
            switch (item.getItemId()) {
                case R.id.share_to_facebook:
                    shareToFacebook();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * open the gallery to take a finisher photo with the participant result
     */
    public void onTakePhotoClick(View view) {
        // Opens the gallery with the current result text; see takeFinisherPhoto.
        takeFinisherPhoto();
    }

    private void shareToFacebook() {
        // Without image sharing support, the user is offered the Facebook app download.
        if (FaceBookHelper.canShareImage()) {
            shareScreenshot();
        } else {
            FaceBookHelper.showDownloadFacebookApp(this);
        }
    }

    private void takeFinisherPhoto() {
        // Fills the result template with finish time, splits and divisions as collected so far;
        // values not yet rendered are empty strings.
        String result = getString(R.string.participant_result_template, mFinishTime, mSplits, mDivisions);
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(PARTICIPANT_RESULT, result);
        startActivity(intent);
    }

    private void shareScreenshot() {
        // The capture runs one second after the spinner is shown; the map snapshot is
        // asynchronous, so sharing happens in its callback.
        showProgress();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Bitmap summary = snapshotViewById(R.id.participant_result_summary);
                final Bitmap details = snapshotViewById(getDetailsResource());
                if (mGoogleMap != null && mMapHolder.isShown()) {
                    mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap map) {
                            // When the mask covers the map, its view is captured and overlaid on
                            // the map image.
                            if (mMapMask.isShown()) {
                                Bitmap mapMask = snapshotViewById(R.id.participant_details_mask);
                                map = ImageUtils.combineOverlapBitmaps(map, mapMask);
                            }

                            // Images are passed in the order map, summary, details.
                            final Bitmap screenshot = ImageUtils.combineListBitmaps(map, summary, details);
                            shareResult(screenshot);
                        }
                    });
                } else {
                    final Bitmap screenshot = ImageUtils.combineListBitmaps(summary, details);
                    shareResult(screenshot);
                }
            }
        }, DELAY_TIME_SHOW_PROGRESS_BAR);
    }

    private int getDetailsResource() {
        // Captures the time details when shown, otherwise the disqualification alert.
        return mDetailsInfo.isShown() ? R.id.participant_result_details : R.id.participant_result_details_alert;
    }

    private void shareResult(Bitmap result) {
        if (result != null) {
            // The spinner is dismissed three seconds after the share starts, and the share event
            // is logged.
            FaceBookHelper.shareImage(ImageUtils.compress(result, SCREENSHOT_QUALITY), this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgress.dismiss();
                }
            }, DELAY_TIME_LAUNCH_FACEBOOK_APP);

            FlurryAgent.logEvent("Share Participant Result");
        }
    }

    private Bitmap snapshotViewById(int id) {
        // Renders the view with the given id into a bitmap through ImageUtils.
        View view = findViewById(id);
        return ImageUtils.snapshotView(view);
    }

    @Override
    public void onMarkerParsedComplete(Map<String, HotSpotFilter> hotSpotFilterMap) {
        // Each filter gets a HotSpotTarget built with its id and this activity;
        // onMarkerIconLoadComplete later finds the filter by that id. Base64 URLs are resized and
        // loaded by the target itself, others are fetched by Picasso and scaled to the marker
        // size.
        mHotSpotFilterMap = hotSpotFilterMap;
        float maxSize = getResources().getDimension(R.dimen.course_map_hotspot_marker_size);

        for (HotSpotFilter hotSpotFilter : mHotSpotFilterMap.values()) {
            HotSpotTarget hotSpotTarget = new HotSpotTarget(hotSpotFilter.getId(), this);
            mHotSpotTargetList.add(hotSpotTarget);

            String url = hotSpotFilter.getUrl();
            if (ImageUtils.isBase64Image(url)) {
                hotSpotTarget
                        .resize(maxSize)
                        .load(url);
            } else {
                Picasso.with(this)
                        .load(url)
                        .transform(new ZoomTransform(maxSize, maxSize))
                        .into(hotSpotTarget);
            }
        }
    }

    @Override
    public void onMarkerIconLoadComplete(String id, Bitmap bitmap) {
        // An empty id, a null bitmap or an unknown id is ignored; one descriptor is shared by
        // every marker of the filter, and the anchor is applied only when the filter has one.
        if (!TextUtils.isEmpty(id) && bitmap != null) {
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

    @Override
    public void initHotspots(List<StyleMarker> markers) {

    }

    @Override
    public void initFilters(List<IconStyler> iconStyleList) {

    }

    @Override
    public void bindDetails(Marker marker, MarkerDetails markerDetails) {

    }

    @Override
    public List<Marker> getMarkerFilter(String text) {
        // Returns null: this screen does not filter markers by text.
        return null;
    }

    @Override
    public void onDestroy() {
        // Ends the analytics session opened in onCreate, then clears and drops the course map.
        FlurryAgent.onEndSession(this);
        super.onDestroy();
        if (mCourseMap != null) {
            mCourseMap.clear();
        }
        mCourseMap = null;
    }

    @Override
    public void onCompleted() {
        // The details stream finished; only the spinner needs hiding.
        hideProgress();
    }

    @Override
    public void onError(Throwable e) {
        Log.d(TAG, "load participant details error", e);
        hideProgress();
        // On failure the stored copy is reloaded and its entity rendered; with nothing stored, the
        // screen keeps its current content.
        mParticipant = ParticipantManager.loadParticipantFromStorageById(getApplicationContext(), mParticipantId);
        if (mParticipant != null) {
            renderUI(mParticipant.getParticipantEntity());
        }
    }

    @Override
    public void onNext(List<ParticipantEntity> data) {
        // The whole list is saved, but only the first entity is shown; a participant is created
        // from it when none exists yet.
        if (data != null && !data.isEmpty()) {
            ParticipantManager.saveOrUpdateParticipants(getApplicationContext(), data);

            ParticipantEntity participantEntity = data.get(0);
            if (mParticipant == null) {
                mParticipant = new Participant(participantEntity);
            } else {
                mParticipant.setParticipantEntity(participantEntity);
            }

            renderUI(participantEntity);
        }
    }
}
