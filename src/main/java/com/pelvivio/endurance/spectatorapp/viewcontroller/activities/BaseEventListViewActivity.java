/*
 * Same event handling as the plain activity base, built on RxListViewActivity: language events
 * recreate the activity, and offline events show a throttled snackbar at the view with id
 * snack_bar_anchor. Here the class finds that anchor itself, once in initUI and again on each
 * onResume before the offline subscription is made. onPause clears the snackbar, the anchor and
 * the throttle time. Titles are always uppercased and colored, with no overload that keeps case.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.event.LanguageManager;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.StringUtils;
import com.pelvivio.endurance.spectatorapp.utils.events.LanguageEvent;
import com.pelvivio.endurance.spectatorapp.utils.events.OfflineEvent;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.snackbar.TSnackbar;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public abstract class BaseEventListViewActivity extends RxListViewActivity {

    private static final String TAG = BaseEventListViewActivity.class.getSimpleName();

    /**
     * Null while paused and whenever the layout has no snack_bar_anchor view; showOfflineInfo
     * checks it before doing anything.
     */
    private View mSnackBarAnchor;
    private TSnackbar mSnackbar;
    private DateTime mSnackbarShowTime;

    private Observer<LanguageEvent> mLanguageObserver;
    private Observer<OfflineEvent> mOfflineObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        // initObservers must precede registerLanguageEvent, which subscribes the observer that
        // initObservers creates.
        initObservers();
        registerLanguageEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again on each resume, as clearSnackBar drops it on each pause.
        mSnackBarAnchor = findViewById(R.id.snack_bar_anchor);
        registerOfflineEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearSnackBar();
    }

    private void initUI() {
        // If the layout lacks R.id.snack_bar_anchor, no offline snackbar is ever shown.
        mSnackBarAnchor = findViewById(R.id.snack_bar_anchor);
        setColorTitle(getActionTitle());
    }

    private void initObservers() {
        mLanguageObserver = new Observer<LanguageEvent>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, LanguageEvent.class.getSimpleName() + " Subscription is complete");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG, LanguageEvent.class.getSimpleName(), throwable);
            }

            @Override
            public void onNext(LanguageEvent language) {
                // Any new language rebuilds the activity from onCreate, so the title and anchor
                // are set up again.
                recreate();
            }
        };

        mOfflineObserver = new Observer<OfflineEvent>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, OfflineEvent.class.getSimpleName() + " Subscription is complete");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG, OfflineEvent.class.getSimpleName(), throwable);
            }

            @Override
            public void onNext(OfflineEvent offlineEvent) {
                showOfflineInfo();
            }
        };
    }

    private void registerOfflineEvent() {
        // interval counts seconds from the last shown snackbar: with interval 10 and a show at t=0
        // s, an event at t=3 s is dropped and one at t=11 s passes; a null show time lets every
        // event through.
        final int interval = getResources().getInteger(R.integer.snackbar_display_interval);
        bindOnUI(RxBus.receive(OfflineEvent.class))
                .filter(new Func1<OfflineEvent, Boolean>() {
                    @Override
                    public Boolean call(OfflineEvent offlineEvent) {
                        return !(mSnackbarShowTime != null && mSnackbarShowTime.plusSeconds(interval).isAfterNow());
                    }
                })
                .subscribe(mOfflineObserver);
    }

    private void registerLanguageEvent() {
        bindOnUI(LanguageManager.receiveNewLanguage()).subscribe(mLanguageObserver);
    }

    /**
     * A snackbar already visible is neither shown again nor re-timed; the first event creates it
     * lazily against the current anchor.
     */
    private void showOfflineInfo() {
        if (mSnackBarAnchor != null) {
            if (mSnackbar == null) {
                mSnackbar = createSnackbar();
            } else if (mSnackbar.isShown()) {
                return;
            }

            mSnackbarShowTime = DateTime.now();
            mSnackbar.show();
        }
    }

    private TSnackbar createSnackbar() {
        // Built against the anchor current at creation; clearSnackBar discards it, so each resume
        // gets a new one bound to the newly found anchor.
        Resources res = getResources();
        int textColor = res.getColor(R.color.snack_bar_text_color);
        int drawableSize = res.getDimensionPixelSize(R.dimen.snackbar_icon_size);

        return TSnackbar.make(mSnackBarAnchor, R.string.offline_info, TSnackbar.LENGTH_LONG)
                .setTextColor(textColor)
                .setBackgroundResource(R.drawable.snack_bar_background)
                .addIcon(R.drawable.network_error, drawableSize);
    }

    /**
     * Cancels and dismisses the snackbar, empties the anchor if it is a ViewGroup, and resets the
     * throttle so the next resume starts unthrottled.
     */
    private void clearSnackBar() {
        if (mSnackbar != null) {
            mSnackbar.cancel();
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        if (mSnackBarAnchor != null) {
            if (mSnackBarAnchor instanceof ViewGroup) {
                ((ViewGroup) mSnackBarAnchor).removeAllViews();
            }

            // After this, showOfflineInfo is a no-op until onResume looks the anchor up again.
            mSnackBarAnchor = null;
        }

        mSnackbarShowTime = null;
    }

    /**
     * Always uppercases with the default locale before coloring with Configuration.getFontColor;
     * without an action bar it does nothing.
     */
    public void setColorTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(StringUtils.highlight(title.toString().toUpperCase(), Configuration.getFontColor(this)));
        }
    }

    public void setColorTitle(@StringRes int titleId) {
        setColorTitle(getText(titleId));
    }

    /**
     * Returns "" without an action bar; initUI feeds the result back into setColorTitle to recolor
     * the title the activity already has.
     */
    public CharSequence getActionTitle() {
        CharSequence result = "";
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            result = actionBar.getTitle();
        }

        return result;
    }

    protected <T> Observable<T> bindOnUI(Observable<T> observable) {
        // Events arrive on the main thread after the lifecycle binding, so observers can touch
        // views directly.
        return observable.compose(this.<T>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread());
    }

}
