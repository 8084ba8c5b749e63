/*
 * Base activity that reacts to two app-wide events: a language change recreates the activity, and
 * an offline event shows a long snackbar at mSnackBarAnchor, at most once per configured interval.
 * onCreate colors the current title, builds both observers and subscribes the language one once.
 * onResume subscribes the offline one anew each time, and onPause dismisses the snackbar, empties
 * and drops the anchor, and resets the throttle time. Both subscriptions go through bindOnUI, so
 * handlers run on the main thread where they may touch views.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.util.Log;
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

public abstract class BaseEventActivity extends RxActivity {

    private static final String TAG = BaseEventActivity.class.getSimpleName();

    private Observer<LanguageEvent> mLanguageObserver;
    private Observer<OfflineEvent> mOfflineObserver;

    private TSnackbar mSnackbar;
    private DateTime mSnackbarShowTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        // initObservers has to run first, because registerLanguageEvent subscribes
        // mLanguageObserver, which is null until then.
        initObservers();
        registerLanguageEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerOfflineEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        clearSnackBar();
    }

    private void initUI() {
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
                // A language event rebuilds the whole activity, so its views and title are built
                // again under the new locale.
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
        // interval is in seconds: an event passes only if nothing was shown yet or the last show
        // is at least interval seconds ago. Example: with interval 10 and a show at t=0 s, an
        // event at t=5 s is dropped and one at t=12 s passes.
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

    private void showOfflineInfo() {
        // Nothing happens without an anchor; a snackbar already on screen is left alone and does
        // not reset the throttle time.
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
        Resources res = getResources();
        int textColor = res.getColor(R.color.snack_bar_text_color);
        int drawableSize = res.getDimensionPixelSize(R.dimen.snackbar_icon_size);

        return TSnackbar.make(mSnackBarAnchor, R.string.offline_info, TSnackbar.LENGTH_LONG)
                .setTextColor(textColor)
                .setBackgroundResource(R.drawable.snack_bar_background)
                .addIcon(R.drawable.network_error, drawableSize);
    }

    /**
     * Runs on every pause; clearing mSnackbarShowTime means the first offline event after the next
     * resume is never throttled.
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

            mSnackBarAnchor = null;
        }

        mSnackbarShowTime = null;
    }

    public void setColorTitle(CharSequence title) {
        setColorTitle(title, true);
    }

    /**
     * needToUpper uppercases with the default locale; the whole title is colored with
     * Configuration.getFontColor, and nothing happens without an action bar.
     */
    public void setColorTitle(CharSequence title, boolean needToUpper) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            String name = needToUpper ? title.toString().toUpperCase() : title.toString();
            actionBar.setTitle(StringUtils.highlight(name, Configuration.getFontColor(this)));
        }
    }

    public void setColorTitle(@StringRes int titleId) {
        setColorTitle(getText(titleId));
    }

    /**
     * Returns "" when there is no action bar, otherwise whatever title the action bar holds.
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
        // The lifecycle binding is applied first, then delivery moves to the main thread, so
        // subscribers may update views.
        return observable.compose(this.<T>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread());
    }

}
