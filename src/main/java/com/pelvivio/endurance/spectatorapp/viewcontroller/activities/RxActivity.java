package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvivio.endurance.spectatorapp.R;
import com.blunderer.materialdesignlibrary.activities.Activity;
import com.blunderer.materialdesignlibrary.views.Toolbar;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * Material design activity that publishes its lifecycle, so a subscription composed with
 * bindToLifecycle() ends at the event matching the one during which it was made: onCreate ->
 * onDestroy, onStart -> onStop, onResume -> onPause. Its screen has a container
 * R.id.snack_bar_anchor across the top for the offline snackbar, looked up on every resume.
 */
public abstract class RxActivity extends Activity {

    private enum ActivityEvent {
        CREATE, START, RESUME, PAUSE, STOP, DESTROY
    }

    private final BehaviorSubject<ActivityEvent> mLifecycleSubject = BehaviorSubject.create();

    /**
     * Snackbar container, null while the activity is paused or when the layout has none.
     */
    protected View mSnackBarAnchor;

    public final <T> Observable.Transformer<T, T> bindToLifecycle() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(final Observable<T> source) {
                // The end event is chosen when the subscription is made.
                return Observable.defer(new Func0<Observable<T>>() {
                    @Override
                    public Observable<T> call() {
                        final ActivityEvent end = getEndEvent(mLifecycleSubject.getValue());
                        return source.takeUntil(mLifecycleSubject.filter(new Func1<ActivityEvent, Boolean>() {
                            @Override
                            public Boolean call(ActivityEvent event) {
                                return event == end;
                            }
                        }));
                    }
                });
            }
        };
    }

    private static ActivityEvent getEndEvent(ActivityEvent current) {
        if (current == null) {
            return ActivityEvent.DESTROY;
        }
        switch (current) {
            case START:
                return ActivityEvent.STOP;
            case RESUME:
                return ActivityEvent.PAUSE;
            case PAUSE:
                return ActivityEvent.STOP;
            default:
                // CREATE and STOP end at DESTROY; after DESTROY a subscription ends at once.
                return ActivityEvent.DESTROY;
        }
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
        mLifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSnackBarAnchor = findViewById(R.id.snack_bar_anchor);
        mLifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        mLifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }
}
