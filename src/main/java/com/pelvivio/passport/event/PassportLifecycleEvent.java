package com.pelvivio.passport.event;

/**
 * A lifecycle step of a passport screen, named by its fragment tag (which may be null).
 */
public class PassportLifecycleEvent {

    public enum Lifecycle {
        onCreate, onStart, onResume, onPause, onStop
    }

    private final String fragmentTag;
    private final Lifecycle lifecycle;

    private PassportLifecycleEvent(String fragmentTag, Lifecycle lifecycle) {
        this.fragmentTag = fragmentTag;
        this.lifecycle = lifecycle;
    }

    static public final PassportLifecycleEvent FragmentLifecycleEvent(String fragmentTag, Lifecycle lifecycle) {
        return new PassportLifecycleEvent(fragmentTag, lifecycle);
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
