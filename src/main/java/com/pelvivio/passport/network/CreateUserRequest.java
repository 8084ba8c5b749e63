/*
 * Sends an account creation request and decodes the reply body as JSON. deliverResponse reads it
 * with ServerResponseParser and tells the CreateUserListener of success. It passes a PassportError
 * instead when the server reports a failure or a pending account.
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

public class CreateUserRequest extends PassportRequest<JSONObject> {

	private static final String TAG = "CreateUserRequest";

	public interface CreateUserListener extends RequestListener {
		public void onSuccessResponse();
	}

	public CreateUserRequest(PassportParameters params, CreateUserListener listener) {
		super(params, listener, "/api/createAccount");
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> resp;
		try {
			// The charset comes from the Content-Type header; Volley's parseCharset uses
			// ISO-8859-1 when the header names none.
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
		Log.d(TAG, "Create User response = " + response);
		ServerResponseParser srp = null;
		try {
			srp = new ServerResponseParser(response);
		} catch (JSONException e) {
			listener.onErrorResponse(new ParseError(e));
			// Returning here keeps srp non-null for the checks below.
			return;
		}
		if (srp.isSuccess()) {
			// A successful reply whose account is pending still goes to onErrorResponse, with code
			// DATE_IS_INVALID and the too-young message. onSuccessResponse is reached only for a
			// success that is not pending.
			if(srp.isAccontPending()) {
				listener.onErrorResponse(new PassportError("DATE_IS_INVALID", R.string.passport_error_too_young));
			} else {
				((CreateUserListener) listener).onSuccessResponse();
			}
		}
		else {
			listener.onErrorResponse(new PassportError(srp));
		}
	}
}
