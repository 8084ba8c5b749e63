/*
 * Selects the stage host resource and stage identifiers for the URL building in ServerConfigure.
 * The Active Passport, passport environment and Flurry values stay the base class defaults.
 */
package com.pelvivio.endurance.spectatorapp.model.buildConfigure;

import android.content.res.Resources;

import com.pelvivio.endurance.spectatorapp.R;

public class StageServerConfigure extends ServerConfigure {

    public StageServerConfigure(Resources res) {
        super(res);
    }

    @Override
    protected int getHostUrlResource() {
        return R.string.event_api_url_stage;
    }

    @Override
    public int getAppId() {
        // Returns the string resource identifier itself, not its text.
        return R.string.application_id_stage;
    }

    @Override
    public int getAppEventId() {
        return R.string.application_event_id_stage;
    }

    @Override
    public int getEventId() {
        return R.string.event_id_stage;
    }

}
