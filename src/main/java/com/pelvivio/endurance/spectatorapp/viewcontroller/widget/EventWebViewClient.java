package com.pelvivio.endurance.spectatorapp.viewcontroller.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.BrowserActivity;

/**
 * Client for WebViews that show event HTML (event details, messages, course map details). A tapped
 * web link opens in the in-app browser; any other link (tel:, mailto:, geo:, ...) goes to the app
 * that handles it. The embedded content itself is never replaced.
 */
public class EventWebViewClient extends WebViewClient {

    private static final String TAG = EventWebViewClient.class.getSimpleName();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Context context = view.getContext();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        Intent intent;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            intent = new Intent(BrowserActivity.ACTION_BROWSE, uri);
            intent.setClass(context, BrowserActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No activity for " + url, e);
        }
        return true;
    }
}
