/*
 * Builds the parameters for a refresh-token grant in a fixed order: client_id, client_secret,
 * refresh_token, grant_type, redirect_uri. The client id, secret and redirect URI come from the
 * environment, and each is added only when non-null. build() clears refreshToken and grantType, so
 * the caller sets the token again before each build.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RefreshTokenParametersFactory extends ParametersFactory {
    private String grantType;
    private String refreshToken;

    public static RefreshTokenParametersFactory createTokenFactory() {
        return new RefreshTokenParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        if (getAppId() != null)
            paramsLst.add(new BasicNameValuePair("client_id", getAppId()));

        if (getAppSecret() != null)
            paramsLst.add(new BasicNameValuePair("client_secret", getAppSecret()));

        if (refreshToken != null) {
            paramsLst.add(new BasicNameValuePair("refresh_token", refreshToken));
            refreshToken = null;
        }

        // grant_type is always sent and defaults to "refresh_token" when no other value was set.
        if (grantType == null)
            grantType = "refresh_token";
        paramsLst.add(new BasicNameValuePair("grant_type", grantType));
        grantType = null;

        if (getRedirectUri() != null) {
            paramsLst.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));
        }

        return new PassportParameters(paramsLst);
    }

    public RefreshTokenParametersFactory setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public RefreshTokenParametersFactory setGrantType(String grantType) {
        this.grantType = grantType;
        return this;
    }
}
