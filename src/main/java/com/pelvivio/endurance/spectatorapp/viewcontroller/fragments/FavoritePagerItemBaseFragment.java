/*
 * Base fragment that pairs a Google map of an event course with a list of people, for subclasses
 * to fill. onCreateView inflates the shared layout, requests the map asynchronously and builds the
 * list through the overridable createData and createAdapterByData hooks. It also reads the KML
 * file name from the module JSON in the arguments. Once the map is ready, showCourse starts a
 * KmlParseTask with this fragment as listener. Parsed hotspot filters come back through
 * onMarkerParsedComplete, which starts loading each filter's icon, and onMarkerIconLoadComplete
 * applies a loaded bitmap to the markers of the matching filter in mHotSpotFilterMap.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.HotSpotFilter;
import com.pelvivio.endurance.spectatorapp.model.map.CourseMapParserListener;
import com.pelvivio.endurance.spectatorapp.model.map.HotSpotTarget;
import com.pelvivio.endurance.spectatorapp.model.pojo.ConfigEntity;
import com.pelvivio.endurance.spectatorapp.model.tasks.KmlParseTask;
import com.pelvivio.endurance.spectatorapp.utils.ImageUtils;
import com.pelvivio.endurance.spectatorapp.utils.ZoomTransform;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.SimplePeopleAdapter;
import com.ekito.simpleKML.map.IconStyler;
import com.ekito.simpleKML.map.MarkerDetails;
import com.ekito.simpleKML.map.StyleMarker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class FavoritePagerItemBaseFragment extends RxFragment implements
        OnMapReadyCallback, CourseMapParserListener {
    public static int REQUEST_ADD = 0;

    private final String TAG = FavoritePagerItemBaseFragment.class.getSimpleName();

    protected Context mContext;
    protected GoogleMap mGoogleMap;
    protected TextView mCloseLoginAlert;
    protected TextView mJumpToLogin;
    protected View mLoginAlertBar;
    protected View mMapHolder;
    protected View mEmptyView;
    protected SimpleAdapter mAdapter;
    protected List<Map<String, Object>> mData;

    protected ListView mList;
    protected String mKmlFileName;
    /**
     * Parsed hotspot filters, looked up by the id passed to onMarkerIconLoadComplete; it starts
     * empty, so lookups made before a parse simply miss.
     */
    private Map<String, HotSpotFilter> mHotSpotFilterMap;
    /**
     * Holds every HotSpotTarget created; Picasso keeps targets only through weak references, so
     * without this list a target could be collected before its image arrives.
     */
    private List<HotSpotTarget> mHotSpotTargetList;

    /**
     * Hook for subclasses; the base version returns the existing data, or a new empty list when
     * there is none, so the adapter is never built on a null list here.
     */
    protected List<Map<String, Object>> createData() {
        if (mData == null) {
            return new ArrayList<>();
        }
        return mData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mHotSpotFilterMap = new HashMap<>();
        mHotSpotTargetList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite_base, container, false);
        mMapHolder = rootView.findViewById(R.id.favorite_map_holder);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.favorite_map);
        if (supportMapFragment != null) {
            // The map fragment is nested in the layout, so it is found through the child fragment
            // manager; if it is absent, no map callback arrives and mGoogleMap stays null.
            supportMapFragment.getMapAsync(this);
        }

        mLoginAlertBar = rootView.findViewById(R.id.login_alert_bar);
        mJumpToLogin = (TextView) rootView.findViewById(R.id.jump_to_login);
        mCloseLoginAlert = (TextView) rootView.findViewById(R.id.close_login_alert_bar);

        mList = (ListView) rootView.findViewById(R.id.favorite_list);
        mData = createData();
        mAdapter = createAdapterByData(mData);
        mList.setAdapter(mAdapter);
        mKmlFileName = getKmlFileName();
        initEmptyView(rootView);

        return rootView;
    }

    protected void initEmptyView(View rootView) {
        mEmptyView = rootView.findViewById(R.id.empty_view);
        if (mEmptyView != null) {
            TextView textView = (TextView) mEmptyView.findViewById(R.id.empty_icon);
            textView.setText(R.string.favorite_empty_icon);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        showCourse(false);
    }

    protected void showCourse(boolean showParticipants) {
        // Parses only when the map exists and its holder is visible, so a call made before
        // onMapReady or while the holder is hidden does nothing; each accepted call starts a new
        // task.
        if (mMapHolder != null && mMapHolder.isShown() && mGoogleMap != null) {
            KmlParseTask kmlParseTask = new KmlParseTask(mContext, mGoogleMap, showParticipants, true, this, null);
            kmlParseTask.execute(mKmlFileName);
        }
    }

    private String getKmlFileName() {
        // Default when there is no module JSON or its KML URL can't be read: Gson yields null for
        // a null string, and a missing params or kml value throws inside the try. A kml path
        // ending in maps/course.kml gives course.kml. getArguments() must be non-null, because it
        // is read outside the try.
        String kmlFileName = "sample_map.kml";
        String moduleJson = getArguments().getString("module");
        ConfigEntity.ModulesEntity module = new Gson().fromJson(moduleJson, ConfigEntity.ModulesEntity.class);
        if (module != null) {
            try {
                Uri kmlUri = Uri.parse(module.getParams().getKml());
                kmlFileName = kmlUri.getLastPathSegment();
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
        return kmlFileName;
    }

    @Override
    public void onMarkerParsedComplete(Map<String, HotSpotFilter> parsedData) {
        // Skipped once the fragment is detached, since getResources needs an attached fragment;
        // the parsed map replaces the current one.
        if (isAdded()) {
            mHotSpotFilterMap = parsedData;
            // Marker icon edge in pixels, used as both width and height, whether the icon is a
            // base64 image or a URL that Picasso loads and scales with ZoomTransform.
            float size = getResources().getDimension(R.dimen.course_map_hotspot_marker_size);
            for (HotSpotFilter hotSpotFilter : mHotSpotFilterMap.values()) {
                HotSpotTarget hotSpotTarget = new HotSpotTarget(hotSpotFilter.getId(), this);
                mHotSpotTargetList.add(hotSpotTarget);
                String url = hotSpotFilter.getUrl();
                if (ImageUtils.isBase64Image(url)) {
                    hotSpotTarget.resize(size).load(url);
                } else {
                    Picasso.with(mContext)
                            .load(url)
                            .transform(new ZoomTransform(size, size))
                            .into(hotSpotTarget);
                }
            }
        }
    }

    @Override
    public void onMarkerIconLoadComplete(String id, Bitmap bitmap) {
        // Ignores an empty id, a null bitmap, or an id with no parsed filter, for example an icon
        // that finishes after a new parse has replaced the map.
        if (isAdded() && !TextUtils.isEmpty(id) && bitmap != null) {
            HotSpotFilter hotSpotFilter = mHotSpotFilterMap.get(id);
            if (hotSpotFilter != null) {
                List<Marker> markers = hotSpotFilter.getMarkers();
                Pair<Float, Float> anchor = hotSpotFilter.getAnchor();
                if (markers != null && !markers.isEmpty()) {
                    // One descriptor is built per bitmap and shared by every marker of the filter;
                    // the anchor is applied only when the filter defines one.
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
    public void initFilters(List<IconStyler> map) {

    }

    @Override
    public void initParticipants(List<Location> locations) {

    }

    @Override
    public void bindDetails(Marker marker, MarkerDetails markerDetails) {

    }

    @Override
    public void onBoundsParsedComplete(LatLngBounds bounds) {

    }

    @Override
    public List<Marker> getMarkerFilter(String filterId) {
        return null;
    }

    protected void refreshInfo() {
        if (isAdded()) {
            // The empty view is attached only the first time the data is found empty and then
            // stays attached; ListView shows it whenever the adapter has no rows.
            if (mData == null || mData.isEmpty()) {
                if (mList.getEmptyView() == null && mEmptyView != null) {
                    mList.setEmptyView(mEmptyView);
                }
            }

            // Builds a fresh adapter from mData rather than notifying the old one, so subclasses
            // may replace mData between calls.
            mAdapter = createAdapterByData(mData);
            mList.setAdapter(mAdapter);
        }
    }

    protected SimpleAdapter createAdapterByData(List<Map<String, Object>> data) {
        // Each row map must supply these four keys; they bind to the four view ids by position, so
        // avatar goes to friend_avatar and action goes to friend_action.
        return new SimplePeopleAdapter(mContext, data, R.layout.endurance_favorite_list_item_base,
                new String[]{"avatar", "name", "desc", "action"},
                new int[]{R.id.friend_avatar, R.id.friend_name, R.id.friend_desc, R.id.friend_action});
    }

    protected void updateUnreadIndicator() {
        FragmentActivity activity = getActivity();
        // Only a HomeActivity host has live bars to refresh; under any other host this does
        // nothing.
        if (activity instanceof HomeActivity) {
            ((HomeActivity)activity).updateLiveBars();
        }
    }

    protected <T> Observable<T> bindOnUI(Observable<T> observable) {
        // Same lifecycle binding and main-thread delivery as BaseEventFragment gives, needed here
        // because this class extends RxFragment directly.
        return observable
                .compose(this.<T>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
