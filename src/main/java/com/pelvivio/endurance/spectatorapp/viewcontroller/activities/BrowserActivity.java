/*
 * Shows a web page inside the app in a WebView, with a themed text progress indicator. onCreate
 * sets up the views first and then loads a URL taken from the launching Intent, so initWebView
 * must run before loadPage, which loads nothing while mWebView is null. The WebViewClient keeps
 * every link inside this WebView, cancels pages with SSL errors and hides the indicator once a
 * titled page finishes, while the WebChromeClient forwards load progress. The back key walks the
 * WebView history before leaving, and a Flurry session spans onCreate to onDestroy.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.model.event.FlurryManager;
import com.flurry.android.FlurryAgent;

public class BrowserActivity extends BackActionBarActivity {

    /**
     * Intent extra key holding the URL to open; it takes priority over the Intent data.
     */
    public static final String LOAD_URL = "LoadUrl";
    /**
     * Action under which the Intent's data URI is used as the URL when no LOAD_URL extra is set.
     */
    public static final String ACTION_BROWSE = "active.intent.action.BROWSE";

    private TextView mProgress;
    private WebView mWebView;

    @Override
    protected int getContentView() {
        return R.layout.activity_browser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onStartSession(this);
        initUI();
        initWebView();
        loadPage();
        FlurryManager.logFlurryEvent(getIntent());
    }

    private void initUI() {
        mProgress = (TextView)findViewById(R.id.spinner_progress);
        if (mProgress != null) {
            mProgress.setTextColor(Configuration.getThemeColor(this));
            // Starts hidden; showProgress reveals it when a load begins.
            mProgress.setVisibility(View.GONE);
        }
    }

    private void loadPage() {
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(LOAD_URL);
            if (TextUtils.isEmpty(url) && ACTION_BROWSE.equals(intent.getAction())) {
                url = intent.getDataString();
            }

            // When neither source gives a URL, nothing loads and the indicator stays hidden.
            if (mWebView != null && !TextUtils.isEmpty(url)) {
                showProgress();
                mWebView.loadUrl(url);
            }
        }
    }

    private void initWebView() {
        mWebView = (WebView)findViewById(R.id.browser);
        if (mWebView != null) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result;
                    // Returning true after loading the URL here keeps navigation inside this
                    // WebView instead of handing it to another app.
                    if (view != null) {
                        view.loadUrl(url);
                        result = true;
                    } else {
                        result = super.shouldOverrideUrlLoading(view, url);
                    }
                    return result;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling stops the load for every SSL error, so such pages never display.
                    if (handler != null) {
                        handler.cancel();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (view != null) {
                        // The indicator and title update only for a page with a non-blank title; a
                        // page without one leaves the indicator showing.
                        String title = view.getTitle().trim();
                        if (!TextUtils.isEmpty(title)) {
                            hideProgress();
                            setColorTitle(view.getTitle());
                        }
                    }
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // newProgress runs from 0 to 100 and is passed on to the activity's
                    // setProgress.
                    setProgress(newProgress);
                }
            });

            WebSettings webSettings = mWebView.getSettings();
            buildWebSettings(webSettings);
        }
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShown()) {
            mProgress.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (mProgress != null && !mProgress.isShown()) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    private void buildWebSettings(WebSettings webSettings) {
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // While the WebView has history, back goes to the previous page and returns true to
        // consume the key; otherwise the superclass handles it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Closes the Flurry session opened in onCreate.
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }
}
