// Stand-in for the Facebook Android SDK's AccessToken (com.facebook): the signed-in Facebook user's token,
// the current one kept in the app's SharedPreferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken implements Parcelable {

    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_EXPIRES = "expires_at";

    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    /**
     * Unlike the SDK, which rejects a null or empty token or user id here, this stub accepts any
     * values without checking.
     */
    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        mExpires = new Date(expires.getTime());
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * Before FacebookSdk.sdkInitialize this stub only sets the in-memory token and skips storing
     * it, where the SDK throws because it is not initialised; it also sends no token-changed
     * broadcast, unlike the SDK.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        SharedPreferences.Editor editor = FacebookSdk.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (accessToken == null) {
            editor.clear();
        } else {
            editor.putString(KEY_TOKEN, accessToken.mToken)
                    .putString(KEY_USER_ID, accessToken.mUserId)
                    .putStringSet(KEY_PERMISSIONS, accessToken.mPermissions)
                    .putLong(KEY_EXPIRES, accessToken.mExpires.getTime());
        }
        editor.apply();
    }

    static synchronized void loadCurrentAccessToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            sCurrentAccessToken = null;
        } else {
            sCurrentAccessToken = new AccessToken(token, preferences.getString(KEY_USER_ID, null),
                    preferences.getStringSet(KEY_PERMISSIONS, new HashSet<String>()),
                    new Date(preferences.getLong(KEY_EXPIRES, 0)));
        }
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + mUserId + " permissions:" + mPermissions + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
        dest.writeString(mUserId);
        dest.writeStringList(new ArrayList<>(mPermissions));
        dest.writeLong(mExpires.getTime());
    }

    public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel source) {
            String token = source.readString();
            String userId = source.readString();
            ArrayList<String> permissions = new ArrayList<>();
            source.readStringList(permissions);
            return new AccessToken(token, userId, permissions, new Date(source.readLong()));
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
}
