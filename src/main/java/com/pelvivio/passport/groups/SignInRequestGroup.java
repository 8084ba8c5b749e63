/*
 * Signs in with email and password in two or three steps: an auth-code request, then a token
 * request with that code, and, for a UserListener caller, a user request with the new session.
 * Each constructor sets one listener kind and leaves the other null, which later decides which
 * branch runs and where errors go. cancel() reaches whichever step is current through the shared
 * request field.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.AuthCodeRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserPrimitiveRequest;
import com.pelvivio.passport.network.UserRequest;
import com.pelvivio.passport.network.parameters.AuthCodeParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.TokenParametersFactory;
import com.android.volley.Request;
import com.android.volley.VolleyError;

public class SignInRequestGroup extends PassportGroup {

	private static final String TAG = "SignInRequestGroup";
	private TokenRequest.TokenListener tokenListener;
	private UserRequest.UserListener userListener;
	/** The user request that follows the token for a UserListener caller; cancel() cancels it too. */
	private Request<?> userRequest;

	/**
	 * The remember flag is always sent as "true"; the auth-code result reaches the shared listener
	 * field below.
	 */
	public SignInRequestGroup(Context appContext, TokenRequest.TokenListener l, String email, String password) {
		super(appContext);
		tokenListener = l;
		userListener = null;
		PassportParameters parameters = AuthCodeParametersFactory.createACFactory()
				.setUsername(email)
				.setPassword(password)
				.setRemember("true")
				.build();

		request = new AuthCodeRequest(parameters, listener);
		ActivePassport.getQueue().add(request);
	}

	public SignInRequestGroup(Context appContext, UserRequest.UserListener l, String email, String password) {
		super(appContext);
		userListener = l;
		tokenListener = null;
		PassportParameters parameters = AuthCodeParametersFactory.createACFactory()
				.setUsername(email)
				.setPassword(password)
				.setRemember("true")
				.build();

		request = new AuthCodeRequest(parameters, listener);
		ActivePassport.getQueue().add(request);
	}

	/**
	 * Declared after the constructors but, like every field initializer, assigned before their
	 * bodies run, so the constructors never pass null.
	 */
	private AuthCodeRequest.AuthCodeListener listener = new AuthCodeRequest.AuthCodeListener() {
		@Override
		public void onSuccessResponse(final PassportSession session) {

			if (!canceled) {
				Log.d(TAG, "response = " + session);

				PassportParameters parameters = TokenParametersFactory.createTokenFactory()
						.setAuthCode(session.getAuthCode())
						.build();

				// The token request becomes the group's request, so cancel() stops its result
				// from reaching the listener and the user request from being sent.
				if (tokenListener != null) {
					request = new TokenRequest(session, parameters, tokenListener);
					ActivePassport.getQueue().add(request);
				} else if (userListener != null) {
					request = new TokenRequest(session, parameters, new TokenRequest.TokenListener() {

								@Override
								public void onSuccessResponse(PassportSession response) {
									// Without an app name the primitive user request is used;
									// otherwise the API version and app name go with the full user
									// request.
									if(ActivePassport.getAppName() == null){
										userRequest = ActivePassport.getQueue().add(
												new UserPrimitiveRequest(response, userListener)
										);
									}else{
										UserRequest.Params params = new UserRequest.Params();
										params.setApiVersion(ActivePassport.getApiVersion());
										params.setAppName(ActivePassport.getAppName());

										userRequest = ActivePassport.getQueue().add(
												new UserRequest(params, response, userListener)
										);

									}
								}

								@Override
								public void onErrorResponse(VolleyError error) {
									// A failed token step is reported as a failed user load, since
									// this caller has no token listener.
									userListener.onLoadUserFailed(error);
								}
							});
					ActivePassport.getQueue().add(request);
				}
			}

		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (!canceled) {
				if (tokenListener != null) {
					tokenListener.onErrorResponse(error);
				} else {
					// Each constructor sets the other listener to null, so this branch assumes the
					// UserListener constructor was used.
					userListener.onLoadUserFailed(error);
				}
			}
		}
	};

	@Override
	public void cancel() {
		// The base cancel only reaches the request field, which holds the auth-code or token
		// request, so the user request is cancelled separately.
		super.cancel();
		if (userRequest != null) {
			userRequest.cancel();
		}
	}

}
