/*
 * Hosts two pager tabs, participants and friend finder, both given this fragment's arguments. An
 * add action in the options menu opens the add screen that matches the current tab. The add icon
 * switches to its unread variant only while the friend finder tab is shown and FriendManager
 * reports an unread friend request. checkMenuAdd re-evaluates this on page change, on start, after
 * the menu is inflated, and when a local update_friend broadcast carries the Request method. The
 * receiver is registered only between resume and pause, with a flag preventing double
 * registration.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.model.friendfinder.FriendFinderMethod;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.FriendFinderAddActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.PeopleFinderActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.FavoritePagerItemBaseFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.FriendFinderFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.PagerTabsFragment;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.ParticipantFragment;
import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;
import com.joanzapata.iconify.IconDrawable;

/**
 * fragment for my favorite with 2 sub tab: participant, friend finder
 */
public class MyFavoriteFragment extends PagerTabsFragment {

    //tab index
    private static final int TAB_INDEX_PARTICIPANT = 0;
    /**
     * These indexes must match the order of the addPage calls in getViewPagerHandler.
     */
    private static final int TAB_INDEX_FRIEND_FINDER = 1;

    private Context mContext;
    private FriendManager mFriendManager;

    private MenuItem mMenuAdd;
    private IconDrawable mIconAddFavor;
    private IconDrawable mIconAddFavorUnread;
    /**
     * Cached result of hasUnreadFriendRequest, refreshed on start and on each Request broadcast.
     */
    private boolean mHasUnreadFriendRequest;

    private BroadcastReceiver mFriendUpdateReceiver;
    /**
     * Keeps registerReceiver and unregisterReceiver from acting twice on the same receiver.
     */
    private boolean isReceiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();
        mFriendManager = new FriendManager(mContext);
        // Without this, the fragment would not receive onCreateOptionsMenu and the add item would
        // never appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        initIcon();
        initListener();
        initBroadcastReceiver();
    }

    private void initListener() {
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Switching tabs may show or hide the unread marker, since it applies only to the
                // friend finder tab.
                checkMenuAdd();
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        checkUnreadRequest();
        // Does nothing until onCreateOptionsMenu has set mMenuAdd; that method calls checkMenuAdd
        // again itself.
        checkMenuAdd();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onPause() {
        unregisterReceiver();
        super.onPause();
    }

    private void checkUnreadRequest() {
        mHasUnreadFriendRequest = mFriendManager.hasUnreadFriendRequest();
    }

    private void initIcon() {
        mIconAddFavor = IconUtils.buildMenuIcon(mContext, ActivityCloudIcons.ac_icon_add);
        // The same icon built with the extra true flag serves as the unread variant.
        mIconAddFavorUnread = IconUtils.buildMenuIcon(mContext, ActivityCloudIcons.ac_icon_add, true);
    }

    @Override
    public ViewPagerHandler getViewPagerHandler() {
        // Both pages receive the same arguments Bundle object.
        Bundle args = getArguments();
        Fragment participantFrag = new ParticipantFragment();
        participantFrag.setArguments(args);
        Fragment friendFinderFrag = new FriendFinderFragment();
        friendFinderFrag.setArguments(args);

        String participantTitle = getString(R.string.tab_participant);
        String friendFinderTitle = getString(R.string.tab_friend_finder);

        // ViewPagerHandler
        return new ViewPagerHandler(mContext).addPage(participantTitle, participantFrag)
                .addPage(friendFinderTitle, friendFinderFrag);
    }

    //*********************** menu ******************************
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_favorite_menu, menu);

        mMenuAdd = menu.findItem(R.id.add_favorite);

        checkMenuAdd();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (null != item) {
            if (R.id.add_favorite == item.getItemId()) {
                // With no pager, the click is consumed without opening anything.
                if (mViewPager == null) {
                    return true;
                }
                int currentPage = mViewPager.getCurrentItem();
                switch (currentPage) {
                    case TAB_INDEX_PARTICIPANT:
                        Intent peopleFinder = new Intent(mContext, PeopleFinderActivity.class);
                        startActivityForResult(peopleFinder, FavoritePagerItemBaseFragment.REQUEST_ADD);
                        return true;
                    case TAB_INDEX_FRIEND_FINDER:
                        Intent friendFinder = new Intent(mContext, FriendFinderAddActivity.class);
                        startActivityForResult(friendFinder, FavoritePagerItemBaseFragment.REQUEST_ADD);
                        return true;
                    default:
                        break;
                }
            }

        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isShownFriendFinder() {
        return mViewPager.getCurrentItem() == TAB_INDEX_FRIEND_FINDER;
    }

    private void checkMenuAdd() {
        if (mMenuAdd != null) {
            // On the participant tab, the plain icon shows even when a friend request is unread.
            if (isShownFriendFinder() && mHasUnreadFriendRequest) {
                mMenuAdd.setIcon(mIconAddFavorUnread);
            } else {
                mMenuAdd.setIcon(mIconAddFavor);
            }
        }
    }

    //*********************** call back ******************************
    private void initBroadcastReceiver() {
        mFriendUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String method = intent.getStringExtra("FriendMethod");
                FriendFinderMethod friendMethod = FriendManager.getMethodType(method);
                // Only Request broadcasts refresh the icon; other methods are ignored here.
                switch (friendMethod) {
                    case Request:
                        checkUnreadRequest();
                        checkMenuAdd();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // Registered through LocalBroadcastManager, so only broadcasts sent within this app
            // reach the receiver.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mFriendUpdateReceiver,
                    new IntentFilter("com.pelvivio.broadcast.update_friend"));
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mFriendUpdateReceiver);
            isReceiverRegistered = false;
        }
    }

}
