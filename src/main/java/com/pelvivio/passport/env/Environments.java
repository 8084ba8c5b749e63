/*
 * Resolves which passport API base URL and mobile base URL belong together for a running
 * environment, and returns them as one Environment. build(String) maps a known API URL to an ENV
 * and hands off to build(ENV). build(ENV) reads the API URL from a static map filled once at class
 * load, then picks the mobile URL by the same ENV. Neither method throws on bad input: the string
 * form returns null for null or empty input, and the ENV form returns null for any ENV missing
 * from the map, including null.
 */
package com.pelvivio.passport.env;

import android.text.TextUtils;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.ActivePassport.ENV;

import java.util.HashMap;
import java.util.Map;

/**
 * Running environments helper class
 */
public class Environments {

    public static final String API_PRODUCTION_URL = "https://api.example";

    public static final String API_PINT_URL = "https://api-pint.example";
    public static final String API_INT_URL = "https://api-int.example";
    public static final String API_REG_URL = "https://api-reg.example";
    public static final String API_QA_URL = "https://api-qa.example";
    public static final String API_STAGE_URL = "https://api-stage.example" ;

    private static final String MOBILE_PROD = "https://mobile.example";
    private static final String MOBILE_PINT = "https://mobile-pint.example";
    private static final String MOBILE_INT = "https://mobile-int.example";
    private static final String MOBILE_REG = "https://mobile-reg.example";
    private static final String MOBILE_QA = "https://mobile-qa.example";
    private static final String MOBILE_STAGE = "https://mobile-stage.example";

    /**
     * Defines which ENV values build(ENV) accepts; an ENV without an entry yields null. It is
     * filled in the static block below and is not changed afterwards by this class.
     */
    private static Map<ENV, String> envMap = new HashMap<>();

    static {
        //All the environments
        envMap.put(ENV.PINT, API_PINT_URL);
        envMap.put(ENV.INT, API_INT_URL);
        envMap.put(ENV.QA, API_QA_URL);
        envMap.put(ENV.REG, API_REG_URL);
        envMap.put(ENV.STAGE, API_STAGE_URL);
        envMap.put(ENV.PROD, API_PRODUCTION_URL);
    }

    public static Environment build(String apiUrl) {
        Environment environment = null;

        if (!TextUtils.isEmpty(apiUrl)) {
            ENV env;
            if (API_INT_URL.equals(apiUrl)) {
                env = ENV.INT;
            } else if (API_PINT_URL.equals(apiUrl)) {
                env = ENV.PINT;
            } else if (API_STAGE_URL.equals(apiUrl)) {
                env = ENV.STAGE;
            } else if (API_REG_URL.equals(apiUrl)) {
                env = ENV.REG;
            } else if (API_QA_URL.equals(apiUrl)) {
                env = ENV.QA;
            } else { //Defaults to production
                // Any unrecognised non-empty URL resolves to ENV.PROD, so the Environment carries
                // API_PRODUCTION_URL, not the URL that was passed in.
                env = ENV.PROD;
            }

            environment = build(env);
        }

        return environment;
    }

    public static Environment build(ActivePassport.ENV env) {
        Environment environment = null;

        // The map lookup doubles as the validity check; the mobile branch below only runs for ENV
        // values that have an entry.
        String passport = envMap.get(env);
        if (!TextUtils.isEmpty(passport)) {
            String mobile;

            if (ENV.INT == env) {
                mobile = MOBILE_INT;
            } else if (ENV.PINT == env) {
                mobile = MOBILE_PINT;
            } else if (ENV.QA == env) {
                mobile = MOBILE_QA;
            } else if (ENV.REG == env) {
                mobile = MOBILE_REG;
            } else if (ENV.STAGE == env) {
                mobile = MOBILE_STAGE;
            } else { //Defaults to production
                mobile = MOBILE_PROD;
            }

            environment = new Environment(passport, mobile);
        }

        return environment;
    }
}
