/*
 * Builds the parameters for a password-reset request. The order is always action=getpwd, then
 * client_id when the environment has one, then email when it was set. build() clears email, so it
 * must be set again before each build.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordParametersFactory extends ParametersFactory {
    private final static String ACTION = "getpwd";

    private String email;

    public static ForgotPasswordParametersFactory createForgotPasswordFactory() {
        return new ForgotPasswordParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        paramsLst.add(new BasicNameValuePair("action", ACTION));

        if (getAppId() != null)
            paramsLst.add(new BasicNameValuePair("client_id", getAppId()));

        if (email != null) {
            paramsLst.add(new BasicNameValuePair("email", email));
            email = null;
        }

        return new PassportParameters(paramsLst);
    }

    public ForgotPasswordParametersFactory setEmail(String email) {
        this.email = email;
        return this;
    }
}
