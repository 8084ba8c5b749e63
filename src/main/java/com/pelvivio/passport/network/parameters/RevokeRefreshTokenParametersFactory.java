/*
 * Builds the parameters for revoking a refresh token. The output holds the token, if one was set,
 * followed by grant_type=refresh_token. This class does not extend ParametersFactory, so it never
 * adds a client id, secret or redirect URI.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RevokeRefreshTokenParametersFactory {
    private String grantType;
    private String refreshToken;

    public static RevokeRefreshTokenParametersFactory createTokenFactory() {
        return new RevokeRefreshTokenParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        if (refreshToken != null) {
            paramsLst.add(new BasicNameValuePair("refresh_token", refreshToken));
            refreshToken = null;
        }

        // grant_type is always "refresh_token", and because no setter exists for it, it cannot be
        // changed.
        grantType = "refresh_token";
        paramsLst.add(new BasicNameValuePair("grant_type", grantType));
        grantType = null;

        return new PassportParameters(paramsLst);
    }


    public RevokeRefreshTokenParametersFactory setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }
}
