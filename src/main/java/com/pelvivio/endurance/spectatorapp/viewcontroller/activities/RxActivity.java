package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.viewcontroller.LifecycleBinder;
import com.pelvivio.endurance.spectatorapp.viewcontroller.LifecycleBinder.ActivityEvent;
import com.blunderer.materialdesignlibrary.activities.Activity;
import com.blunderer.materialdesignlibrary.views.Toolbar;

import rx.Observable;

/**
 * Material design activity that publishes its lifecycle, so a subscription composed with
 * bindToLifecycle() ends at the event matching the one during which it was made: onCreate ->
 * onDestroy, onStart -> onStop, onResume -> onPause. Its screen has a container
 * R.id.snack_bar_anchor across the top for the offline snackbar, looked up on every resume.
 */
public abstract class RxActivity extends Activity {

    private final LifecycleBinder<ActivityEvent> mLifecycle = LifecycleBinder.forActivity();

    /**
     * Snackbar container, null while the activity is paused or when the layout has none.
     */
    protected View mSnackBarAnchor;

    public final <T> Observable.Transformer<T, T> bindToLifecycle() {
        return mLifecycle.bind();
    }

    /**
     * Lays an empty R.id.snack_bar_anchor over the top of the screen, unless the layout has one.
     */
    @Override
    protected View createContentView(Toolbar toolbar) {
        View content = super.createContentView(toolbar);
        if (content.findViewById(R.id.snack_bar_anchor) != null) {
            return content;
        }
        FrameLayout screen = new FrameLayout(this);
        screen.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout anchor = new FrameLayout(this);
        anchor.setId(R.id.snack_bar_anchor);
        screen.addView(anchor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return screen;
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
        mSnackBarAnchor = findViewById(R.id.snack_bar_anchor);
        mLifecycle.onEvent(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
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
