package com.pelvivio.passport.event;

/**
 * A lifecycle step of a passport screen, named by its fragment tag (which may be null).
 */
public class PassportLifecycleEvent {

    public enum Lifecycle {
        onCreate, onStart, onResume, onPause, onStop
    }

    private final String fragmentTag;

    private PassportLifecycleEvent(String fragmentTag) {
        this.fragmentTag = fragmentTag;
    }

    /** Only the tag is kept: the listeners tell the screens apart, not the steps. */
    static public final PassportLifecycleEvent FragmentLifecycleEvent(String fragmentTag, Lifecycle lifecycle) {
        return new PassportLifecycleEvent(fragmentTag);
    }

    public String getFragmentTag() {
        return fragmentTag;
    }
}
