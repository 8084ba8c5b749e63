/*
 * Base class for the parameter builders. Each getter reads the current ActivePassport environment
 * on every call, so a build() always sees the environment as it is at that moment.
 */
package com.pelvivio.passport.network.parameters;

import com.pelvivio.passport.ActivePassport;

/**
 * Builds the parameters to be used with Passport URL
 */
public abstract class ParametersFactory {

    private String appId;
    private String appSecret;
    private String redirectUri;

    public abstract PassportParameters build();

    public String getAppId() {
        return ActivePassport.getEnvironment().getAppId();
    }

    public String getAppSecret() {
        return ActivePassport.getEnvironment().getAppSecret();
    }

    public String getRedirectUri() {
        return ActivePassport.getEnvironment().getRedirectUrl();
    }
}
