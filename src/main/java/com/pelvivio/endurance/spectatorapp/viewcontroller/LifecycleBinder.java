package com.pelvivio.endurance.spectatorapp.viewcontroller;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * A screen's lifecycle as a stream of events, so a subscription composed with bind() ends at the
 * event matching the one during which it was made; the end event is chosen at subscription time.
 */
public class LifecycleBinder<E> {

    public enum ActivityEvent {
        CREATE, START, RESUME, PAUSE, STOP, DESTROY
    }

    private final BehaviorSubject<E> mEvents = BehaviorSubject.create();
    private final Func1<E, E> mEndEvent;

    public LifecycleBinder(Func1<E, E> endEvent) {
        mEndEvent = endEvent;
    }

    /**
     * onCreate -> onDestroy, onStart -> onStop, onResume -> onPause; after onPause the subscription
     * ends at onStop, after onStop at onDestroy, and after onDestroy at once.
     */
    public static LifecycleBinder<ActivityEvent> forActivity() {
        return new LifecycleBinder<>(new Func1<ActivityEvent, ActivityEvent>() {
            @Override
            public ActivityEvent call(ActivityEvent current) {
                if (current == ActivityEvent.START || current == ActivityEvent.PAUSE) {
                    return ActivityEvent.STOP;
                }
                return current == ActivityEvent.RESUME ? ActivityEvent.PAUSE : ActivityEvent.DESTROY;
            }
        });
    }

    public void onEvent(E event) {
        mEvents.onNext(event);
    }

    public <T> Observable.Transformer<T, T> bind() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(final Observable<T> source) {
                return Observable.defer(new Func0<Observable<T>>() {
                    @Override
                    public Observable<T> call() {
                        final E end = mEndEvent.call(mEvents.getValue());
                        return source.takeUntil(mEvents.filter(new Func1<E, Boolean>() {
                            @Override
                            public Boolean call(E event) {
                                return event == end;
                            }
                        }));
                    }
                });
            }
        };
    }
}
