package com.pelvivio.passport;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.env.Environment;
import com.pelvivio.passport.env.Environments;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.event.PassportLifecycleEvent;
import com.pelvivio.passport.fragments.AbsForgotPwdFragment;
import com.pelvivio.passport.fragments.AbsJoinFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.fragments.ForgotPasswordFragment;
import com.pelvivio.passport.fragments.SignInFragment;
import com.pelvivio.passport.fragments.SignUpFragment;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.groups.LogoutGroup;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.RequestQueue;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.util.List;

/**
 * This class is access ability point for Passport.
 *
 */
public class ActivePassport {

    public static final String INT_ENVIRONMENT = "https://passport-int.example";
    public static final String REG_ENVIRONMENT = "https://passport-reg.example";
    public static final String PINT_ENVIRONMENT = "https://passport-pint.example";
    public static final String STAGE_ENVIRONMENT = "https://passport-stage.example";
    public static final String QA_ENVIRONMENT = "https://passport-qa.example";
    public static final String PRODUCTION_ENVIRONMENT = "https://passport.example";

    public static boolean DEBUG = false;

    /**
     * Null unless the constructor taking an app name ran last. ActivePassportApi uses this value
     * to choose which user info request follows a Facebook login.
     */
    public static String getAppName() {
        return mAppName;
    }

    /**
     * Stays 3 unless changed here. It is sent with the user info request only when an app name is
     * set.
     */
    public static Integer getApiVersion() {
        return mApiVersion;
    }

    private static String mAppName;
    private static Integer mApiVersion = 3;

    /**
     * Passport environments.
     */
    public enum ENV  {PINT, INT, QA, REG, STAGE, PROD }

    /**
     * Receives passport events.
     */
    public interface PassportEventListener {
        void onPassportEvent(PassportEvent event);
    }

    /**
     * Pushes passport fragments into a container.
     */
    public interface PassportUiTransitionListener {
        void pushFragment(int containerId, Fragment fragment,String tag);
    }

    /**
     * Shows and hides loading and error UI.
     */
    public interface PassportUiListener {
        void showLoading(String message);
        void hideLoading();
        void showErrorDialog(Context context, String message);
    }

    /**
     * Receives passport lifecycle changes.
     */
    public interface PassportLifecycleListener {
        void onPassportLifecycle(PassportLifecycleEvent onPassportLifecycleEvent);
    }

    @Deprecated
    public interface PassportListener {
        void onFinishedLogout();
        void onFinishRevokeRefreshToken();

        boolean onVerifyEmail(String email);
        String getEmail();

        void onGotSession(PassportSession session);
        void onForgotPasswordCompleted();
        void onErrorResponse(Exception error);

        PassportError consumePassportError();
        void reportError(PassportError error, String callName);

        void onFragmentChanged(Fragment fragment);
    }

    /**
     * Links the three fragment argument sets so each screen can reach the other two. The set
     * returned by a bind call points at its siblings, and the siblings' back links are cleared
     * first so the links form no cycle. If any of the three is null, both bind methods return
     * null.
     */
    public static class UiBinding {
        private AbsSignInFragment.Arguments signInArgs;
        private AbsJoinFragment.Arguments joinArgs;
        private AbsForgotPwdFragment.Arguments forgotPwdArgs;

        public UiBinding(AbsSignInFragment.Arguments signInArgs, AbsJoinFragment.Arguments joinArgs, AbsForgotPwdFragment.Arguments forgotPwdArgs) {
            this.signInArgs = signInArgs;
            this.joinArgs = joinArgs;
            this.forgotPwdArgs = forgotPwdArgs;
        }

        /**
         * Makes sign in the root. This mutates joinArgs, and a later bindWithJoin clears the links
         * set on signInArgs here, so the last bind call wins.
         */
        public AbsSignInFragment.Arguments bindWithSignIn() {
            if (checkValidation()) {
                // clean loops
                joinArgs.addForgotPwdArguments(null).addSignInArguments(null);

                return signInArgs.addJoinArguments(joinArgs).addForgotPwdArguments(forgotPwdArgs).addSelf(signInArgs);
            }

            return null;
        }

        public AbsJoinFragment.Arguments bindWithJoin() {
            if (checkValidation()) {
                // clean loops
                signInArgs.addJoinArguments(null).addForgotPwdArguments(null);

                return joinArgs.addSignInArguments(signInArgs).addForgotPwdArguments(forgotPwdArgs).addSelf(joinArgs);
            }

            return null;
        }

        private boolean checkValidation() {
            return signInArgs != null && joinArgs != null && forgotPwdArgs != null;
        }
    }

    /**
     * All state here is static. Each constructor overwrites the queue, environment, user info flag
     * and app name for the whole process, so the most recently constructed instance decides them.
     */
    private static Environment mEnvironment;

    /**
     * Takes the environment as a string and turns off user info loading. The app name keeps
     * whatever value it already had.
     */
    @Deprecated
    public ActivePassport(RequestQueue queue, String environment, String clientId,
                          String clientSecret, String redirectUrl){
        ActivePassport.queue = queue;
        mEnvironment = Environments.build(environment);
        mEnvironment.setAppId(clientId);
        mEnvironment.setAppSecret(clientSecret);
        mEnvironment.setRedirectUrl(redirectUrl);

        Log.d("PassportRequest", "mEnvironment appId=" + mEnvironment.getAppId());

        mNeedsUserInfo = false;
    }


    private static boolean mNeedsUserInfo;

    /**
     * Initialize passport with estimated environment.
     *
     * @param queue request queue for passports requests
     *
     * @param environment should be ENV.PROD for production,
     *
     * @param clientId application id issued by Passport
     * @param clientSecret application secret issued by Passport
     * @param redirectUrl redirect url registered at Passport
     * @param needsUserInfo flag to load user info after sign in
     *
     */
    public ActivePassport(RequestQueue queue, ENV environment , String clientId,
            String clientSecret, String redirectUrl, boolean needsUserInfo) {
        ActivePassport.queue = queue;
        mEnvironment = Environments.build(environment);
        mEnvironment.setAppId(clientId);
        mEnvironment.setAppSecret(clientSecret);
        mEnvironment.setRedirectUrl(redirectUrl);

        mNeedsUserInfo = needsUserInfo;
        // With no app name, the Facebook flow loads user info with the primitive request when
        // needsUserInfo is true.
        mAppName = null;
    }

    /**
     * Initialize passport with estimated environment.
     *
     * @param queue request queue for passports requests
     *
     * @param environment should be ENV.PROD for production,
     *
     * @param clientId application id issued by Passport
     * @param clientSecret application secret issued by Passport
     * @param redirectUrl redirect url registered at Passport
     *
     */
    public ActivePassport(RequestQueue queue, ENV environment , String clientId,
                          String clientSecret, String redirectUrl, String appName) {
        ActivePassport.queue = queue;
        mEnvironment = Environments.build(environment);
        mEnvironment.setAppId(clientId);
        mEnvironment.setAppSecret(clientSecret);
        mEnvironment.setRedirectUrl(redirectUrl);

        mAppName = appName;
        // Passing an app name always turns on user info loading.
        mNeedsUserInfo = true;
    }

    /**
     * Initialize passport with estimated environment.
     *
     * @param queue request queue for passports requests
     *
     * @param environment should be ENV.PROD for production,
     *
     * @param clientId application id issued by Passport
     * @param clientSecret application secret issued by Passport
     * @param redirectUrl redirect url registered at Passport
     *
     */
    public ActivePassport(RequestQueue queue, ENV environment , String clientId,
                          String clientSecret, String redirectUrl) {
        // Same as passing needsUserInfo false, so no user info is loaded and the app name is
        // cleared.
        this(queue, environment, clientId, clientSecret, redirectUrl, false);
    }

    // Volley queue
    private static RequestQueue queue;

    public static boolean isNeedsUserInfo() {
        return mNeedsUserInfo;
    }

    public Fragment getSignInFragment() {
        return SignInFragment.newInstance(true);
    }

    public Fragment getSignUpFragment() {
        return SignUpFragment.newInstance(true);
    }

    public Fragment getForgotPasswordFragment() {
        return ForgotPasswordFragment.newInstance(true);
    }

    /**
     * Retrieve session from cache. An expired session is not returned.
     * @param context context
     * @return passport's session or null.
     */
    public PassportSession getPassportSessionFromCache(Context context) {
        // Null when nothing is cached. An expired token also yields null, so callers only get a
        // session whose token has not expired.
        PassportSession passportSession = PassportSession.getSessionFromCache(context);
        if (passportSession != null && passportSession.isTokenExpired())
            passportSession = null;
        return passportSession;
    }

    /**
     * Simply log out users from Passport.
     *
     * @param activity the activity for the clearing of caches.
     */
    public void logoutFromPassport(Activity activity) {
        // The group is not kept, so this call gives no handle to cancel or wait for the logout.
        new LogoutGroup(activity);
    }

    public void logoutFromPassport(Context context, PassportEventListener passportEventListener) {
         new LogoutGroup(context, passportEventListener);
    }

    @Deprecated
    public void logoutFromPassport(Context context, PassportListener ppListener) {
         new LogoutGroup(context, ppListener);
    }

    /**
     * Simply log out users from Facebook.
     *
     * @param context the context for the clearing of caches.
     */
    public void logoutFromFacebook(Context context) {
        // LoginManager requires an initialized SDK, so it is initialized here first if needed,
        // with the application context.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        LoginManager.getInstance().logOut();
    }

    /**
     * Null until an ActivePassport has been constructed. ActivePassportApi adds requests to it
     * without checking.
     */
    public static RequestQueue getQueue() {
        return queue;
    }

    public void setOptionalFacebookPermissions(List<String> permissions) {
        FacebookLoginGroup.setOptionalPermissions(permissions);
    }

    /**
     * Null until an ActivePassport has been constructed.
     */
    public static Environment getEnvironment() {
        return mEnvironment;
    }
}
