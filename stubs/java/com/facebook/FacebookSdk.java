// Stand-in for the Facebook Android SDK's FacebookSdk (com.facebook): initialisation, and the cached
// sign-in restored from the app's storage.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AccessToken.loadCurrentAccessToken(sApplicationContext);
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }

    public static Context getApplicationContext() {
        if (sApplicationContext == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return sApplicationContext;
    }
}
