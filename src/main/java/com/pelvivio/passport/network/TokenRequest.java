/*
 * Exchanges the parameters at the token path. On success it writes the reply into the
 * PassportSession given at construction and passes that same object to the TokenListener, so the
 * caller's session is changed in place, not copied.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequest extends PassportRequest<JSONObject> {

	private static final String TAG = "TokenRequest";
	/**
	 * Must be non-null by the time a success arrives, because deliverResponse calls setJsonData on
	 * it.
	 */
	private PassportSession session;

	public interface TokenListener extends RequestListener {
		public void onSuccessResponse(PassportSession session);
	}

	public TokenRequest(PassportSession s, PassportParameters params, TokenListener listener) {
		super(params, listener, "/oauth2/token");

		this.session = s;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> resp;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Log.d(TAG, "jsonString length = " + jsonString.length());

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
		Log.d(TAG, "token response = " + response.names());

		try {
			// Any top-level "error" key makes the whole reply an error, and the session is left
			// untouched.
			if (response.has("error")) {
				listener.onErrorResponse(new PassportError(response));
			} else {
				session.setJsonData(response);
				((TokenListener) listener).onSuccessResponse(session);
			}
		} catch (JSONException e) {
			listener.onErrorResponse(new ParseError(e));
		}
	}
}
