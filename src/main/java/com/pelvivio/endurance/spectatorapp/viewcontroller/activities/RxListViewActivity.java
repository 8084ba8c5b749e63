package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;

import com.pelvivio.endurance.spectatorapp.R;
import com.blunderer.materialdesignlibrary.activities.ListViewActivity;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * List activity that publishes its lifecycle like RxActivity, so a subscription composed with
 * bindToLifecycle() ends at the event matching the one during which it was made. The list is the
 * library's own (no custom content view) with pull-to-refresh in the primary color.
 */
public abstract class RxListViewActivity extends ListViewActivity {

    private enum ActivityEvent {
        CREATE, START, RESUME, PAUSE, STOP, DESTROY
    }

    private final BehaviorSubject<ActivityEvent> mLifecycleSubject = BehaviorSubject.create();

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
        return new int[]{R.color.default_color_primary};
    }

    @Override
    protected boolean enableActionBarShadow() {
        return false;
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
