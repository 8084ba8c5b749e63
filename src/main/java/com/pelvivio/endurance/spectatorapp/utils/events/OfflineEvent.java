package com.pelvivio.endurance.spectatorapp.utils.events;

import com.pelvivio.endurance.spectatorapp.model.internet.RestError;

/**
 * Sent on the RxBus when a network call fails, so the screens show the offline snackbar.
 */
public class OfflineEvent {

    /** The error is not kept: the screens only need to know that a call failed. */
    public OfflineEvent(RestError error) {
    }
}
