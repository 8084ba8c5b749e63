/*
 * Runs a Facebook login through the SDK's LoginButton and reports the outcome to the calling
 * activity. onCreate sets the read permissions and description text, then registers a listener
 * with a CallbackManager; onActivityResult must forward results to that manager or the listener
 * never fires. On success the listener starts a friend refresh and a device registration, puts the
 * access token in the result Intent under ACCESS_TOKEN and finishes with RESULT_OK. A cancel
 * finishes with RESULT_CANCELED, and an error just finishes.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.model.event.DeviceManager;
import com.pelvivio.endurance.spectatorapp.model.event.FriendManager;
import com.pelvivio.endurance.spectatorapp.utils.FaceBookHelper;
import com.pelvivio.endurance.spectatorapp.utils.LogSubscriber;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.lang.ref.WeakReference;

public class FacebookConnectionActivity extends BackActionBarActivity {

    private static final String TAG = FacebookConnectionActivity.class.getSimpleName();

    /**
     * Result extra key under which the login's AccessToken is returned; FriendFinderAddActivity
     * reads it from here.
     */
    public static String ACCESS_TOKEN = "access_token";
    public static final String FROM_MATCH_PARTICIPANTS="FromMatchParticipants";

    private CallbackManager mCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setColorTitle(R.string.facebook_connect_title);
        LoginButton loginButton = (LoginButton) this.findViewById(R.id.login_button);
        loginButton.setReadPermissions(FaceBookHelper.DEFAULT_FACEBOOK_PERMISSIONS);
        String name = getString(R.string.app_name);
        String descText = getString(R.string.facebook_connect_information, name);
        boolean isFromMatchParticipants=getIntent().getBooleanExtra(FROM_MATCH_PARTICIPANTS,false);
        if(isFromMatchParticipants){
            descText = getString(R.string.facebook_connect_information, name);
        }

        TextView textView = (TextView) findViewById(R.id.login_description);
        textView.setText(descText);

        mCallbackManager = CallbackManager.Factory.create();
        // The listener is a static class holding the activity weakly, so a late SDK callback does
        // not keep a finished activity reachable.
        loginButton.registerCallback(mCallbackManager, new FacebookConnectionListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            // Hands the login result to the SDK, which then calls FacebookConnectionListener.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_facebook_connection;
    }

    private static class FacebookConnectionListener implements FacebookCallback<LoginResult> {
        private WeakReference<FacebookConnectionActivity> mActivity;

        public FacebookConnectionListener(FacebookConnectionActivity activity) {
            mActivity = new WeakReference<FacebookConnectionActivity>(activity);
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // Each callback first checks that the activity still exists; if it has been collected,
            // the result is dropped.
            FacebookConnectionActivity activity = mActivity.get();
            if (activity != null) {
                // The application context goes to the background calls so they do not hold this
                // activity, which finishes right after.
                Context context = activity.getApplicationContext();
                refreshFriendList(context);
                registerDevice(context);

                Intent resultData = new Intent();
                resultData.putExtra(ACCESS_TOKEN, loginResult.getAccessToken());
                activity.setResult(Activity.RESULT_OK, resultData);
                activity.finish();
            }
        }

        @Override
        public void onCancel() {
            AppCompatActivity activity = mActivity.get();
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }

        @Override
        public void onError(FacebookException error) {
            AppCompatActivity activity = mActivity.get();
            // No result is set here, so the caller receives the default RESULT_CANCELED.
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private static void refreshFriendList(Context context) {
        // The refresh runs on its own; its outcome only reaches a LogSubscriber and nothing here
        // waits for it.
        FriendManager.refreshFriends(context).subscribe(new LogSubscriber("RefreshFriendList"));
    }

    private static void registerDevice(Context context) {
        DeviceManager.register(context).subscribe(new LogSubscriber("RegisterDevice"));
    }
}
