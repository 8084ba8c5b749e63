package com.pelvivio.endurance.spectatorapp.model.xtify;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Settings of the rich message screens.
 */
public class RichNotificationManger {
    private static final String EXPIRATION_PAGE = "rn_expired.html";

    /**
     * URL of the page shown for an expired message: the asset rn_expired.html when the app has
     * one, else null (the screen then shows its built-in text).
     */
    public static String getExpirationMessagePath(Context context) {
        try {
            InputStream page = context.getAssets().open(EXPIRATION_PAGE);
            page.close();
            return "file:///android_asset/" + EXPIRATION_PAGE;
        } catch (IOException e) {
            return null;
        }
    }
}
