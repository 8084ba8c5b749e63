/*
 * Shows the user's favorite participants as a selectable list and, when course tracking is
 * enabled, as markers on a course map. Each data operation (full sync, sync by ids, add, delete,
 * single-participant reload, location tracking) is an Observable from ParticipantManager, passed
 * through bindOnUI and subscribed to one of the Observer fields. Those Observer fields are built
 * once in initObservers during onCreateView, which runs before onStart first subscribes. Most
 * success and error paths end in refreshUI, which reloads the list from local storage and then
 * redraws the map. A local broadcast, listened for only between onResume and onPause, triggers a
 * reload of one participant by id.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.CourseMap;
import com.pelvivio.endurance.spectatorapp.model.Participant;
import com.pelvivio.endurance.spectatorapp.model.event.ActivePassportManager;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.ParticipantManager;
import com.pelvivio.endurance.spectatorapp.model.internet.EventError;
import com.pelvivio.endurance.spectatorapp.model.pojo.ParticipantEntity;
import com.pelvivio.endurance.spectatorapp.model.services.DeviceBindService;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.utils.JavaBeanConverter;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.ParticipantDetailsActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.SignInActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.SimpleParticipantAdapter;
import com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.SimplePeopleAdapter;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;
import com.pelvivio.passport.event.PassportEvent;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;

/**
 * Fields used here but not declared, such as mData, mList, mAdapter, mContext and the login alert
 * views, come from FavoritePagerItemBaseFragment.
 */
public class ParticipantFragment extends FavoritePagerItemBaseFragment {

    private static final String TAG = ParticipantFragment.class.getSimpleName();
    /**
     * Receives tracked participant lists from updateParticipantsLocation; on failure it falls back
     * to entities in local storage so markers can still be drawn.
     */
    private Observer<List<ParticipantEntity>> mLocationObserver;
    /**
     * Receives the result of reloading a single participant after an update broadcast.
     */
    private Observer<List<ParticipantEntity>> mUpdateObserver;

    /**
     * Shared by the full favorite sync and the sync by ids; its onNext carries no data, so it
     * reloads the list from storage instead.
     */
    private Observer<Void> mSyncObserver;
    private Observer<Integer> mAddObserver;
    private Observer<Integer> mDeleteObserver;
    private SpinnerDialog mProgress;
    /**
     * Keeps registerReceiver and unregisterReceiver balanced, so the receiver is never registered
     * twice or unregistered when absent.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mParticipantUpdateReceiver;
    /**
     * Created only in onMapReady and set back to null in onDestroy; every map operation checks it
     * for null and does nothing without a map.
     */
    private CourseMap mCourseMap;
    /**
     * Set by initParticipants and passed as-is to the map, so it is null until that call arrives.
     */
    private List<Location> mCourseLocations;
    private Observer<DeviceBindService.DeviceBindEvent> mDeviceBindObserver;
    private Observer<PassportEvent> mPassportLoginObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must be created first because initUI uses mList and the login alert views
        // it sets up.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        initUI();
        initObservers();
        initBroadcastReceiver();
        // Device-bind events are subscribed only if the user was not logged in when the view was
        // created; a successful bind then refreshes the list.
        if (!ActivePassportManager.isUserLogin(mContext)) {
            registerDeviceBindEvent();
        }
        registerPassportEvent();
        return contentView;
    }

    private void registerDeviceBindEvent() {
        Observable<DeviceBindService.DeviceBindEvent> observable = DeviceManager.receiveDeviceBindEvent();
        bindOnUI(observable).subscribe(mDeviceBindObserver);
    }

    private void registerPassportEvent() {
        Observable<PassportEvent> observable = ActivePassportManager.receivePassportEvent();
        bindOnUI(observable).subscribe(mPassportLoginObserver);
    }

    /**
     * Builds all the Observer fields; every subscribe call in this class depends on them being
     * assigned here first.
     */
    private void initObservers() {
        mSyncObserver = new Observer<Void>() {
            @Override
            public void onCompleted() {
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                // Even on a failed sync the list is rebuilt from whatever is already stored, so
                // the screen is not left stale.
                Log.d(TAG, "sync participants failed", e);
                hideProgress();
                refreshUI();
            }

            @Override
            public void onNext(Void profiles) {
                refreshUI();
            }
        };

        mUpdateObserver = new Observer<List<ParticipantEntity>>() {
            @Override
            public void onCompleted() {
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "update participants failed", e);
                hideProgress();
            }

            @Override
            public void onNext(List<ParticipantEntity> profiles) {
                // The fetched participants are saved first so that loadParticipantsFromStorage,
                // called last, reads the updated rows; the map is updated directly from the fresh
                // entities in between.
                ParticipantManager.saveOrUpdateParticipants(mContext, profiles);
                updateParticipantsOnMap(profiles);
                loadParticipantsFromStorage();
            }
        };

        mAddObserver = new Observer<Integer>() {
            @Override
            public void onCompleted() {
                hideProgress();
            }

            @Override
            public void onError(Throwable t) {
                hideProgress();
                Log.d(TAG, "add participants failed", t);
                // On the participant-limit error a toast has already been shown and the list is
                // left as is; any other failure reloads from storage.
                if (!checkOverload(t)) {
                    refreshUI();
                }
            }

            @Override
            public void onNext(Integer result) {
                Log.d(TAG, "add participants: " + result);
                refreshUI();
            }
        };

        mDeleteObserver = new Observer<Integer>() {
            @Override
            public void onCompleted() {
                hideProgress();
            }

            @Override
            public void onError(Throwable t) {
                hideProgress();
                Log.d(TAG, "delete participants failed", t);
                refreshUI();
            }

            @Override
            public void onNext(Integer result) {
                Log.d(TAG, "delete participants: " + result);
                // Passing true clears the map before redrawing, so markers of deleted participants
                // disappear.
                refreshUI(true);
                updateUnreadIndicator();
            }
        };

        mDeviceBindObserver = new Observer<DeviceBindService.DeviceBindEvent>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "passport event complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "passport event error: ", e);
            }

            @Override
            public void onNext(DeviceBindService.DeviceBindEvent event) {
                // Only successful bind events refresh the list; null or failed events are ignored.
                if (event != null && event.isBindSuccess()) {
                    refreshUI();
                }
            }
        };

        mPassportLoginObserver = new Observer<PassportEvent>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "passport event complete: ");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG, "passport event error: ", throwable);
            }

            @Override
            public void onNext(PassportEvent passportEvent) {
                // Only sign-in and logout change whether the login alert bar should show; other
                // passport events are ignored.
                if (passportEvent != null && (passportEvent instanceof PassportEvent.SignInEvent
                        || passportEvent instanceof PassportEvent.LogoutEvent)) {
                    checkLoginAlertBar();
                }
            }
        };

        mLocationObserver = new Observer<List<ParticipantEntity>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Tracking failed, so markers are drawn from the locally stored entities instead.
                List<ParticipantEntity> participants = ParticipantManager.loadParticipantEntitiesFromStorage(mContext);
                updateParticipantsOnMap(participants);
            }

            @Override
            public void onNext(List<ParticipantEntity> profiles) {
                updateParticipantsOnMap(profiles);
            }
        };
    }

    /**
     * Returns true only for an EventError whose code equals ERROR_OVER_LIMIT, and shows the limit
     * toast in that case; other errors, including null, return false with no toast.
     */
    private boolean checkOverload(Throwable ex) {
        boolean result = false;
        if (ex != null && ex instanceof EventError) {
            int errCode = ((EventError) ex).getErrorCode();
            // 1001: participant limit reached
            if (errCode == ParticipantManager.ERROR_OVER_LIMIT) {
                Toast.makeText(mContext, R.string.participant_limit_description, Toast.LENGTH_LONG).show();
                result = true;
            }
        }
        return result;
    }

    private void refreshUI() {
        refreshUI(false);
    }

    /**
     * Always reloads the list from storage first. With true, the map is cleared and redrawn (used
     * after deletion); with false, participants are only shown again on the current map.
     */
    private void refreshUI(boolean isTrackingUpdated) {
        loadParticipantsFromStorage();
        if (isTrackingUpdated) {
            refreshCourseMap();
        } else {
            showParticipantsOnMap();
        }
    }

    @Override
    protected void initEmptyView(View contentView) {
        super.initEmptyView(contentView);
        // The empty view may not exist, so its texts are set only when it was inflated.
        if (mEmptyView != null) {
            ((TextView)(mEmptyView.findViewById(R.id.empty_description)))
                    .setText(R.string.participant_empty_description);

            ((TextView)(mEmptyView.findViewById(R.id.empty_summary)))
                    .setText(R.string.participant_empty_summary);
        }
    }

    private void initBroadcastReceiver() {
        mParticipantUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a non-empty "ParticipantId" extra are ignored.
                String participantId = intent.getStringExtra("ParticipantId");
                if (!TextUtils.isEmpty(participantId))
                    refreshParticipantById(participantId);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start runs a full favorite sync with the progress spinner, so returning to the
        // screen always refetches.
        loadFavoriteParticipants();
    }

    /**
     * Syncs only when some participant is unread and the list is non-empty, using the "id" value
     * of every row as the id list.
     */
    private void updateParticipants() {
        if (ParticipantManager.hasUnreadParticipant(mContext) && mData != null && !mData.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> item : mData) {
                ids.add((String) item.get("id"));
            }
            syncParticipantsByIds(ids);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver and the location subscription are started on every resume; onPause undoes
        // the receiver and tracking.
        registerReceiver();
        updateParticipantsLocation();
        resumeTracking();
    }

    @Override
    public void onPause() {
        pauseTracking();
        unregisterReceiver();
        super.onPause();
    }

    @Override
    public void onStop() {
        // The spinner is cancelled on stop so it is not left showing while the fragment is not
        // visible.
        cancelProgress();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clearing and dropping the map makes all later null-checked map calls do nothing.
        if (mCourseMap != null) {
            mCourseMap.clear();
            mCourseMap = null;
        }
        super.onDestroy();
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

    private void updateParticipantsLocation() {
        Observable<List<ParticipantEntity>> observable = ParticipantManager.trackParticipantLocation(mContext);
        bindOnUI(observable).subscribe(mLocationObserver);
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // Listens only to local broadcasts within this app for the update-participant action.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mParticipantUpdateReceiver,
                    new IntentFilter("com.pelvivio.broadcast.update_participant"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mParticipantUpdateReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Shows the spinner, then loads one participant's details; mUpdateObserver saves the result
     * and reloads the list.
     */
    private void refreshParticipantById(String participantId) {
        showProgress();
        Observable<List<ParticipantEntity>> observable = ParticipantManager.loadParticipantDetails(mContext, participantId);
        bindOnUI(observable).subscribe(mUpdateObserver);
    }

    /**
     * Sets up the spinner, the map visibility, the login alert bar and the list's click and
     * multi-select behavior.
     */
    private void initUI() {
        mProgress = new SpinnerDialog(mContext);
        if (mMapHolder != null) {
            // When course tracking is disabled the map area is hidden entirely; the map methods
            // below also check this setting.
            if (!Configuration.isEnableCourseTracking(mContext)) {
                mMapHolder.setVisibility(View.GONE);
            }
        }
        checkLoginAlertBar();

        if (mJumpToLogin != null) {
            mJumpToLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, SignInActivity.class);
                    // Tells the sign-in screen that it was opened from this list.
                    intent.putExtra("FromPeople", true);
                    startActivity(intent);
                }
            });
        }
        if (mCloseLoginAlert != null) {
            mCloseLoginAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoginAlertBar != null) {
                        mLoginAlertBar.setVisibility(View.GONE);
                        // The dismissal is stored, so checkLoginAlertBar keeps the bar hidden
                        // afterwards.
                        ActivePassportManager.setLoginAlertOff(mContext, true);
                    }
                }
            });
        }

        mList.setLongClickable(true);
        // A long press enters a contextual action mode in which several rows can be checked.
        mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                enterParticipantDetails(view);
            }
        });

        mList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Set the selected number
                String selectedTitle = getString(R.string.selected,
                        String.valueOf(mList.getCheckedItemCount()));
                mode.setTitle(selectedTitle);

                // The adapter keeps its own checked state; toggling only when it differs from the
                // list's state keeps the two in step. For example, checking row 3 when the adapter
                // still has it unchecked toggles it once.
                if (mAdapter instanceof SimpleParticipantAdapter) {
                    SimpleParticipantAdapter adapter = (SimpleParticipantAdapter) mAdapter;
                    boolean isChecked = adapter.isItemChecked(position);
                    if (isChecked != checked) {
                        adapter.toggleItem(position);
                    }
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.edit_menu, menu);

                menu.findItem(R.id.delete).setIcon(
                        IconUtils.buildMenuIcon(mContext, ActivityCloudIcons.ac_icon_trash, Color.WHITE));

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // List positions are matched to mData indices. For example, with rows 0 and 2
                // checked holding ids "a" and "c", ids becomes [a, c]; rows whose id is not a
                // String are skipped.
                SparseBooleanArray checkedItems = mList.getCheckedItemPositions();
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < mData.size(); i++) {
                    Map<String, Object> current = mData.get(i);
                    if (checkedItems.get(i)) {
                        Object id = current.get("id");
                        if (id instanceof String) {
                            ids.add((String) id);
                        }
                    }
                }
                // Any action item click runs the delete for the collected ids.
                deleteParticipants(ids);
                // Finishing the mode calls onDestroyActionMode, which resets the adapter's
                // selection.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                resetList();
            }
        });
    }

    public void enterParticipantDetails(View view) {
        enterParticipantDetails(view, false);
    }

    public void enterParticipantDetails(View view, boolean openTrackingDialog) {
        // The row's ViewHolder comes from the view tag; the row is marked read before the details
        // screen opens.
        SimplePeopleAdapter.ViewHolder holder = (SimplePeopleAdapter.ViewHolder) view.getTag();
        readItem(view, holder);
        Intent intent = new Intent(mContext, ParticipantDetailsActivity.class);
        intent.putExtra("ParticipantId", holder.getId());
        intent.putExtra("ParticipantName", holder.getName());
        intent.putExtra("KmlFileName", mKmlFileName);
        intent.putExtra("ShowTrackingDialog", openTrackingDialog);
        startActivity(intent);
    }

    /**
     * The bar is visible only while the alert has not been dismissed and the user is not logged
     * in; in every other case it is hidden.
     */
    private void checkLoginAlertBar() {
        if (mLoginAlertBar != null) {
            if (!ActivePassportManager.isLoginAlertOff(mContext) && !ActivePassportManager.isUserLogin(mContext)) {
                mLoginAlertBar.setVisibility(View.VISIBLE);
            } else {
                mLoginAlertBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Casts without a check, relying on createAdapterByData always building a
     * SimpleParticipantAdapter.
     */
    private void resetList() {
        ((SimpleParticipantAdapter) mAdapter).reset();
    }

    @Override
    protected void refreshInfo() {
        // Clears the adapter's selection state before the base class refreshes the list.
        resetList();
        super.refreshInfo();
    }

    /**
     * Hides the row's unread icon immediately and marks the participant as read in the adapter.
     */
    private void readItem(View view, SimplePeopleAdapter.ViewHolder holder) {
        View unreadIcon = view.findViewById(R.id.unread);
        if (unreadIcon != null) {
            unreadIcon.setVisibility(View.GONE);
        }
        if (mAdapter instanceof SimpleParticipantAdapter) {
            SimpleParticipantAdapter adapter = (SimpleParticipantAdapter) mAdapter;
            adapter.readParticipantById(holder.getId());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // Until this runs mCourseMap is null and every map update is skipped.
        mCourseMap = new CourseMap(mContext, mGoogleMap);
    }

    @Override
    protected SimpleAdapter createAdapterByData(List<Map<String, Object>> data) {
        // The keys are bound in order to the views: avatar, name, description and action, where
        // "action" holds the tracking status written by buildAction.
        return new SimpleParticipantAdapter(mContext, data, R.layout.endurance_favorite_list_item_base,
                new String[]{"avatar", "name", "desc", "action"},
                new int[]{R.id.friend_avatar, R.id.friend_name, R.id.friend_desc, R.id.friend_action}, true, mList, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any RESULT_OK carrying "favorite_result" is treated
        // as participants to add.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                List<Map<String, Object>> list = (List<Map<String, Object>>) data.getSerializableExtra("favorite_result");
                List<String> ids = new ArrayList<>();
                for (Map<String, Object> item : list) {
                    // The "action" and "isChecked" keys are removed from each returned item, and
                    // only String ids are sent to addParticipants.
                    item.remove("action");
                    item.remove("isChecked");
                    Object idObj = item.get("id");
                    if (idObj instanceof String) {
                        ids.add((String) idObj);
                    }
                }
                addParticipants(ids);
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadFavoriteParticipants() {
        showProgress();
        Observable<Void> observable = ParticipantManager.syncFavoriteParticipants(mContext);
        // Uses the same observer as syncParticipantsByIds, so both end by reloading from storage.
        bindOnUI(observable).subscribe(mSyncObserver);
    }

    private void syncParticipantsByIds(List<String> ids) {
        showProgress();
        Observable<Void> observable = ParticipantManager.syncFavoriteParticipants(mContext, ids);
        bindOnUI(observable).subscribe(mSyncObserver);
    }

    private void addParticipants(List<String> ids) {
        showProgress();
        Observable<Integer> observable = ParticipantManager.addFavoriteParticipants(mContext, ids, true);
        // mAddObserver refreshes the list on success and shows the limit toast on the over-limit
        // error.
        bindOnUI(observable).subscribe(mAddObserver);
    }

    private void deleteParticipants(List<String> ids) {
        showProgress();
        Observable<Integer> observable = ParticipantManager.deleteFavoriteParticipants(mContext, ids, true);
        // mDeleteObserver refreshes with a map reset and updates the unread indicator.
        bindOnUI(observable).subscribe(mDeleteObserver);
    }

    private void showParticipantsOnMap() {
        // Draws markers only with a map, a non-empty list and tracking enabled; mCourseLocations
        // may still be null here.
        if (mCourseMap != null && !mData.isEmpty() && Configuration.isEnableCourseTracking(mContext)) {
            mCourseMap.showParticipantsOnCourse(mCourseLocations);
        }
    }

    private void updateParticipantsOnMap(List<ParticipantEntity> entities) {
        if (mCourseMap != null && Configuration.isEnableCourseTracking(mContext)) {
            mCourseMap.updateParticipants(entities);
        }
    }

    /**
     * Clears the existing markers and redraws; this does nothing before the map is ready.
     */
    private void refreshCourseMap() {
        if (mCourseMap != null) {
            mCourseMap.clear();
            showParticipantsOnMap();
        }
    }

    /**
     * Reads the stored list, treats null as empty and fills each item's "action"; mData is
     * refilled in place when it exists so the adapter built on it sees the change, then
     * refreshInfo redraws.
     */
    private void loadParticipantsFromStorage() {
        List<Map<String, Object>> data = ParticipantManager.loadParticipantListFromStorage(mContext);
        if (data == null) {
            data = new ArrayList<>();
        }
        for (Map<String, Object> m : data) {
            buildAction(m);
        }
        if (mData != null) {
            mData.clear();
            mData.addAll(data);
        } else {
            mData = data;
        }
        refreshInfo();
    }

    /**
     * Items whose "entity" does not convert to a Participant get no "action" value.
     */
    private void buildAction(Map<String, Object> item) {
        if (item != null) {
            Participant participant = JavaBeanConverter.convertToParticipant(item.get("entity"));
            if (participant != null) {
                item.put("action", participant.getTrackingStatus(mContext));
            }
        }
    }

    /**
     * Collects the entities of every row that converts to a Participant and sends them to the map;
     * it does nothing for an empty list, without a map, or when tracking is off.
     */
    private void updateMarkers() {
        if (mData != null && !mData.isEmpty()) {
            List<ParticipantEntity> participants = new ArrayList<>();
            for (Map<String, Object> m : mData) {
                Participant participant = JavaBeanConverter.convertToParticipant(m.get("entity"));
                if (participant != null) {
                    participants.add(participant.getParticipantEntity());
                }
            }
            if (mCourseMap != null && Configuration.isEnableCourseTracking(mContext)) {
                mCourseMap.updateParticipants(participants);
            }
        }
    }

    @Override
    public void initParticipants(List<Location> locations) {
        // Stores the course locations and draws participants at once if the map and list are
        // ready.
        this.mCourseLocations = locations;
        showParticipantsOnMap();
    }

    private void hideProgress() {
        // Showing, hiding and cancelling all check isShowing first, so repeated calls from several
        // observers are harmless.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void showProgress() {
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    private void cancelProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.cancel();
        }
    }
}
