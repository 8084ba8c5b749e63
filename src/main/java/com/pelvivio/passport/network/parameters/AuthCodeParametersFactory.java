/*
 * Builds the form parameters for an authorization-code request through a fluent builder: setters
 * store values and return this, and build() assembles them in a fixed order. The order is
 * client_id, force_redirect, redirect_uri, remember, response_type, type, username, password.
 * Client id and redirect URI come from the active environment through ParametersFactory. build()
 * clears all six fields of its own, so a reused factory starts from the defaults again. For
 * example, setUsername("a").setPassword("b").build() gives
 * client_id=…&force_redirect=true&redirect_uri=…&response_type=code&username=a&password=b.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AuthCodeParametersFactory extends ParametersFactory{
    private String force_redirect;
    private String remember;
    private String response_type;
    private String type;
    private String username;
    private String password;

    public static AuthCodeParametersFactory createACFactory() {
        return new AuthCodeParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        if (getAppId() != null)
            paramsLst.add(new BasicNameValuePair("client_id", getAppId()));

        // force_redirect is always sent and defaults to "true"; it is reset after use.
        if (force_redirect == null)
            force_redirect = "true";
        paramsLst.add(new BasicNameValuePair("force_redirect", force_redirect));
        force_redirect = null;

        if (getRedirectUri() != null)
            paramsLst.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));

        // Optional values such as remember, type and the credentials are left out when null.
        if (remember != null) {
            paramsLst.add(new BasicNameValuePair("remember", remember));
            remember = null;
        }

        // response_type is always sent and defaults to "code".
        if (response_type == null)
            response_type = "code";
        paramsLst.add(new BasicNameValuePair("response_type", response_type));
        response_type = null;

        if (type != null) {
            paramsLst.add(new BasicNameValuePair("type", type));
            type = null;
        }

        if (username != null) {
            paramsLst.add(new BasicNameValuePair("username", username));
            username = null;
        }

        if (password != null) {
            paramsLst.add(new BasicNameValuePair("password", password));
            password = null;
        }

        return new PassportParameters(paramsLst);
    }

    public AuthCodeParametersFactory setForce_redirect(String force_redirect) {
        this.force_redirect = force_redirect;
        return this;
    }

    public AuthCodeParametersFactory setRemember(String remember) {
        this.remember = remember;
        return this;
    }

    public AuthCodeParametersFactory setResponse_type(String response_type) {
        this.response_type = response_type;
        return this;
    }

    public AuthCodeParametersFactory setType(String type) {
        this.type = type;
        return this;
    }

    public AuthCodeParametersFactory setUsername(String username) {
        this.username = username;
        return this;
    }

    public AuthCodeParametersFactory setPassword(String password) {
        this.password = password;
        return this;
    }
}
