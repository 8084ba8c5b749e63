/*
 * Tests the in-app browser from end to end. A home grid tile labelled Results starts
 * BrowserActivity on the results page. The test then plays the web engine's part itself, feeding
 * page-finished and link callbacks to the activity's WebViewClient and checking the title,
 * progress spinner and URL after each step. Two back presses follow: the first walks the WebView
 * history back to the first page, and the second finishes the activity.
 */
package com.pelvivio.endurance.spectatorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.BrowserActivity;
import com.pelvivio.endurance.spectatorapp.viewcontroller.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private static final String RESULTS = "https://events.example/results";
    private static final String REGISTER = "https://events.example/files/register.html";

    @Test
    public void linkTileOpensPageInAppAndBackWalksHistory() {
        HomeActivity home = AppDriver.startHome();
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.home_page_grid);
        View resultsTile = null;
        // Scans every tile rather than stopping at the first match, so the last tile whose visible
        // texts include "Results" is the one tapped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.texts(grid.getChildAt(i)).contains("Results")) {
                resultsTile = grid.getChildAt(i);
            }
        }
        resultsTile.performClick();
        // startNext fails unless the intent started by the home screen names BrowserActivity, and
        // it then creates the activity with that same intent.
        BrowserActivity browser = AppDriver.startNext(home, BrowserActivity.class);

        WebView webView = (WebView) browser.findViewById(R.id.browser);
        ShadowWebView engine = shadowOf(webView);
        assertEquals(RESULTS, engine.getLastLoadedUrl());
        // The tile tap must log an "Open Register Link" event under the tag checked here, which
        // ShadowLog captures.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("Open Register Link"));
        // The spinner stays visible until a page reports finished.
        assertTrue(browser.findViewById(R.id.spinner_progress).isShown());

        // The engine's part (Robolectric's WebView loads nothing and titles a page by its URL).
        WebViewClient client = engine.getWebViewClient();
        // Pushing the URL into the shadow's history first gives back navigation an entry to return
        // to later.
        engine.pushEntryToHistory(RESULTS);
        client.onPageFinished(webView, RESULTS);
        // The action title is the page title upper-cased, so the expected value is the URL in
        // capitals.
        assertEquals(RESULTS.toUpperCase(), browser.getActionTitle().toString());
        assertFalse(browser.findViewById(R.id.spinner_progress).isShown());

        // A link on the page opens inside the app.
        assertTrue(client.shouldOverrideUrlLoading(webView, REGISTER));
        // A true result from shouldOverrideUrlLoading means the client loaded the link itself,
        // which the last loaded URL confirms.
        assertEquals(REGISTER, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(REGISTER);
        client.onPageFinished(webView, REGISTER);
        assertEquals(REGISTER.toUpperCase(), browser.getActionTitle().toString());

        // Back returns to the first page, then closes the browser.
        pressBack(browser);
        // With two history entries, the first back press goes back in the WebView instead of
        // closing the activity.
        assertEquals(RESULTS, webView.getUrl());
        assertFalse(browser.isFinishing());
        pressBack(browser);
        assertTrue(browser.isFinishing());
    }

    /**
     * Sends both the down and the up event of a back key, as a real press would, then idles
     * briefly so work posted by the handler runs before the caller asserts.
     */
    private static void pressBack(BrowserActivity browser) {
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(100);
    }
}
