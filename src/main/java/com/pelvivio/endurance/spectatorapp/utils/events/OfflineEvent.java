package com.pelvivio.endurance.spectatorapp.utils.events;

import com.pelvivio.endurance.spectatorapp.model.internet.RestError;

/**
 * Sent on the RxBus when a network call fails, so the screens show the offline snackbar.
 */
public class OfflineEvent {
    private RestError mError;

    public OfflineEvent(RestError error) {
        mError = error;
    }
}
