/*
 * Reports this list activity's lifecycle to its own LifecycleBinder, so an observable composed
 * with bindToLifecycle() ends at the matching closing event. Opening events are reported after the
 * super call and closing events before it. As a result, bound subscriptions see a fully started
 * screen and end before the superclass tears it down.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;

import com.pelvivio.endurance.spectatorapp.viewcontroller.LifecycleBinder;
import com.pelvivio.endurance.spectatorapp.viewcontroller.LifecycleBinder.ActivityEvent;
import com.blunderer.materialdesignlibrary.activities.ListViewActivity;

import rx.Observable;

/**
 * List activity that publishes its lifecycle like RxActivity, so a subscription composed with
 * bindToLifecycle() ends at the event matching the one during which it was made.
 */
public abstract class RxListViewActivity extends ListViewActivity {

    /**
     * Each activity instance has its own binder, so events of one screen never end another
     * screen's subscriptions.
     */
    private final LifecycleBinder<ActivityEvent> mLifecycle = LifecycleBinder.forActivity();

    public final <T> Observable.Transformer<T, T> bindToLifecycle() {
        return mLifecycle.bind();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycle.onEvent(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifecycle.onEvent(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLifecycle.onEvent(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, so work bound during onResume stops while the views still
        // exist.
        mLifecycle.onEvent(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLifecycle.onEvent(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLifecycle.onEvent(ActivityEvent.DESTROY);
        super.onDestroy();
    }
}
