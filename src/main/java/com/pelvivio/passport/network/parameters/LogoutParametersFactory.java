/*
 * Builds logout parameters from the environment's client id and redirect URI only. Because the
 * factory keeps no state of its own, build() can be repeated and gives the same result as long as
 * the environment is unchanged.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogoutParametersFactory extends ParametersFactory{

    public static LogoutParametersFactory createACFactory() {
        return new LogoutParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        if (getAppId() != null)
            paramsLst.add(new BasicNameValuePair("client_id", getAppId()));

        if (getRedirectUri() != null)
            paramsLst.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));
        return new PassportParameters(paramsLst);
    }
}
