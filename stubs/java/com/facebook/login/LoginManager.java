// Stand-in for the Facebook Android SDK's LoginManager (com.facebook.login): a log-in signs in the stand-in
// Facebook user (system property facebook.stub.user, default "10001"; token "fbtoken-" + id) with the asked
// read permissions, and the result comes back, as from Facebook's login screen, through the host's
// onActivityResult to the CallbackManager it forwards to.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    private static final String TAG = "LoginManager";
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_ACCESS_TOKEN = "com.facebook.LoginFragment:AccessToken";
    private static final String USER_PROPERTY = "facebook.stub.user";
    private static final String DEFAULT_USER = "10001";
    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final Intent data = signIn(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
                }
            }
        });
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        final Intent data = signIn(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "could not deliver the login result", e);
                }
            }
        });
    }

    /**
     * Only the token is cleared here; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * The stand-in user grants every asked permission, on top of those it granted before.
     */
    private Intent signIn(Collection<String> permissions) {
        String userId = System.getProperty(USER_PROPERTY, DEFAULT_USER);
        Set<String> granted = new HashSet<>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && userId.equals(current.getUserId())) {
            granted.addAll(current.getPermissions());
        }
        AccessToken token = new AccessToken("fbtoken-" + userId, userId, granted,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        return new Intent().putExtra(EXTRA_ACCESS_TOKEN, token);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        AccessToken token = data != null ? (AccessToken) data.getParcelableExtra(EXTRA_ACCESS_TOKEN) : null;
        if (token == null) {
            callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
            return false;
        }
        AccessToken.setCurrentAccessToken(token);
        // The denied set is always empty, because signIn grants every asked permission; the SDK
        // reports the permissions the user refused on its login screen.
        callback.onSuccess(new LoginResult(token, new HashSet<String>()));
        return true;
    }
}
