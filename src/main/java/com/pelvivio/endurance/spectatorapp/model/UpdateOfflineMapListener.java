package com.pelvivio.endurance.spectatorapp.model;

/**
 * Told how an offline map download ended.
 */
public interface UpdateOfflineMapListener {
    void onUpdateComplete();

    void onUpdateFailed();
}
