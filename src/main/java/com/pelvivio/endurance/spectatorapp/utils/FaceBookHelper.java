package com.pelvivio.endurance.spectatorapp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.pelvivio.endurance.spectatorapp.EventApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Facebook permissions and sharing. A picture is shared with an ACTION_SEND intent, which the
 * Facebook app (or any other sharing app) takes.
 */
public class FaceBookHelper {
    private static final String TAG = FaceBookHelper.class.getSimpleName();

    public static final String[] DEFAULT_FACEBOOK_PERMISSIONS = {"public_profile", "email", "user_friends"};

    private static final String IMAGE_TYPE = "image/jpeg";
    private static final String SHARED_IMAGE = "shared_result.jpg";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /**
     * True when an installed app takes a shared picture.
     */
    public static boolean canShareImage() {
        Context context = EventApp.getApplication();
        return context != null && !context.getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(IMAGE_TYPE), 0).isEmpty();
    }

    /**
     * Opens the Facebook app's store page, in the store app or else in the browser.
     */
    public static void showDownloadFacebookApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FACEBOOK_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + FACEBOOK_PACKAGE)));
        }
    }

    /**
     * Writes the picture to the app's external cache and offers it to the sharing apps.
     */
    public static void shareImage(Bitmap image, Activity activity) {
        File folder = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File file = new File(folder, SHARED_IMAGE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.d(TAG, "share image not written", e);
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(IMAGE_TYPE)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(share, null));
    }
}
