/*
 * Calls the logout path and hands the caller the Location header of the reply, not its body.
 */
package com.pelvivio.passport.network;

import com.pelvivio.passport.network.parameters.PassportParameters;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class LogoutRequest extends PassportRequest<String> {
	public interface LogoutListener extends RequestListener {
		public void onSuccessResponse(String info);
	}
	
	public LogoutRequest(PassportParameters params, LogoutListener listener) {
		super(params, listener, "/logout");
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> resp;
		try {
			// Map.get returns null for a missing header without throwing, so onSuccessResponse
			// then receives null rather than an error.
			String location = response.headers.get("Location");
			resp = Response.success(location, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			resp = Response.error(new ParseError(e));
		}
		return resp;
	}

	@Override
	protected void deliverResponse(String response) {
		((LogoutListener) listener).onSuccessResponse(response);

	}
}
