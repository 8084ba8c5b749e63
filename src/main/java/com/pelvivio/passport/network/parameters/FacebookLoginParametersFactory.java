/*
 * Builds login parameters from a fbat value and a remember flag, without client credentials. fbat
 * is left out when null and is cleared after each build.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacebookLoginParametersFactory extends ParametersFactory{
    private String fbat;
    private String remember;

    public static FacebookLoginParametersFactory createTokenFactory() {
        return new FacebookLoginParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        if (fbat != null) {
            paramsLst.add(new BasicNameValuePair("fbat", fbat));
            fbat = null;
        }

        // remember defaults to "true" and is not cleared, so the value, whether set or defaulted,
        // carries over to later builds.
        if (remember == null) {
            remember = "true";
        }
        paramsLst.add(new BasicNameValuePair("remember", remember));

        return new PassportParameters(paramsLst);
    }

    public FacebookLoginParametersFactory setFbat(String fbat) {
        this.fbat = fbat;
        return this;
    }

    public FacebookLoginParametersFactory setRemember(String remember) {
        this.remember = remember;
        return this;
    }
}
