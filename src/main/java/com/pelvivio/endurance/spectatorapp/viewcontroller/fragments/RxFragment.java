/*
 * Publishes each lifecycle callback of a support fragment to a LifecycleBinder, which is given
 * getEndEvent as the rule for when a bound subscription stops. Callers compose bindToLifecycle()
 * into an Observable chain; the binder holds the latest event reported by the callbacks and maps
 * it through getEndEvent. Starting events are reported after super and ending events before super,
 * so bound work stops before the superclass tears the fragment down.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.viewcontroller.LifecycleBinder;

import rx.Observable;
import rx.functions.Func1;

/**
 * Support fragment that publishes its lifecycle, so a subscription composed with
 * bindToLifecycle() ends at the event matching the one during which it was made: onCreate ->
 * onDestroy, onViewCreated -> onDestroyView, onStart -> onStop, onResume -> onPause.
 */
public class RxFragment extends Fragment {

    private enum FragmentEvent {
        ATTACH, CREATE, CREATE_VIEW, START, RESUME, PAUSE, STOP, DESTROY_VIEW, DESTROY, DETACH
    }

    /**
     * The function receives the last reported event (null before onAttach) and names the event
     * that ends a subscription made at that point.
     */
    private final LifecycleBinder<FragmentEvent> mLifecycle = new LifecycleBinder<>(new Func1<FragmentEvent, FragmentEvent>() {
        @Override
        public FragmentEvent call(FragmentEvent current) {
            return getEndEvent(current);
        }
    });

    public final <T> Observable.Transformer<T, T> bindToLifecycle() {
        return mLifecycle.bind();
    }

    /**
     * PAUSE, STOP and DESTROY_VIEW map to the next ending step: a subscription made after onPause
     * lasts until onStop, one made after onStop until onDestroyView. Null means nothing has been
     * reported yet, so it lasts until onDetach.
     */
    private static FragmentEvent getEndEvent(FragmentEvent current) {
        if (current == null) {
            return FragmentEvent.DETACH;
        }
        switch (current) {
            case ATTACH:
                return FragmentEvent.DETACH;
            case CREATE:
                return FragmentEvent.DESTROY;
            case CREATE_VIEW:
                return FragmentEvent.DESTROY_VIEW;
            case START:
                return FragmentEvent.STOP;
            case RESUME:
                return FragmentEvent.PAUSE;
            case PAUSE:
                return FragmentEvent.STOP;
            case STOP:
                return FragmentEvent.DESTROY_VIEW;
            case DESTROY_VIEW:
                return FragmentEvent.DESTROY;
            default:
                // After onDestroy a new subscription ends at once (DETACH passed or comes next).
                return FragmentEvent.DETACH;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mLifecycle.onEvent(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycle.onEvent(FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLifecycle.onEvent(FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        mLifecycle.onEvent(FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        mLifecycle.onEvent(FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        // Reported before super.onPause so subscriptions made in onResume end while the fragment
        // is still resumed.
        mLifecycle.onEvent(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        mLifecycle.onEvent(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mLifecycle.onEvent(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mLifecycle.onEvent(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        mLifecycle.onEvent(FragmentEvent.DETACH);
        super.onDetach();
    }
}
