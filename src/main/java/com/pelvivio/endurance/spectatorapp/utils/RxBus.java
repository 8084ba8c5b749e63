package com.pelvivio.endurance.spectatorapp.utils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Process-wide event bus on one serialized subject. A receiver of a class also gets the events
 * of its subclasses. The static send/receive and the instance post/toObserverable share the stream.
 */
public class RxBus {
    private static final RxBus sDefault = new RxBus();

    private final Subject<Object, Object> mBus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getDefault() {
        return sDefault;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    public <T> Observable<T> toObserverable(Class<T> eventType) {
        return mBus.ofType(eventType);
    }

    public static void send(Object event) {
        sDefault.post(event);
    }

    public static <T> Observable<T> receive(Class<T> eventType) {
        return sDefault.toObserverable(eventType);
    }
}
