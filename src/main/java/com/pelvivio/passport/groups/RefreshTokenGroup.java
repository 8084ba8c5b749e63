/*
 * Asks the server for a new token using the session's refresh token. A null session or an empty
 * refresh token is reported to the listener at once, inside the constructor, before the caller
 * holds the group, and nothing is sent. Otherwise a TokenRequest built from the session goes on
 * the shared queue.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.RefreshTokenParametersFactory;
import com.android.volley.VolleyError;

public class RefreshTokenGroup extends PassportGroup {

	private static final String TAG = "RefreshTokenGroup";

	private TokenRequest.TokenListener tokenListener;

	public RefreshTokenGroup(Context appContext, TokenRequest.TokenListener l, PassportSession session) {
		super(appContext);
		tokenListener = l;
		if (session == null) {
			tokenListener.onErrorResponse(
					new VolleyError("Passport session can not be null!", new NullPointerException("Passport session is empty!")));
		} else if (TextUtils.isEmpty(session.getRefreshToken())) {
			tokenListener.onErrorResponse(new VolleyError("Refresh token can not be empty!"));
		} else {
			PassportParameters parameters = RefreshTokenParametersFactory.createTokenFactory()
					.setRefreshToken(session.getRefreshToken())
					.build();

			request = new TokenRequest(session, parameters, tokenListener);
			ActivePassport.getQueue().add(request);
		}
	}

}
