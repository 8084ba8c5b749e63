/*
 * Wraps Passport sign-in, sign-in with user info, password reset, sign-up and Facebook login as
 * callback-style calls that report back through a caller-supplied Handler. Each operation builds a
 * request or request group and keeps it in a field so cancelAllRequests can cancel it. On success
 * or failure, the listener call is posted to the handler. The sign-in, sign-up, reset and Facebook
 * login callbacks then clear their field. Requests go through the static queue and settings in
 * ActivePassport, so an ActivePassport must be constructed first. Facebook login also needs the
 * host to forward onActivityResult to facebookActivityResult.
 */
package com.pelvivio.passport;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.pelvivio.passport.data.MobileUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.groups.SignInRequestGroup;
import com.pelvivio.passport.groups.SignUpRequestGroup;
import com.pelvivio.passport.network.ForgotPasswordRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserPrimitiveRequest;
import com.pelvivio.passport.network.UserRequest;
import com.pelvivio.passport.network.parameters.ForgotPasswordParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * This class is a part of Core.
 */
public class ActivePassportApi {
    /**
     * Tag for the Facebook success and error log lines.
     */
    private static final String LOGTAG = ActivePassportApi.class.getSimpleName();

    /**
     * Work in flight, one field per operation. Each is set when its operation starts and nulled
     * when its callback fires or cancelAllRequests runs. Starting the same operation again
     * overwrites the field, so only the latest one can be cancelled.
     */
    private SignInRequestGroup signInRequestGroup;
    private ForgotPasswordRequest forgotPasswordRequest;
    private SignUpRequestGroup signUpRequestGroup;
    private FacebookLoginGroup facebookLoginGroup;
    /** The user info request that follows a Facebook login's token. */
    private Request<?> facebookUserRequest;

    /**
     * Target for every listener callback. It is set only by the constructor; when it is null, each
     * public operation throws before building any request.
     */
    private Handler handler;

    /**
     * Shared by signIn, signInWithinUserInfo and facebookLogin. Success delivers the
     * PassportSession and failure delivers the VolleyError.
     */
    public interface SignInListener {
        void onSignedIn(PassportSession session);
        void onSignInFailed(VolleyError error);
    }

    public interface SignUpListener {
        void onSignedUp(PassportSession session);
        void onSignUpFailed(VolleyError error);
    }

    public interface ForgotPasswordListener {
        void onPasswordForgotten();
        void onForgotPasswordFailed(VolleyError error);
    }

    /**
     * Listener callbacks are posted to the given {@link Handler}.
     */
    public ActivePassportApi(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sign in into Passport with provided credentials. passport service result listener will be
     * notified with response.
     *
     * @param context for work with SharedPreferences (PassportSession holds there) + cancelling task
     * @param username user name used for authorization
     * @param password password associated with user name
     */
    public void signIn(Context context, String username, String password, final SignInListener signInListener) {
        // The guard runs before any request is built, so a missing handler never leaves a
        // half-started request in a field.
        if (handler == null) {
            throw(new RuntimeException("Handler of ActivePassportApi NullPointException."));
        }

        // Unlike resetPassword, nothing is added to the queue here. The credentials and the token
        // listener are handed to SignInRequestGroup, and completion arrives as a token-only
        // session.
        signInRequestGroup = new SignInRequestGroup(context, new TokenRequest.TokenListener() {
            @Override
            public void onSuccessResponse(final PassportSession response) {
                // The listener runs on the handler's thread, not the thread delivering the network
                // response.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signInListener.onSignedIn(response);
                    }
                });
                // The field is cleared right after posting, possibly before the listener runs. A
                // later cancelAllRequests therefore skips this finished group.
                signInRequestGroup = null;
            }

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signInListener.onSignInFailed(volleyError);
                    }
                });
                signInRequestGroup = null;
            }
        }, username, password);
    }

    /**
     * Sign in into Passport with provided credentials. passport service result listener will be
     * notified with response.
     *
     * @param context for work with SharedPreferences (PassportSession holds there) + cancelling task
     * @param username user name used for authorization
     * @param password password associated with user name
     */
    public void signInWithinUserInfo(final Context context, final String username, final String password, final SignInListener signInListener) {
        if (handler == null) {
            throw(new RuntimeException("Handler of ActivePassportApi NullPointException."));
        }

        // Uses a UserListener instead of a TokenListener, so completion is reported only after
        // user info has loaded for the new session. The context is final because the callback uses
        // it to store the session.
        signInRequestGroup = new SignInRequestGroup(context, new UserRequest.UserListener() {
            @Override
            public void onLoadUser(MobileUser user, final PassportSession session) {
                // The user is attached and the session stored before onSignedIn is posted. By the
                // time the listener runs, the stored session already holds the user.
                session.setMobileUser(user);
                session.storeSession(context);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signInListener.onSignedIn(session);
                    }
                });

                signInRequestGroup = null;
            }

            @Override
            public void onLoadUserFailed(final VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signInListener.onSignInFailed(error);
                    }
                });
                signInRequestGroup = null;
            }
        }, username, password);
    }

    /**
     * Requests a password reset email for the given address.
     */
    public void resetPassword(String username, final ForgotPasswordListener forgotPasswordListener) {
        if (handler == null) {
            throw(new RuntimeException("Handler of ActivePassportApi NullPointException."));
        }

        // The username is sent as the email field of the forgot-password parameters.
        PassportParameters parameters = ForgotPasswordParametersFactory.createForgotPasswordFactory()
                .setEmail(username)
                .build();

        // Assigning the field before the request is queued means cancelAllRequests can reach it
        // from the moment it is sent.
        forgotPasswordRequest = new ForgotPasswordRequest(parameters, new ForgotPasswordRequest.ForgotPasswordListener() {
            @Override
            public void onSuccessResponse() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        forgotPasswordListener.onPasswordForgotten();
                    }
                });
                forgotPasswordRequest = null;
            }

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        forgotPasswordListener.onForgotPasswordFailed(volleyError);
                    }
                });
                forgotPasswordRequest = null;
            }
        });

        // Queued directly on ActivePassport's static queue, which is null until an ActivePassport
        // constructor has run.
        ActivePassport.getQueue().add(forgotPasswordRequest);
    }

    /**
     * Create account in the Passport.
     *
     */
    public void join(String firstName, String lastName, String email, String password,
                     String birthday, final SignUpListener signUpListener) {
        if (handler == null) {
            throw(new RuntimeException("Handler of ActivePassportApi NullPointException."));
        }

        // The sign-up group receives null where the sign-in groups receive a context.
        signUpRequestGroup = new SignUpRequestGroup(null, new TokenRequest.TokenListener() {
            @Override
            public void onSuccessResponse(final PassportSession response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signUpListener.onSignedUp(response);
                    }
                });
                signUpRequestGroup = null;
            }

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signUpListener.onSignUpFailed(volleyError);
                    }
                });
                signUpRequestGroup = null;
            }
        }, firstName, lastName, email, password, birthday);
    }

    /**
     * Performs logIn request to Passport with Facebook SDK.
     *
     * @param fragment fragment, which contains this method.
     */
    public void facebookLogin(final Fragment fragment, final SignInListener signInListener) {
        if (handler == null) {
            throw(new RuntimeException("Handler of ActivePassportApi NullPointException."));
        }

        // The login group must be stored before login() runs, because facebookActivityResult
        // routes Facebook's result through this field.
        this.facebookLoginGroup = new FacebookLoginGroup(fragment, new TokenRequest.TokenListener() {
            @Override
            public void onSuccessResponse(final PassportSession session) {
                Log.d(LOGTAG, LOGTAG + " facebookLogin success");

                // The ActivePassport constructor picks the branch. The appName constructor sets
                // needsUserInfo true and appName non-null, giving the UserRequest path. The
                // boolean constructor with true sets appName null, giving UserPrimitiveRequest.
                // The five-argument ENV constructor passes false, so the token session is posted
                // at once.
                if (ActivePassport.isNeedsUserInfo()) {

                    if (ActivePassport.getAppName() == null) {

                        // Kept in a field, so cancelAllRequests cancels it as well.
                        facebookUserRequest = ActivePassport.getQueue().add(new UserPrimitiveRequest(session, new UserRequest.UserListener() {
                            @Override
                            public void onLoadUser(MobileUser user, final PassportSession session) {
                                // Unlike the other listeners here, the outer session parameter is
                                // shadowed by the session passed back with the user.
                                session.setMobileUser(user);
                                // The fragment's context is read only now; the passport screens
                                // cancel this request (cancelAllRequests) in onDestroy.
                                session.storeSession(fragment.getContext());

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        signInListener.onSignedIn(session);
                                    }
                                });
                            }

                            @Override
                            public void onLoadUserFailed(final VolleyError error) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        signInListener.onSignInFailed(error);
                                    }
                                });
                            }
                        }));
                    } else {
                        // The versioned user request carries ActivePassport's API version (3
                        // unless changed) and the configured app name.
                        UserRequest.Params params = new UserRequest.Params();
                        params.setApiVersion(ActivePassport.getApiVersion());
                        params.setAppName(ActivePassport.getAppName());
                        facebookUserRequest = ActivePassport.getQueue().add(new UserRequest(params, session, new UserRequest.UserListener() {
                            @Override
                            public void onLoadUser(MobileUser user, final PassportSession session) {
                                session.setMobileUser(user);
                                session.storeSession(fragment.getContext());

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        signInListener.onSignedIn(session);
                                    }
                                });
                            }

                            @Override
                            public void onLoadUserFailed(final VolleyError error) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        signInListener.onSignInFailed(error);
                                    }
                                });
                            }
                        }));
                    }

                } else {
                    // Without user info, this path stores nothing itself; the token session goes
                    // straight to the listener.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            signInListener.onSignedIn(session);
                        }
                    });
                }
                // Cleared as soon as the token arrives, even while the user info request is still
                // running (facebookUserRequest). Later activity results are then ignored.
                facebookLoginGroup = null;
            }

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // Failures are logged before being posted, so they show up in the log even if the
                // listener ignores them.
                Log.e(LOGTAG, "SignInByFacebookError", volleyError);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        signInListener.onSignInFailed(volleyError);
                    }
                });
                // Cleared on failure too, so any activity result that arrives afterwards is
                // dropped.
                facebookLoginGroup = null;
            }
        });
        // Starts the Facebook flow. The token listener above fires only after
        // facebookActivityResult has passed the result on.
        this.facebookLoginGroup.login();
    }

    /**
     * Must be called from Activity onActivityResult to submit callback to Facebook callbackManager.
     *
     * @param requestCode passed from Activity onActivityResult
     * @param resultCode passed from Activity onActivityResult
     * @param data passed from Activity onActivityResult
     */
    public void facebookActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving with no pending login are dropped. This covers results after the token
        // has arrived, after an error, or after cancelAllRequests.
        if (facebookLoginGroup != null) {
            facebookLoginGroup.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancel loading request provided by this class.
     */
    public void cancelAllRequests() {
        // Each stored item is cancelled and then nulled. A second call finds every field null and
        // does nothing.
        if (signInRequestGroup != null) {
            signInRequestGroup.cancel();
            signInRequestGroup = null;
        }
        if (forgotPasswordRequest != null) {
            forgotPasswordRequest.cancel();
            forgotPasswordRequest = null;
        }
        if (signUpRequestGroup != null) {
            signUpRequestGroup.cancel();
            signUpRequestGroup = null;
        }
        if (facebookLoginGroup != null) {
            facebookLoginGroup.cancel();
            facebookLoginGroup = null;
        }
        // facebookUserRequest is set only in the Facebook user-info branches and its listeners
        // never null it. It stays set until this method runs, even after the request has finished.
        if (facebookUserRequest != null) {
            facebookUserRequest.cancel();
            facebookUserRequest = null;
        }
    }
}
