/*
 * Lists the user's friends with a relationship action on each row, loading them through
 * FriendManager once a Facebook access token is available. onCreate builds the UI, the shared
 * mLoadObserver and a broadcast receiver, then takes the current token or starts
 * FacebookConnectionActivity to get one; onStart and an OK login result trigger a refresh.
 * Refreshing, list loading and relationship changes all subscribe mLoadObserver, which rebuilds
 * the adapter from each FriendFinderEntity and, on completion or error, hides progress, re-enables
 * pull to refresh and installs the empty view. The receiver is registered only between onResume
 * and onPause.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.FavoriteListItem;
import com.pelvivio.endurance.spectatorapp.model.Friend;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderAction;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderMethod;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendEntity;
import com.pelvivio.endurance.spectatorapp.model.pojo.FriendFinderEntity;
import com.pelvivio.endurance.spectatorapp.utils.DensityUtils;
import com.pelvivio.endurance.spectatorapp.utils.JavaBeanConverter;
import com.pelvivio.endurance.spectatorapp.viewcontroller.adapters.SimpleFriendAdapter;
import com.pelvivio.endurance.spectatorapp.viewcontroller.handlers.BackActionBarHandler;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.facebook.AccessToken;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observer;

public class FriendFinderAddActivity extends BaseEventListViewActivity  {

    private static final String TAG = FriendFinderAddActivity.class.getSimpleName();
    /**
     * Request code for the login activity; onActivityResult finishes this screen for any other
     * code or a non-OK result.
     */
    public static int REQUEST_FACEBOOK_LOGIN = 0;
    public static String FRIEND_RESULT = "friend_result";
    /**
     * Null until a token exists; fetchFriends() does nothing while it is null.
     */
    private AccessToken mAccessToken;
    private SpinnerDialog mProgress;
    private FriendManager mFriendManager;
    /**
     * Shared by every FriendManager call here, so each reply updates the list the same way.
     */
    private Observer<FriendFinderEntity> mLoadObserver;
    private View mFooter;
    /**
     * Starts empty and is replaced, not edited, by showFriendsInfo; getListAdapter wraps whichever
     * list is current.
     */
    private List<Map<String, Object>> mData = new ArrayList<>();

    @Override
    public ListAdapter getListAdapter() {
        return createAdapterByData(mData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onStartSession(this);
        initUi();
        initObservers();
        initBroadcastReceiver();
        initFriendFinder();
    }

    @Override
    protected void onStart() {
        super.onStart();
        fetchFriends();
    }

    private void initUi() {
        setColorTitle(R.string.friend_title);
        mProgress = new SpinnerDialog(this);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.divider_color))); // set color
        // The height passes through DensityUtils.dip2px and the int cast drops any fraction, so
        // 1.5 becomes 1.
        mListView.setDividerHeight((int) DensityUtils.dip2px(this, 0.5f)); // set height
        mListView.setFooterDividersEnabled(false);

        // Inflated once with no parent; it joins the ListView only when showFooter runs.
        mFooter = getLayoutInflater().inflate(R.layout.progress_bar, null);
        TextView progress = (TextView) mFooter.findViewById(R.id.spinner_progress);
        progress.setTextColor(Configuration.getThemeColor(this));
        // The navigation button simply finishes the activity.
        getMaterialDesignActionBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initObservers() {
        mLoadObserver = new Observer<FriendFinderEntity>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "load friends complete");
                // Completion and error end the same way: the empty view is installed, and the
                // spinner dialog, footer and refresh indicator are hidden with pull to refresh
                // enabled again.
                setEmptyView();
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "load friends error: ", e);
                setEmptyView();
                hideProgress();
            }

            @Override
            public void onNext(FriendFinderEntity data) {
                showFriendsInfo(data);
            }
        };
    }

    private void showFriendsInfo(FriendFinderEntity result) {
        // Both read calls run on every emission, before the null check, so they happen even when
        // the result is null.
        mFriendManager.readAllFriendsRequest();
        mFriendManager.readAllFriendsAccept();
        if (result != null) {
            mData = buildFriendList(result);
            // A new adapter is set for each result rather than updating the old one.
            mListView.setAdapter(createAdapterByData(mData));
        }
    }

    private void initFriendFinder() {
        mFriendManager = new FriendManager(this);
        mAccessToken = AccessToken.getCurrentAccessToken();
        // With no token, the login screen opens, and the first fetch waits for an OK result in
        // onActivityResult.
        if (mAccessToken == null)
            startActivityForResult(new Intent(this, FacebookConnectionActivity.class), REQUEST_FACEBOOK_LOGIN);
    }

    private void fetchFriends() {
        if (mAccessToken != null) {
            // Disabling the swipe layout during the load blocks a second pull; hideRefresh enables
            // it again.
            mSwipeRefreshLayout.setEnabled(false);
            fetchFriends(FriendFinderAction.Refresh);
        }
    }

    private SimpleAdapter createAdapterByData(List<Map<String, Object>> data) {
        // The adapter reads the values under avatar, name, desc and action from each map and binds
        // them, by position, to the four view ids in the second array.
        return  new SimpleFriendAdapter(this, data, R.layout.endurance_favorite_list_item_base,
                new String[]{"avatar", "name", "desc", "action"},
                new int[]{R.id.friend_avatar, R.id.friend_name, R.id.friend_desc, R.id.friend_action});
    }

    private List<Map<String, Object>> buildFriendList(FriendFinderEntity data) {
        List<Object> favoriteList = new ArrayList<Object>();
        List<FriendEntity> friends = data.getFriends();
        if (friends != null && !friends.isEmpty()) {
            // Each row's description is the friend's status text for this context; a null or empty
            // friend list yields an empty map list.
            for (FriendEntity friendEntity : data.getFriends()) {
                Friend friend = new Friend(friendEntity);
                FavoriteListItem item = new FavoriteListItem(friend);
                item.setDesc(friend.getStatus(FriendFinderAddActivity.this));
                favoriteList.add(item);
            }
        }

        return JavaBeanConverter.convertToMapList(favoriteList);
    }

    private void fetchFriends(FriendFinderAction action) {
        // The modal spinner is shown before either request, and mLoadObserver dismisses it.
        showProgressBar();
        switch (action) {
            case Refresh:
                refreshFriendList();
                break;
            case List:
                loadFriendList();
                break;
            default:
                break;
        }
    }

    private void refreshFriendList() {
        bindOnUI(FriendManager.refreshFriends(getApplicationContext())).subscribe(mLoadObserver);
    }

    private void loadFriendList() {
        bindOnUI(FriendManager.loadFriends(getApplicationContext())).subscribe(mLoadObserver);
    }

    private void showFooter() {
        // The footer appears only while the list has no rows, and it is added to the ListView at
        // most once; later calls only animate and show it.
        if ((mListView.getCount() == 0) && (mFooter != null) && !mFooter.isShown()) {
            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mFooter);
            }
            mFooter.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in));
            mFooter.setVisibility(View.VISIBLE);
        }
    }

    private void hideFooter() {
        if (mFooter != null && mFooter.isShown()) {
            mFooter.setVisibility(View.GONE);
        }
    }


    private void showProgressBar() {
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    private void hideProgressBar() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == REQUEST_FACEBOOK_LOGIN) && (resultCode == Activity.RESULT_OK)) {
            // The token arrives under FacebookConnectionActivity.ACCESS_TOKEN.
            mAccessToken = data.getParcelableExtra(FacebookConnectionActivity.ACCESS_TOKEN);
            mSwipeRefreshLayout.setEnabled(false);
            fetchFriends(FriendFinderAction.Refresh);
        } else {
            // Any other outcome, including a cancelled or failed login, closes this screen.
            finish();
        }
    }

    public void doAction(View view) {
        if (view != null) {
            Object sender = view.getTag();
            // Only views tagged with a SimpleFriendAdapter.ViewHolder act; the friend's related
            // method decides what request is sent.
            if (sender instanceof SimpleFriendAdapter.ViewHolder) {
                SimpleFriendAdapter.ViewHolder holder = (SimpleFriendAdapter.ViewHolder) sender;
                Friend friend = new Friend(holder.getEntity());
                FriendFinderMethod method = friend.getRalatedMethod();
                // Unknown means the row has no action. Otherwise the server reply goes to
                // mLoadObserver, which redraws the list and hides the progress shown here.
                if (!FriendFinderMethod.Unknown.equals(method)) {
                    showProgressBar();
                    String friendId = holder.getId();
                    changeRelationship(method, friendId);
                    if (FriendFinderMethod.Accept.equals(method) || FriendFinderMethod.Request.equals(method)) {
                        // Only Accept and Request count as adding a friend for Flurry.
                        FlurryAgent.logEvent("Add Friend");
                    }
                }
            }
        }
    }

    private void changeRelationship(FriendFinderMethod method, String friendId) {
        // The reply goes to mLoadObserver like a refresh, so the list redraws with the changed
        // relationship.
        bindOnUI(FriendManager.relateFriend(getApplicationContext(), method, friendId)).subscribe(mLoadObserver);
    }

    @Override
    protected boolean enableActionBarShadow() {
        return false;
    }

    @Override
    public boolean useCustomContentView() {
        return false;
    }

    @Override
    public int getCustomContentView() {
        return 0;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return true;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[] {R.color.default_color_primary};
    }

    @Override
    public void onRefresh() {
        // Pull to refresh always asks for a server refresh.
        fetchFriends(FriendFinderAction.Refresh);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Do nothing.
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes long presses so nothing else handles them.
        return true;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new BackActionBarHandler(this);
    }

    private void setEmptyView() {
        // The empty view is set up only once; later calls see getEmptyView() non-null and skip it.
        if (mListView.getEmptyView() == null && mEmptyView != null) {
            mEmptyView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_icon)).setText(R.string.favorite_empty_icon);
            ((TextView) mEmptyView.findViewById(R.id.empty_description)).setText(R.string.facebook_empty_description);
            ((TextView) mEmptyView.findViewById(R.id.empty_summary)).setText(R.string.facebook_empty_summary);

            mListView.setEmptyView(mEmptyView);
        }
    }

    private void hideProgress() {
        hideRefresh();
        hideFooter();
        hideProgressBar();
    }

    private void hideRefresh() {
        // Re-enables pull to refresh after fetches that disabled it, then stops the spinning
        // indicator.
        if (!mSwipeRefreshLayout.isEnabled()) {
            mSwipeRefreshLayout.setEnabled(true);
        }
        setRefreshing(false);
    }

    @Override
    protected int getEmptyResource() {
        return R.layout.empty_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered while visible; the flag keeps repeated calls from registering twice.
        registerReceiver();
    }

    @Override
    public void onPause() {
        unregisterReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }

    private BroadcastReceiver mFriendUpdateReceiver;
    private boolean isReceiverRegistered;

    private void initBroadcastReceiver() {
        mFriendUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each update broadcast triggers a refresh, which is skipped while there is no
                // access token.
                fetchFriends();
            }
        };
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // Local broadcasts reach only receivers within this app's process.
            LocalBroadcastManager.getInstance(this).registerReceiver(mFriendUpdateReceiver, new IntentFilter("com.pelvivio.broadcast.update_friend"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mFriendUpdateReceiver);
            isReceiverRegistered = false;
        }
    }
}
