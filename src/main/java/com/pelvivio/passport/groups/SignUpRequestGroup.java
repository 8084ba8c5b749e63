/*
 * Creates an account and then logs in with the same credentials. A create-user request is followed
 * by an auth-code request and then a token request, whose result goes to the caller's
 * TokenListener. The email and password are kept in fields because the second step needs them
 * after the first one answers. Each step checks canceled before it acts on its result.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.AuthCodeRequest;
import com.pelvivio.passport.network.CreateUserRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.parameters.AuthCodeParametersFactory;
import com.pelvivio.passport.network.parameters.CreateUserParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.TokenParametersFactory;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.VolleyError;

public class SignUpRequestGroup extends PassportGroup {

	private static final String TAG = "SignUpRequestGroup";
	private TokenRequest.TokenListener tokenListener;
	private String email;
	private String password;

	public SignUpRequestGroup(Context appContext, TokenRequest.TokenListener l, String firstname,
                              String lastname, String email, String password, String dateofbirth) {
		super(appContext);
		tokenListener = l;
		this.email = email;
		this.password = password;

		PassportParameters parameters = CreateUserParametersFactory.createTokenFactory()
				.setFirstname(firstname)
				.setLastname(lastname)
				.setEmail(email)
				.setPassword(password)
				.setPasswordrepeat(password)
				.setDateOfBirth(dateofbirth)
				.build();

		request = new CreateUserRequest(parameters, createListener);
		ActivePassport.getQueue().add(request);
	}

	private CreateUserRequest.CreateUserListener createListener = new CreateUserRequest.CreateUserListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// The error is logged even when canceled; only forwarding it depends on the flag.
			Log.e(TAG, "VolleyError", error);
			if (!canceled) {
				tokenListener.onErrorResponse(error);
			}
		}

		@Override
		public void onSuccessResponse() {
			if (!canceled) {
				Log.d(TAG, "user create success! and start login automatically.");

				PassportParameters parameters = AuthCodeParametersFactory.createACFactory()
						.setUsername(email)
						.setPassword(password)
						.setRemember("true")
						.build();

				// This auth-code request is not stored in the request field, so cancel() does not
				// cancel it; only the canceled check in codeListener keeps its result from the
				// caller.
				ActivePassport.getQueue().add(
						new AuthCodeRequest(parameters, codeListener)
				);
			}
		}
	};

	private AuthCodeRequest.AuthCodeListener codeListener = new AuthCodeRequest.AuthCodeListener() {
		@Override
		public void onSuccessResponse(final PassportSession session) {
			if (!canceled) {
				Log.d(TAG, "response = " + session);

				PassportParameters parameters = TokenParametersFactory.createTokenFactory()
						.setAuthCode(session.getAuthCode())
						.build();

				// The token request becomes the group's request, so cancel() stops its result
				// from reaching tokenListener.
				request = new TokenRequest(session, parameters, tokenListener);
				ActivePassport.getQueue().add(request);

			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(TAG, "VolleyError", error);
			// Any auth-code failure after a successful sign-up reaches the caller as an
			// invalid-credential PassportError; the original error is only logged.
			PassportError err = new PassportError("Login", R.string.passport_error_invalid_credential);
			if (!canceled) {
				tokenListener.onErrorResponse(err);
			}
		}

	};

}
