// Stand-in for Google Play services' InstanceID (com.google.android.gms.iid): a random token per sender and
// scope, made once per install and kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public final class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";

    private static final Object LOCK = new Object();

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (LOCK) {
            String token = mPreferences.getString(key, null);
            // A new random token takes the place of one the SDK would fetch from the server, so
            // this call never blocks on the network; the token is reused until the app's data is
            // cleared.
            if (token == null) {
                byte[] bytes = new byte[96];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                mPreferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
