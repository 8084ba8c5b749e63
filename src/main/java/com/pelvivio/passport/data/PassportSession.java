/*
 * Holds one signed-in passport session and moves it between a server JSON response, a private
 * SharedPreferences file and an Android Parcel. The session holds ids, cookies, access and refresh
 * tokens, expiry strings, the login method and an optional MobileUser. Expiry checks parse the
 * stored strings with ACTIVE_EXPIRES_SDF and compare them to the current clock, and the access
 * token counts as expired whenever the auth expiry has passed. storeSession replaces the whole
 * cached file, getSessionFromCache rebuilds a session from it, and clearSessionFromCache wipes it
 * and logs out of Facebook. refreshToken and revokeRefreshToken hand the work to request groups
 * and relay their results to an ActivePassport.PassportListener.
 */
package com.pelvivio.passport.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.groups.RefreshTokenGroup;
import com.pelvivio.passport.groups.RevokeRefreshTokenGroup;
import com.pelvivio.passport.network.RevokeRefreshTokenRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expiry fields are kept as text in ACTIVE_EXPIRES_SDF form rather than as Date values, so each
 * check parses them again, and a missing or unparsable value counts as expired.
 */
public class PassportSession implements Parcelable {
    private static final String TAG = "PassportSession";

    /**
     * Name of the private SharedPreferences file holding the cached session; storeSession clears
     * and rewrites all of it on each save.
     */
    private static final String SP_NAME = "cache_passport_session";
    /**
     * Cookie names joined by getCookies into a single header value.
     */
    private static final String COOKIE_ACTIVEPASSPORTID = "ACTIVEPASSPORTID";
    private static final String COOKIE_ACTIVEWORKSCOOKIE = "ACTIVEWORKSCOOKIE";
    /**
     * Marker set by storeSession; getSessionFromCache returns null without it, which is how an
     * empty or cleared file is told apart from a stored session.
     */
    private static final String HAS_SESSION = "hasSession";
    /**
     * Keys read from the server JSON in setJsonData. The passport id and works cookie use these
     * upper-case keys in JSON but ACTIVE_PASSPORT_ID and ACTIVE_WORKS_COOKIE in SharedPreferences,
     * while the remaining keys are shared by both.
     */
    private static final String ACTIVEPASSPORTID = "ACTIVEPASSPORTID";
    private static final String ACTIVEWORKSCOOKIE = "ACTIVEWORKSCOOKIE";
    private static final String ACTIVE_PASSPORT_ID = "activePassportId";
    private static final String ACTIVE_WORKS_COOKIE = "activeWorksCookie";
    private static final String AUTH_CODE = "authCode";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String APPLICATION_ID = "application_id";
    private static final String ACTIVE_EID = "active_eid";
    private static final String ACTIVE_USERNAME = "active_username";
    private static final String ACTIVE_EXPIRED_DATETIME = "active_expired_datetime";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String LOGIN_BY = "LOGIN_BY";
    private static final String EXTERNAL_TOKEN = "EXTERNAL_TOKEN";
    private static final String AUTH_EXPIRE = "AUTH_EXPIRE";
    /**
     * Preferences-only key for the MobileUser JSON written by Jackson; setJsonData never reads it.
     */
    private static final String MOBILE_USER = "MOBILE_USER";

    private String activePassportId;
    private String activeWorksCookie;
    private String authCode;
    private String access_token;
    private String token_type;
    private String application_id;
    private String active_eid;
    private String active_username;
    private String active_expired_datetime;
    private String refresh_token;
    /**
     * Starts at 0, which equals LOGIN_BY_EMAIL, and keeps that value when the JSON has no LOGIN_BY
     * key.
     */
    private int loginBy = 0;
    private String externalToken;
    /**
     * Expiry of the auth itself, in ACTIVE_EXPIRES_SDF form; once it has passed, the session can
     * neither be refreshed nor treated as holding a live access token.
     */
    private String authExpire;
    /**
     * Only stored in and loaded from SharedPreferences; it is not part of the JSON parsing or the
     * Parcel form, so a session built from a parcel has a null mobileUser.
     */
    private MobileUser mobileUser;

    public static final int LOGIN_BY_EMAIL = 0;
    public static final int LOGIN_BY_FACEBOOK = 1;

    /**
     * Text form for both expiry fields: weekday, month name, day, 24-hour time, the literal UTC,
     * then a four-digit year, in the US locale so that month and day names parse the same under
     * any device language.
     */
    public static final SimpleDateFormat ACTIVE_EXPIRES_SDF = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US) {
        // Shared by the main thread and the network threads, and SimpleDateFormat is not
        // thread-safe: one parse or format at a time.
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    static {
        // Without this the formatter would use the device time zone while still printing the
        // literal UTC, so stored expiries would be shifted by the local offset.
        ACTIVE_EXPIRES_SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Used only by getSessionFromCache, which fills the fields directly.
     */
    private PassportSession() {

    }

    public PassportSession(JSONObject data) throws JSONException {
        setJsonData(data);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each string is preceded by an
     * int marker, and a zero marker leaves the field null. Changing the order, or adding a field
     * on one side only, misreads every later value.
     */
    private PassportSession(Parcel in) {
        if (isStringAvailableInParcel(in)) {
            this.activePassportId = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.activeWorksCookie = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.authCode = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.access_token = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.token_type = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.application_id = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.active_eid = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.active_username = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.active_expired_datetime = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.refresh_token = in.readString();
        }
        // loginBy is written without a marker, so it is read directly between the two runs of
        // strings.
        this.loginBy = in.readInt();
        if (isStringAvailableInParcel(in)) {
            this.externalToken = in.readString();
        }
        if (isStringAvailableInParcel(in)) {
            this.authExpire = in.readString();
        }
    }

    /**
     * Only keys present in the JSON overwrite fields, so calling this on an existing session
     * merges a partial response into it, and a null object changes nothing. getString turns
     * non-string values into text, while getInt throws JSONException when LOGIN_BY cannot be read
     * as a number.
     */
    public void setJsonData(JSONObject data) throws JSONException {
        if (data != null) {
            if (data.has(ACTIVEPASSPORTID)){
                this.activePassportId = data.getString(ACTIVEPASSPORTID);
            }
            if (data.has(ACTIVEWORKSCOOKIE)){
                this.activeWorksCookie = data.getString(ACTIVEWORKSCOOKIE);
            }
            if (data.has(AUTH_CODE)){
                this.authCode = data.getString(AUTH_CODE);
            }
            if (data.has(ACCESS_TOKEN)){
                this.access_token = data.getString(ACCESS_TOKEN);
            }
            if (data.has(TOKEN_TYPE)){
                this.token_type = data.getString(TOKEN_TYPE);
            }
            if (data.has(APPLICATION_ID)){
                this.application_id = data.getString(APPLICATION_ID);
            }
            if (data.has(ACTIVE_EID)){
                this.active_eid = data.getString(ACTIVE_EID);
            }
            if (data.has(ACTIVE_USERNAME)){
                this.active_username = data.getString(ACTIVE_USERNAME);
            }
            if (data.has(ACTIVE_EXPIRED_DATETIME)){
                this.active_expired_datetime = data.getString(ACTIVE_EXPIRED_DATETIME);
            }
            if (data.has(REFRESH_TOKEN)){
                this.refresh_token = data.getString(REFRESH_TOKEN);
            }
            if (data.has(LOGIN_BY)){
                this.loginBy = data.getInt(LOGIN_BY);
            }
            if (data.has(EXTERNAL_TOKEN)){
                this.externalToken = data.getString(EXTERNAL_TOKEN);
            }
            if (data.has(AUTH_EXPIRE)){
                this.authExpire = data.getString(AUTH_EXPIRE);
            }
        }
    }

    public String getActivePassportId() {
        return activePassportId;
    }

    public String getActiveWorksCookie() {
        return activeWorksCookie;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getTokenType() {
        return token_type;
    }

    public String getApplicationId() {
        return application_id;
    }

    public String getActiveEid() {
        return active_eid;
    }

    public String getActiveUsername() {
        return active_username;
    }

    public String getActiveExpiredDatetime() {
        return active_expired_datetime;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public int getLoginBy() {
        return loginBy;
    }

    public String getExternalToken() {
        return externalToken;
    }

    public String getAuthExpire() {
        return authExpire;
    }

    public MobileUser getMobileUser() {
        return mobileUser;
    }

    public void setMobileUser(MobileUser mobileUser) {
        this.mobileUser = mobileUser;
    }

    /**
     * Stores the date as ACTIVE_EXPIRES_SDF text in UTC; if formatting throws, the field becomes
     * null, which isTokenExpired then reports as expired.
     */
    public void setActiveExpiredDatetime(Date active_expired_datetime) {
        try {
            this.active_expired_datetime = ACTIVE_EXPIRES_SDF.format(active_expired_datetime);
        } catch (Exception e) {
            this.active_expired_datetime = null;
        }
    }

    /**
     * Sets an empty string rather than null. canRefreshToken treats both as no token and
     * storeSession saves the empty string as it is, but a parcel round trip turns it into null.
     */
    public void clearRefreshToken() {
        this.refresh_token = "";
    }

    /**
     * Using auth freshness to determine if authToken can be refreshed
     *
     * @return true if auth expired
     */
    public boolean isAuthExpired() {
        // Starts as expired, so a missing authExpire, or one that fails to parse, returns true.
        // Example: an expiry parsing to 1000 ms with the clock at 2000 ms gives true, and equal
        // values give false because the comparison is strict.
        boolean isAuthExpired = true;
        if (authExpire != null) {
            long nowEpochMillis = System.currentTimeMillis();
            Date dateAuthExpire;
            try {
                dateAuthExpire = ACTIVE_EXPIRES_SDF.parse(authExpire);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse auth expiry date " + authExpire, e);
                return isAuthExpired;
            }
            Log.v(TAG, "Now = " + new Date(nowEpochMillis) + " Auth Expiry = " + dateAuthExpire.toString());
            isAuthExpired = dateAuthExpire.getTime() < nowEpochMillis;
        }
        return isAuthExpired;
    }

    /**
     * @return true if we should refresh token and false otherwise
     */
    public boolean canRefreshToken() {
        // Needs both a non-empty refresh token and an unexpired auth; a past authExpire blocks
        // refreshing even when a refresh token is held.
        return !TextUtils.isEmpty(refresh_token) && !isAuthExpired();
    }

    /**
     * Reports expired if the auth has expired, if no access expiry is stored, or if that expiry
     * cannot be parsed. Only after those checks does it compare the parsed expiry with the current
     * time, strictly, as isAuthExpired does.
     */
    public boolean isTokenExpired() {
        boolean isExpired = true;
        if (isAuthExpired() || active_expired_datetime == null) {
            return isExpired;
        }
        long nowEpochMillis = System.currentTimeMillis();
        Date dateTimeExpired;
        try {
            dateTimeExpired = ACTIVE_EXPIRES_SDF.parse(active_expired_datetime);
        } catch (ParseException e) {
            Log.e(TAG, "Cannot parse expiry date " + active_expired_datetime, e);
            return isExpired;
        }
        Log.v(TAG, "Now = " + new Date(nowEpochMillis) + " Expiry = " + dateTimeExpired.toString());
        isExpired = dateTimeExpired.getTime() < nowEpochMillis;
        return isExpired;
    }

    /**
     * clear() runs first in the same edit, so keys from an earlier session do not survive, and a
     * MobileUser entry is dropped when mobileUser is now null or fails to serialize. A null string
     * put here is removed by SharedPreferences, so getSessionFromCache reads it back as null.
     */
    public void storeSession(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.putBoolean(HAS_SESSION, true);
        editor.putString(ACTIVE_PASSPORT_ID, this.activePassportId);
        editor.putString(ACTIVE_WORKS_COOKIE, this.activeWorksCookie);
        editor.putString(AUTH_CODE, this.authCode);
        editor.putString(ACCESS_TOKEN, this.access_token);
        editor.putString(TOKEN_TYPE, this.token_type);
        editor.putString(APPLICATION_ID, this.application_id);
        editor.putString(ACTIVE_EID, this.active_eid);
        editor.putString(ACTIVE_USERNAME, this.active_username);
        editor.putString(ACTIVE_EXPIRED_DATETIME, this.active_expired_datetime);
        editor.putString(REFRESH_TOKEN, this.refresh_token);
        editor.putInt(LOGIN_BY, this.loginBy);
        editor.putString(EXTERNAL_TOKEN, this.externalToken);
        editor.putString(AUTH_EXPIRE, this.authExpire);
        if (mobileUser != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                String mobileUserString = objectMapper.writeValueAsString(mobileUser);
                editor.putString(MOBILE_USER, mobileUserString);
            } catch (JsonProcessingException e) {
                Log.e(TAG, "JsonProcessingException", e);
            }
        }
        // commit writes synchronously and blocks until the file is saved, so a getSessionFromCache
        // call made right after sees the new values.
        editor.commit();
    }

    /**
     * Returns null when no session has been stored or the file was cleared. A MobileUser that
     * fails to deserialize is logged and left null, while the rest of the session is still
     * returned.
     */
    public static PassportSession getSessionFromCache(Context context) {
        PassportSession passportSession = new PassportSession();
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(HAS_SESSION, false)) {
            passportSession = null;
        } else {
            passportSession.activePassportId = sp.getString(ACTIVE_PASSPORT_ID, null);
            passportSession.activeWorksCookie = sp.getString(ACTIVE_WORKS_COOKIE, null);
            passportSession.authCode = sp.getString(AUTH_CODE, null);
            passportSession.access_token = sp.getString(ACCESS_TOKEN, null);
            passportSession.token_type = sp.getString(TOKEN_TYPE, null);
            passportSession.application_id = sp.getString(APPLICATION_ID, null);
            passportSession.active_eid = sp.getString(ACTIVE_EID, null);
            passportSession.active_username = sp.getString(ACTIVE_USERNAME, null);
            passportSession.active_expired_datetime = sp.getString(ACTIVE_EXPIRED_DATETIME, null);
            passportSession.refresh_token = sp.getString(REFRESH_TOKEN, null);
            // A missing LOGIN_BY falls back to 0, the LOGIN_BY_EMAIL value.
            passportSession.loginBy = sp.getInt(LOGIN_BY, 0);
            passportSession.externalToken = sp.getString(EXTERNAL_TOKEN, null);
            passportSession.authExpire = sp.getString(AUTH_EXPIRE, null);
            String mobileUserSerialized = sp.getString(MOBILE_USER, null);
            if (!TextUtils.isEmpty(mobileUserSerialized)) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    passportSession.mobileUser = mapper.readValue(mobileUserSerialized, MobileUser.class);
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }
        return passportSession;
    }

    /**
     * Clears the whole preferences file, including the HAS_SESSION marker, so getSessionFromCache
     * returns null afterwards.
     */
    public static void clearSessionFromCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().clear().commit();

        // LoginManager needs the Facebook SDK initialized, so it is set up first with the
        // application context; the logout runs for every session, not only Facebook logins.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        LoginManager.getInstance().logOut();
    }

    /**
     * A method to refresh token (using refresh token) and get a new {@link PassportSession}
     *
     * @param context         android app context
     * @param passportListener the callback listener to receive result
     */
    public void refreshToken(Context context, final ActivePassport.PassportListener passportListener) {
        // Relays the refreshed session or the Volley error to passportListener; with a null
        // listener both results are dropped.
        TokenRequest.TokenListener tokenListener = new TokenRequest.TokenListener() {
            @Override
            public void onSuccessResponse(PassportSession response) {
                if (passportListener != null) {
                    passportListener.onGotSession(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (passportListener != null) {
                    passportListener.onErrorResponse(error);
                }
            }
        };
        // The group gets this session and the listener and is not kept. tokenListener does not
        // copy the new values into this object; the refreshed session reaches the caller as the
        // separate object passed to onGotSession.
        new RefreshTokenGroup(context, tokenListener, this);
    }

    /**
     * A method to revoke token
     *
     * @param context         android app context
     * @param passportListener the callback listener to receive result
     */
    public void revokeRefreshToken(Context context, final ActivePassport.PassportListener passportListener) {
        // The server's response text is ignored; success is reported through
        // onFinishRevokeRefreshToken, which carries no value.
        RevokeRefreshTokenRequest.RevokeTokenListener revokeTokenListener = new RevokeRefreshTokenRequest.RevokeTokenListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (passportListener != null) {
                    passportListener.onFinishRevokeRefreshToken();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (passportListener != null) {
                    passportListener.onErrorResponse(error);
                }
            }
        };
        // Passes the refresh token as it is now, possibly null or empty; this session's fields are
        // not cleared here.
        new RevokeRefreshTokenGroup(context, revokeTokenListener, refresh_token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 0 for a null or empty string and 1 followed by the string otherwise, so an empty
     * string is read back as null.
     */
    private void writeStringToParcel(Parcel parcel, String string) {
        if (TextUtils.isEmpty(string)) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(string);
        }
    }

    /**
     * Consumes the marker int; it must be called before each marked string is read to keep the
     * parcel position aligned.
     */
    private boolean isStringAvailableInParcel(Parcel parcel) {
        int code = parcel.readInt();
        return code != 0;
    }

    /**
     * The order here defines the parcel layout that the Parcel constructor reads back; the flags
     * argument is unused.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        writeStringToParcel(parcel, this.activePassportId);
        writeStringToParcel(parcel, this.activeWorksCookie);
        writeStringToParcel(parcel, this.authCode);
        writeStringToParcel(parcel, this.access_token);
        writeStringToParcel(parcel, this.token_type);
        writeStringToParcel(parcel, this.application_id);
        writeStringToParcel(parcel, this.active_eid);
        writeStringToParcel(parcel, this.active_username);
        writeStringToParcel(parcel, this.active_expired_datetime);
        writeStringToParcel(parcel, this.refresh_token);
        parcel.writeInt(this.loginBy);
        writeStringToParcel(parcel, this.externalToken);
        writeStringToParcel(parcel, this.authExpire);
    }

    /**
     * Required by the Parcelable contract so Android can rebuild sessions stored in Bundles and
     * Intents.
     */
    public static final Creator<PassportSession> CREATOR = new Creator<PassportSession>() {
        @Override
        public PassportSession createFromParcel(Parcel in) {
            return new PassportSession(in);
        }

        @Override
        public PassportSession[] newArray(int size) {
            return new PassportSession[size];
        }
    };

    @Override
    public String toString() {
        return "PassportSession{" +
                "activePassportId='" + activePassportId + '\'' +
                ", activeWorksCookie='" + activeWorksCookie + '\'' +
                ", authCode='" + authCode + '\'' +
                ", access_token='" + access_token + '\'' +
                ", token_type='" + token_type + '\'' +
                ", application_id='" + application_id + '\'' +
                ", active_eid='" + active_eid + '\'' +
                ", active_username='" + active_username + '\'' +
                ", active_expired_datetime='" + active_expired_datetime + '\'' +
                ", refresh_token='" + refresh_token + '\'' +
                ", loginBy=" + loginBy +
                ", externalToken='" + externalToken + '\'' +
                ", authExpire='" + authExpire + '\'' +
                ", mobileUser=" + mobileUser +
                '}';
    }

    /**
     * Builds a cookie header value from both values, or returns null when either is null or empty.
     * Example: id A and cookie B give ACTIVEPASSPORTID=A;ACTIVEWORKSCOOKIE=B, with no space after
     * the semicolon.
     */
    public String getCookies() {
        if (TextUtils.isEmpty(getActivePassportId()) || TextUtils.isEmpty(getActiveWorksCookie())) {
            return null;
        }
        return COOKIE_ACTIVEPASSPORTID + "=" + getActivePassportId() + ";" + COOKIE_ACTIVEWORKSCOOKIE + "=" + getActiveWorksCookie();
    }
}
