/*
 * Revokes a refresh token. The body is decoded as JSON, and deliverResponse sorts it by key: an
 * "info" field goes to onSuccessResponse, an "error" field becomes a VolleyError, and anything
 * else becomes an unexpected-error VolleyError.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.network.parameters.PassportParameters;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RevokeRefreshTokenRequest extends PassportRequest<JSONObject> {

	private static final String TAG = "RevokeRefreshTokenRequest";

	public interface RevokeTokenListener extends RequestListener {
		public void onSuccessResponse(String info);
	}

	public RevokeRefreshTokenRequest(PassportParameters params, RevokeTokenListener listener) {
		super(params, listener, "/oauth2/revoke");
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> resp;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			resp = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			resp = Response.error(new ParseError(e));
		} catch (JSONException je) {
			resp = Response.error(new ParseError(je));
		}
		return resp;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		Log.d(TAG, "revoke token response = " + response);

		try {
			// The info check comes first, so a body with both info and error counts as success.
			if (response.has("info")) {
				String info = response.getString("info");
				((RevokeTokenListener) listener).onSuccessResponse(info);
			} else if (response.has("error")) {
				String error = response.getString("error");
				// getString throws when error_description is missing, so such an error ends as a
				// ParseError instead. Error "invalid_token" with description "expired" gives
				// "invalid_token: expired".
				String errorDesc = response.getString("error_description");
				listener.onErrorResponse(new VolleyError(error + ": " + errorDesc));
			} else {
				listener.onErrorResponse(new VolleyError("Unexpected error"));
			}
		} catch (JSONException e) {
			listener.onErrorResponse(new ParseError(e));
		}
	}
}
