/*
 * Builds the parameters that exchange an authorization code for a token, in a fixed order:
 * client_id, client_secret, code, grant_type, redirect_uri. Values from the environment are added
 * only when non-null. build() clears the code and the grant type, so each exchange needs a fresh
 * setAuthCode call.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TokenParametersFactory extends ParametersFactory {
    private String authCode;
    private String grant_type;

    public static TokenParametersFactory createTokenFactory() {
        return new TokenParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        if (getAppId() != null)
            paramsLst.add(new BasicNameValuePair("client_id", getAppId()));

        if (getAppSecret() != null)
            paramsLst.add(new BasicNameValuePair("client_secret", getAppSecret()));

        if (authCode != null) {
            paramsLst.add(new BasicNameValuePair("code", authCode));
            authCode = null;
        }

        // grant_type defaults to "authorization_code" unless setGrant_type supplied another value
        // for this build.
        if (grant_type == null)
            grant_type = "authorization_code";
        paramsLst.add(new BasicNameValuePair("grant_type", grant_type));
        grant_type = null;

        if (getRedirectUri() != null) {
            paramsLst.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));
        }

        return new PassportParameters(paramsLst);
    }

    public TokenParametersFactory setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public TokenParametersFactory setGrant_type(String grant_type) {
        this.grant_type = grant_type;
        return this;
    }

}
