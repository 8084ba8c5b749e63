/*
 * Requests a password reset. parseNetworkResponse decodes the body as JSON, and deliverResponse
 * reads it with ServerResponseParser, calling the ForgotPasswordListener on success or passing a
 * PassportError on failure.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.R;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponseParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordRequest extends PassportRequest<JSONObject> {

	private static final String TAG = "ForgotPasswordRequest";

	public interface ForgotPasswordListener extends RequestListener {
		public void onSuccessResponse();
	}

	public ForgotPasswordRequest(PassportParameters params, ForgotPasswordListener listener) {
		super(params, listener, "/api/forgotPassword");
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> resp;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// A body that is not JSON never reaches deliverResponse. Volley hands the ParseError
			// straight to the error listener.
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
		Log.d(TAG, "forget password request response = " + response);
		ServerResponseParser srp = null;
		try {
			srp = new ServerResponseParser(response);
		} catch (JSONException e) {
			listener.onErrorResponse(new ParseError(e));
			// Returning here keeps srp non-null for the checks below.
			return;
		}
		if (srp.isSuccess()) {
			((ForgotPasswordListener) listener).onSuccessResponse();
		} else {

			// Only the exact, case-sensitive code EMAIL_ADDRESS_NOT_FOUND gets a dedicated
			// message. Any other failure is wrapped from the parser as is.
			if ("EMAIL_ADDRESS_NOT_FOUND".equals(srp.getError())) {
				listener.onErrorResponse(new PassportError("EMAIL_ADDRESS_NOT_FOUND", R.string.passport_error_email_address_not_found));
			} else {
				listener.onErrorResponse(new PassportError(srp));
			}
		}
	}
}
