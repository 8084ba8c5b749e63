/*
 * Sends a request that revokes the given refresh token. A null or empty token is reported to the
 * listener inside the constructor, before the caller holds the group, and nothing is queued.
 * Otherwise the result goes straight from the request to the listener, so cancel() depends on
 * cancelling the request itself.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.network.RevokeRefreshTokenRequest;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.RevokeRefreshTokenParametersFactory;
import com.android.volley.VolleyError;

public class RevokeRefreshTokenGroup extends PassportGroup {

	private static final String TAG = "RefreshTokenGroup";
	private RevokeRefreshTokenRequest.RevokeTokenListener tokenListener;

	public RevokeRefreshTokenGroup(Context appContext, RevokeRefreshTokenRequest.RevokeTokenListener l, String refreshToken) {
		super(appContext);
		tokenListener = l;
		if (TextUtils.isEmpty(refreshToken)) {
			tokenListener.onErrorResponse(new VolleyError("Refresh token can not be empty!"));
		} else {
			PassportParameters parameters = RevokeRefreshTokenParametersFactory.createTokenFactory()
					.setRefreshToken(refreshToken)
					.build();

			request = new RevokeRefreshTokenRequest(parameters, tokenListener);
			ActivePassport.getQueue().add(request);
		}
	}

}
