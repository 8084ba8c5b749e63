/*
 * Supplies the production host, identifiers and Flurry key. It also replaces every Active Passport
 * value that the base class reads from QA-suffixed resources with the unsuffixed resources.
 */
package com.pelvivio.endurance.spectatorapp.model.buildConfigure;

import android.content.res.Resources;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.passport.ActivePassport;

/**
 * Production settings. This is the only environment that replaces the QA Active Passport values
 * and the QA passport environment inherited from ServerConfigure; its passport environment is PROD.
 */
public class ProductionServerConfigure extends ServerConfigure {

    protected ProductionServerConfigure(Resources res) {
        super(res);
    }

    @Override
    protected int getHostUrlResource() {
        return R.string.event_api_url_production;
    }

    @Override
    public int getAppId() {
        // The int is a string resource identifier, not the resolved text, whereas the base class
        // returns the plain number 1.
        return R.string.application_id_production;
    }

    @Override
    public int getAppEventId() {
        return R.string.application_event_id_production;
    }

    @Override
    public int getEventId() {
        return R.string.event_id_production;
    }

    @Override
    public String getActivePassportAppId() {
        return getString(R.string.active_passport_app_id);
    }

    @Override
    public String getActivePassportAppName() {
        return getString(R.string.active_passport_app_name);
    }

    @Override
    public String getActivePassportAppSecret() {
        return getString(R.string.active_passport_app_secret);
    }

    @Override
    public String getActivePassportRedirectUrl() {
        return getString(R.string.active_passport_redirect_url);
    }

    @Override
    public String getActivePassporQrCodeUrl(String registrationId) {
        // The template takes two format arguments, and both are filled with the registration id
        // through Resources formatting. An id of R1 fills both slots with R1.
        return getString(R.string.active_passport_qr_code_url_template, registrationId, registrationId);
    }

    @Override
    public String getFlurryKey() {
        // Uses the production key resource in place of the base class flurry_api_key, which QA
        // also replaces.
        return getString(R.string.flurry_api_key_production);
    }

    @Override
    public ActivePassport.ENV getActivePassportEnv() {
        return ActivePassport.ENV.PROD;
    }

}
