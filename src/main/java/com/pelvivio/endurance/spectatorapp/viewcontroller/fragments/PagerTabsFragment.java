/*
 * Base for tabbed pager screens. It styles the tab strip with the theme color and chooses the
 * first tab from the SELECTED_TAB argument by case-insensitive title match. A Flurry session spans
 * onCreate to onDestroy. While the fragment is active it listens on RxBus for OfflineEvent and
 * shows a snackbar on HomeActivity's anchor view. The subscription is made in onCreate, made again
 * in onStart or onResume if onStop dropped it, and torn down in onStop together with any snackbar
 * and its timestamp. Offline events are rate-limited by the last show time and a short debounce.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.event.FlurryManager;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.events.OfflineEvent;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.snackbar.TSnackbar;
import com.blunderer.materialdesignlibrary.fragments.ViewPagerWithTabsFragment;
import com.blunderer.materialdesignlibrary.models.ViewPagerItem;
import com.blunderer.materialdesignlibrary.views.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public abstract class PagerTabsFragment extends ViewPagerWithTabsFragment {

    private static final String TAG = PagerTabsFragment.class.getSimpleName();

    public static final String SELECTED_TAB = "SelectedTab";

    private Subscription mOfflineSubscription;
    private DateTime mSnackbarShowTime;
    private TSnackbar mSnackbar;
    private View mSnackBarAnchor;

    @Override
    protected void setCustomTabsStyle(PagerSlidingTabStrip tabs) {
        int themeColor = Configuration.getThemeColor(getActivity());
        tabs.setIndicatorColor(themeColor);
        // Get density automatically
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tab_indicator_Height));

        tabs.setIndicatorPadding(getResources().getDimensionPixelSize(R.dimen.tab_indicator_padding));
        tabs.setUnderlineColor(Color.WHITE);
        tabs.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.tab_underline_Height));
    }

    @Override
    protected boolean expandTabs() {
        return true;
    }

    @Override
    public int defaultViewPagerPageSelectedPosition() {
        return getDefaultIndex();
    }

    /**
     * Falls back to the pager's current item. The loop does not break, so when several titles
     * match, the last one wins; for example, titles "Live" and "Photos" with the argument "photos"
     * give 1.
     */
    private int getDefaultIndex() {
        int defaultIndex = mViewPager.getCurrentItem();
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            String tab = args.getString(SELECTED_TAB);
            if (!TextUtils.isEmpty(tab)) {
                List<ViewPagerItem> viewPagerItems = getViewPagerHandler().getViewPagerItems();
                if (!viewPagerItems.isEmpty()) {
                    for (int i = 0; i < viewPagerItems.size(); i++) {
                        ViewPagerItem vpi = viewPagerItems.get(i);
                        String title = vpi.getTitle();
                        if (!tab.equalsIgnoreCase(title)) {
                            continue;
                        }
                        defaultIndex = i;
                    }
                }
            }
        }
        return defaultIndex;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only HomeActivity supplies an anchor; under any other host it stays null and
        // showOfflineInfo never shows the snackbar.
        if (activity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) activity;
            mSnackBarAnchor = homeActivity.getSnackBarAnchor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onStartSession(getContext());
        registerSubscriptions();
        FlurryManager.logFlurryEvent(getArguments());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-subscribes after onStop nulled the field, so events are handled again once the
        // fragment is visible.
        if (mOfflineSubscription == null) {
            registerSubscriptions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mOfflineSubscription == null) {
            registerSubscriptions();
        }
    }

    @Override
    public void onStop() {
        unregisterSubscriptions();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        FlurryAgent.onEndSession(getContext());
        super.onDestroy();
    }

    private void registerSubscriptions() {
        final int interval = getResources().getInteger(R.integer.snackbar_display_interval);
        // The filter drops events that come within the configured interval of the last snackbar.
        // The debounce then waits for 200 ms without a new event and passes only the last one, and
        // delivery happens on the main thread because the snackbar touches views.
        mOfflineSubscription = RxBus.getDefault()
                .toObserverable(OfflineEvent.class)
                .filter(new Func1<OfflineEvent, Boolean>() {
                    @Override
                    public Boolean call(final OfflineEvent offlineEvent) {
                        // Example: with an interval of 10, a snackbar shown at second 0 blocks
                        // events at second 4 and lets through an event at second 10 or later.
                        return mSnackbarShowTime == null || !mSnackbarShowTime.plusSeconds(interval).isAfterNow();
                    }
                })
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<OfflineEvent>() {

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, OfflineEvent.class.getSimpleName() + " Subscription is complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, OfflineEvent.class.getSimpleName(), e);
                    }

                    @Override
                    public void onNext(OfflineEvent offlineEvent) {
                        showOfflineInfo();
                    }
                });
    }

    private void showOfflineInfo() {
        // Show only if no other instance is showing
        if (mSnackbar == null || !mSnackbar.isShown()) {
            if (mSnackBarAnchor != null) {
                // The timestamp is recorded only when a snackbar is really shown, and the filter
                // above reads it.
                mSnackbarShowTime = DateTime.now();
                mSnackbar = createSnackbar();
                mSnackbar.show();
            }
        }
    }

    private TSnackbar createSnackbar() {
        final Resources res = getResources();
        // Text color, background and icon come from resources, so the look can change without
        // touching this code.
        final int snack_bar_text_color = res.getColor(R.color.snack_bar_text_color);
        final int snackbar_icon_size = res.getDimensionPixelSize(R.dimen.snackbar_icon_size);
        return TSnackbar
                .make(mSnackBarAnchor, R.string.offline_info, TSnackbar.LENGTH_LONG)
                .setTextColor(snack_bar_text_color)
                .setBackgroundResource(R.drawable.snack_bar_background)
                .addIcon(R.drawable.network_error, snackbar_icon_size);
    }

    private void unregisterSubscriptions() {
        // Nulling the field is what lets onStart and onResume re-subscribe.
        if (mOfflineSubscription != null && !mOfflineSubscription.isUnsubscribed()) {
            mOfflineSubscription.unsubscribe();
            mOfflineSubscription = null;
        }
        clearSnackBar();
    }

    private void clearSnackBar() {
        // Flush pending instance
        if (mSnackbar != null) {
            mSnackbar.cancel();
            mSnackbar = null;
        }
        // Resetting the time lets the first offline event after a restart pass the filter at once.
        mSnackbarShowTime = null;
    }
}
