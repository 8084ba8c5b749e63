package com.pelvivio.passport.env;

/**
 * Where and as which app the passport client talks: the API and mobile base URLs, and the app's
 * id, secret and redirect URL.
 */
public class Environment {
    private String url;
    private String mobileUrl;
    private String appId;
    private String appSecret;
    private String redirectUrl;

    public Environment(String url, String mobileUrl) {
        this.url = url;
        this.mobileUrl = mobileUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
