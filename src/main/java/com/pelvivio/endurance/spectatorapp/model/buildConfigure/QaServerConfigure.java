/*
 * Selects the QA host resource and QA identifiers for the URL building in ServerConfigure, and
 * swaps in a QA Flurry key. The Active Passport values and passport environment come from the base
 * class, whose defaults are already QA.
 */
package com.pelvivio.endurance.spectatorapp.model.buildConfigure;

import android.content.res.Resources;

import com.pelvivio.endurance.spectatorapp.R;

public class QaServerConfigure extends ServerConfigure {

    protected QaServerConfigure(Resources res) {
        super(res);
    }

    @Override
    protected int getHostUrlResource() {
        return R.string.event_api_url_qa;
    }

    @Override
    public String getFlurryKey() {
        return getString(R.string.flurry_api_key_qa);
    }

    @Override
    public int getAppId() {
        // Returns the string resource identifier itself, not its text.
        return R.string.application_id_qa;
    }

    @Override
    public int getAppEventId() {
        return R.string.application_event_id_qa;
    }

    @Override
    public int getEventId() {
        return R.string.event_id_qa;
    }
}
