/*
 * Holds fixed switches for this app variant: production as the default server type, no simulator,
 * simulation functions on, changing the server address off, logging to storage on, and no menu ids
 * handled.
 */
package com.pelvivio.endurance.spectatorapp;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.model.buildConfigure.ServerConfigureManager;

public class BuildConfigure {
    /**
     * Specify the default server configure type of the app
     */
    public ServerConfigureManager.ServerType getDefaultServerConfigureType() {
        return ServerConfigureManager.ServerType.PROD;
    }

    public boolean isOnSimulator() {
        return false;
    }

    public boolean isSupportSimulationFunctions() {
        return true;
    }

    public boolean isSupportChangeServerAddress() {
        return false;
    }

    public boolean isSupportLogToStorage() {
        return true;
    }

    public boolean handleMenuByiId(int id, Context context) {
        return false;
    }

}
