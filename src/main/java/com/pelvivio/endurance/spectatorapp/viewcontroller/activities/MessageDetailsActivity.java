/*
 * Shows one rich push notification on a detail screen. onCreate records a display metric and calls
 * getRNView, which reads the notification id and a retrieve-location extra from the launching
 * intent. The database location loads the stored notification at once. The server location fetches
 * it in GetNotifTask on a background thread and hands it back through onPostExecute. Both paths
 * end either in setView, which fills in subject, date and web content and wires an optional action
 * button, or in a web view that replaces the whole layout with the expiration page. The spinner
 * dialog field is shared by the task start, the task result and onPause.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.PermissionManager;
import com.pelvivio.endurance.spectatorapp.model.event.XtifyManager;
import com.pelvivio.endurance.spectatorapp.model.internet.RestError;
import com.pelvivio.endurance.spectatorapp.model.xtify.NotificationDBA;
import com.pelvivio.endurance.spectatorapp.model.xtify.RNUtility;
import com.pelvivio.endurance.spectatorapp.model.xtify.RichNotification;
import com.pelvivio.endurance.spectatorapp.model.xtify.RichNotificationManger;
import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.events.OfflineEvent;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.EventWebViewClient;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SpinnerDialog;
import com.xtify.sdk.api.XtifySDK;
import com.xtify.sdk.metrics.MetricAction;
import com.xtify.sdk.util.HttpHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;

public class MessageDetailsActivity extends BackActionBarActivity {
    private static final String TAG = MessageDetailsActivity.class.getSimpleName();
    /**
     * Holds the activity itself, assigned in onCreate before getRNView; insertRN and the action
     * click listener build their database access and animations from it.
     */
    private Context context;
    ImageView map, share;
    private SpinnerDialog mDialog;

    /**
     * Fallback page loaded when no expiration page path is configured.
     */
    private static final String DEFAULT_EXPIRATION_MESSAGE = "<html> <body> <center> Message  Expired.</center>  </body> </html>";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setColorTitle(R.string.message_details_title);

        context = this;
        // Any exception from reading the extras or building the view is only printed, so the
        // activity stays open with its default layout.
        try {

            Intent intent = getIntent();

            XtifySDK.addMetric(context.getApplicationContext(), MetricAction.NOTIF_DISP, intent.getStringExtra("com.xtify.sdk.rn.RICH_NOTIFICATION_ID"));
            getRNView(this, intent);

        } catch (Exception e) {
            e.printStackTrace();


        }

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_message_details;
    }

    /**
     * Builds view from the stored notification or loads it from the server; shows the expiration message
     * if the stored notification has expired.
     */
    public void getRNView(Context context, Intent intent) throws MalformedURLException, IOException, JSONException {
        // A missing extra makes equals throw, which onCreate catches. A value matching neither
        // known location leaves the layout untouched.
        String retreveLocation = intent.getStringExtra("com.xtify.sdk.rn.RETRIEVE_LOCATION");
        if (retreveLocation.equals("com.xtify.sdk.rn.RETREVE_FROM_DB")) {
            NotificationDBA notificationEntity = new NotificationDBA(context);
            String rnMid = intent.getStringExtra("com.xtify.sdk.rn.RICH_NOTIFICATION_ID");
            RichNotification rn = notificationEntity.getNotifByMid(rnMid);

            if (rn.isExpired()) {
                setContentView(getExpirationWebView(context));
            } else {
                setView(rn);
            }
        } else if (retreveLocation.equals("com.xtify.sdk.rn.RETREVE_FROM_SERVER")) {
            String mid = intent.getStringExtra("com.xtify.sdk.rn.RICH_NOTIFICATION_ID");
            String url = XtifyManager.getRichContentUrlById(getApplicationContext(), mid);
            // Assigned before the task starts because onPostExecute dismisses it unconditionally,
            // and onPause dismisses it when set.
            mDialog = new SpinnerDialog(context);
            // The task keeps only a weak reference to this activity, so an activity that has been
            // collected is skipped when the result arrives.
            new GetNotifTask(url, this).execute();
        }
    }

    /**
     * Webview used to show Message Expired HTMl Page
     */
    WebView getExpirationWebView(Context context) {
        WebView webView = new WebView(context.getApplicationContext());

        String webViewPath = RichNotificationManger.getExpirationMessagePath(context.getApplicationContext());

        // A null or empty configured path falls back to DEFAULT_EXPIRATION_MESSAGE; any other
        // value is loaded as a URL.
        if (webViewPath == null || webViewPath.length() == 0) {
            webView.loadData(DEFAULT_EXPIRATION_MESSAGE, "text/html", "UTF-8");
        } else {
            webView.loadUrl(webViewPath);
        }

        return webView;
    }

    @Override
    protected void onPause() {
        // The null check covers the database path, where mDialog is never created.
        if (mDialog != null)
            mDialog.dismiss();
        super.onPause();

    }

    /**
     * Called only from GetNotifTask.onPostExecute, to store a notification fetched from the server
     * through NotificationDBA.
     */
    private void insertRN(RichNotification rn) {
        NotificationDBA notificationEntity = new NotificationDBA(context);

        notificationEntity.insertNotif(rn);

    }

    /**
     * Builds the view for a rich notification and, if it has an action, shows the action button.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setView(RichNotification rn) {
        WebView notifContentView = (WebView) findViewById(R.id.notif_content_webview);

        TextView subjectTV;
        TextView dateTV;

        String subject;
        String content;

        // Null subject and content become empty strings, so setText never gets null and the HTML
        // concatenation never inserts the text "null".
        if (rn.getSubject() == null) {
            subject = "";
        } else {
            subject = rn.getSubject();
        }

        if (rn.getContent() == null) {
            content = "";
        } else {
            content = rn.getContent();
        }

        subjectTV = (TextView) findViewById(R.id.notif_subject);
        subjectTV.setText(subject);

        dateTV = (TextView) findViewById(R.id.notif_date);
        dateTV.setText(RNUtility.formatDate(rn.getDate()));

        // The content goes into a 10pt div after an empty 17pt block. A null base URL and an empty
        // history URL mean relative links have no base. JavaScript is enabled and links go through
        // EventWebViewClient.
        notifContentView.loadDataWithBaseURL(null, "<div style=\"font-size: 17pt;\"><p></p></div>" + "<div style=\"font-size: 10pt;\">" + content + "</div>", "text/html", "UTF-8", "");
        notifContentView.getSettings().setJavaScriptEnabled(true);
        notifContentView.setWebViewClient(new EventWebViewClient());

        // If there is an action button up, set the view and fire the action. Else do not show the action view.
        if (rn.getHasAction()) {
            // Resource ids are looked up by name at runtime through RNUtility. rl is a field so
            // the click listener below can animate the same layout.
            rl = (RelativeLayout) findViewById(RNUtility.getResourcesId(context, "notif_action_root", "id"));
            rl.setVisibility(View.VISIBLE);

            TextView tv = (TextView) findViewById(RNUtility.getResourcesId(context, "notif_action_description", "id"));
            tv.setText(rn.getActionLabel());

            rl.setOnClickListener(new View.OnClickListener() {

                @Override

                public void onClick(View v) {

                    rl.startAnimation(AnimationUtils.loadAnimation(context, RNUtility.getResourcesId(context, "fade", "anim")));
                    // PHN dials, WEB opens a page and CST sends a broadcast, each using the action
                    // data. Any other type only records the metric and plays the fade.
                    XtifySDK.addMetric(context.getApplicationContext(), MetricAction.NOTIF_RICH_ACTION, rn.getMid());            // Track Action Metric

                    if (rn.getActionType().equals("PHN")) {
                        callPhoneNumber(rn.getActionData());


                    } else if (rn.getActionType().equals("WEB")) {

                        openWebPage(rn.getActionData());

                    } else if (rn.getActionType().equals("CST")) {
                        sendCustomIntent(rn.getActionData(), MessageDetailsActivity.this);
                    }

                }

            });
        }
    }

    /**
     * Written in setView when the notification has an action, then read by that click listener.
     */
    RelativeLayout rl;

    /**
     * The call is placed only when PermissionManager invokes onAllow; phoneNumber is final so the
     * callback can capture it.
     */
    public void callPhoneNumber(final String phoneNumber) {
        PermissionManager.requestPermission(android.Manifest.permission.CALL_PHONE, new PermissionManager.PermissionAllowCallback() {
            @Override
            public void onAllow() {
                callPhone(phoneNumber);
            }
        });
    }

    @RequiresPermission(android.Manifest.permission.CALL_PHONE)
    private void callPhone(String phoneNumber) {
        try {

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // For example, action data "5550100" becomes the URI tel:5550100. A missing call
            // handler is only logged.
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);

        } catch (ActivityNotFoundException activityException) {
            Log.d(TAG, activityException.getMessage());
        }
    }

    private void openWebPage(String webUrl) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(webUrl));
        // Unlike callPhone, there is no ActivityNotFoundException handling here, so it propagates
        // out of the click.
        startActivity(i);
    }

    private void sendCustomIntent(String intentAction, Context context) {
        // The action data itself is the broadcast action string, and no extras are attached.
        Intent intent = new Intent(intentAction);
        context.sendBroadcast(intent);
    }

    /**
     * Static with a weak reference, so the pending task does not hold the activity. doInBackground
     * fills the rn field, and onPostExecute then renders it on the main thread.
     */
    private static class GetNotifTask extends AsyncTask<Void, Void, RichNotification> {

             @Override
        protected void onPostExecute(RichNotification resultRN) {
            MessageDetailsActivity messageDetailsActivity = messageDetailsActivityWeakReference.get();

            if (messageDetailsActivity != null) {
                // Dismissed first so the spinner is gone whichever branch follows.
                messageDetailsActivity.mDialog.dismiss();
                if (resultRN != null) {
                    messageDetailsActivity.insertRN(resultRN);
                    rn = resultRN;
                } else {
                    // A null result, meaning a network error or an empty list, gets a placeholder
                    // carrying "Content unavailable" so the screen still renders something.
                    if (rn == null) {
                        rn = new RichNotification(null, null, null, "Content unavailable", "", "", null, null, null, null);
                    }
                }
                try {
                    if (rn.isExpired()) {
                        messageDetailsActivity.setContentView(messageDetailsActivity.getExpirationWebView(messageDetailsActivity));
                    } else {
                        messageDetailsActivity.setView(rn);
                    }
                } catch (Exception ex) {
                    // Failures while rendering are logged instead of escaping onPostExecute.
                    Log.e(TAG, "Can not show the message", ex);
                }
            }

        }

        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes doInBackground's
         * writes visible to onPostExecute.
         */
        RichNotification rn;

        String rnQuery = null;

        private WeakReference<MessageDetailsActivity> messageDetailsActivityWeakReference;


        public GetNotifTask(String url, MessageDetailsActivity messageDetailsActivity) {
            messageDetailsActivityWeakReference = new WeakReference<MessageDetailsActivity>(messageDetailsActivity);
            rnQuery = url;
        }

        @Override
        protected RichNotification doInBackground(Void... params) {
            try {
                Log.i(TAG, "Rn Query is : " + rnQuery);
                HttpHelper.Response response = HttpHelper.get(rnQuery);

                // Both 200 and 204 responses are parsed, and only the first notification is kept;
                // a list of three yields element 0. Any other code leaves rn null.
                if (response.getHttpResponseCode() == HttpURLConnection.HTTP_OK || response.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    ArrayList<RichNotification> rnList = RichNotification.getRnFronJsonString(response.getResponseMessage());

                    if (rnList.size() > 0) {
                        rn = rnList.get(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                //display offline banner
                final String message = e.getClass().getSimpleName() + ": web service error";
                Log.d(TAG, message, e);
                RestError error = new RestError(e, message);
                // Only errors that RestError classes as offline post an OfflineEvent on RxBus;
                // every error returns null and leads to the placeholder.
                if (error.isOffline()) {
                    RxBus.send(new OfflineEvent(error));
                }
                return null;
            }
            return rn;
        }
    }
}
