package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;

/**
 * Starts a push message service with the given key.
 */
public interface IEventMessageHelper {
    boolean registerMessageServer(Context context, String messageKey);
}
