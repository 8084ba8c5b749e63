/*
 * Base fragment that opens and closes a Flurry analytics session around its own lifetime and warns
 * the user with a snackbar when an offline event arrives. onAttach takes the anchor view from a
 * HomeActivity host, and onCreate builds the one observer that every subscription reuses. Each
 * onResume subscribes that observer to OfflineEvent posts on RxBus, delivered on the main thread.
 * A time filter throttles repeated warnings, and onPause cancels any visible snackbar. Without an
 * anchor, no snackbar is ever shown.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.FlurryManager;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.events.OfflineEvent;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.snackbar.TSnackbar;
import com.flurry.android.FlurryAgent;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class BaseEventFragment extends RxFragment {

    private static final String TAG = BaseEventFragment.class.getSimpleName();

    private TSnackbar mSnackbar;
    /**
     * Time the current snackbar was shown; null means none has been shown since the last pause,
     * which lets the next event through the throttle.
     */
    private DateTime mSnackbarShowTime;
    private Observer<OfflineEvent> mOfflineObserver;
    private View mSnackBarAnchor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof HomeActivity) {
            mSnackBarAnchor = ((HomeActivity)activity).getSnackBarAnchor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onStartSession(getContext());
        initObservers();
        // Logs an analytics event built from this fragment's arguments, after the session above
        // has been started.
        FlurryManager.logFlurryEvent(getArguments());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes on each resume; bindOnUI ties the subscription to this fragment's lifecycle
        // through bindToLifecycle.
        registerOfflineEvent();
    }

    @Override
    public void onPause() {
        super.onPause();
        clearSnackBar();
    }

    @Override
    public void onDestroy() {
        FlurryAgent.onEndSession(getContext());
        super.onDestroy();
    }

    private void initObservers() {
        mOfflineObserver = new Observer<OfflineEvent>() {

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
        };
    }

    private void registerOfflineEvent() {
        final int interval = getResources().getInteger(R.integer.snackbar_display_interval);
        bindOnUI(RxBus.receive(OfflineEvent.class)).filter(new Func1<OfflineEvent, Boolean>() {
            @Override
            public Boolean call(OfflineEvent offlineEvent) {
                // Drops events while the last snackbar is younger than the configured interval, in
                // seconds: with an interval of 5 and a snackbar shown at time t, events before
                // t+5s are filtered out.
                if (mSnackbarShowTime != null && mSnackbarShowTime.plusSeconds(interval).isAfterNow()) {
                    return false;
                }
                return true;
            }
        }).subscribe(mOfflineObserver);
    }

    private void showOfflineInfo() {
        // A new snackbar is made only when none exists or the previous one is no longer shown, so
        // warnings never stack.
        if (mSnackbar == null || !mSnackbar.isShown()) {
            if (mSnackBarAnchor != null) {
                // The show time is recorded only when a snackbar is actually created, so a missing
                // anchor never starts the throttle.
                mSnackbarShowTime = DateTime.now();
                mSnackbar = createSnackbar();
                mSnackbar.show();
            }
        }
    }

    private TSnackbar createSnackbar() {
        Resources res = getResources();
        int textColor = res.getColor(R.color.snack_bar_text_color);
        int drawableSize = res.getDimensionPixelSize(R.dimen.snackbar_icon_size);
        return TSnackbar.make(mSnackBarAnchor, R.string.offline_info, TSnackbar.LENGTH_LONG)
                .setTextColor(textColor)
                .setBackgroundResource(R.drawable.snack_bar_background)
                .addIcon(R.drawable.network_error, drawableSize);
    }

    private void clearSnackBar() {
        if (mSnackbar != null) {
            mSnackbar.cancel();
            mSnackbar = null;
        }
        // Resetting the time lets the first offline event after the next resume show at once,
        // whatever the interval.
        mSnackbarShowTime = null;
    }

    protected <T> Observable<T> bindOnUI(Observable<T> observable) {
        // Because observeOn comes last, operators chained after this call, such as the offline
        // filter, and the subscriber run on the Android main thread, where views may be touched.
        return observable
                .compose(this.<T>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
