/*
 * Loads the logged-in user from the mobile API using the session's cookies. The constructor
 * captures the cookie string once and wraps the UserListener so that Volley errors reach
 * onLoadUserFailed. getHeaders adds that cookie to the base JSON header. Jackson maps the body
 * into MobileUserResults, and deliverResponse passes the mobile user and the same session to
 * onLoadUser, or a PassportError to onLoadUserFailed.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.results.MobileUserResults;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class UserPrimitiveRequest extends AbsMobleRequest<MobileUserResults> {

	private static final String	LOGTAG						= UserPrimitiveRequest.class.getSimpleName();
	/**
	 * The base constructor appends this to the mobile base URL, so the action travels as a query
	 * parameter of a GET.
	 */
	private static final String	API_PATH					= "/api?action=getLoggedInUser";
	private String cookie;

	private UserRequest.UserListener	userListener;
	private PassportSession session;

	public UserPrimitiveRequest(PassportSession session, final UserRequest.UserListener listener) {
		super(Method.GET, API_PATH, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				listener.onLoadUserFailed(volleyError);
			}
		});
		// Read once here, so cookies the session gains after construction are not sent by this
		// request.
		cookie = session.getCookies();
		this.session = session;
		userListener = listener;
	}

	@Override
	protected Response<MobileUserResults> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Log.d(LOGTAG, LOGTAG + " " + jsonString);
			ObjectMapper mapper = new ObjectMapper();
			MobileUserResults resutls = mapper.readValue(jsonString, MobileUserResults.class);
			return Response.success(resutls, HttpHeaderParser.parseCacheHeaders(response));
		} catch (JsonParseException e) {
			// The two Jackson exceptions are subclasses of IOException, so they must be caught
			// before it. Every failure is only logged and then becomes a ParseError built from the
			// raw response.
			Log.e(LOGTAG, "JsonParseException", e);
		} catch (JsonMappingException e) {
			Log.e(LOGTAG, "JsonMappingException", e);
		} catch (IOException e) {
			Log.e(LOGTAG, "IOException", e);
		}

		return Response.error(new ParseError(response));
	}

	@Override
	protected void deliverResponse(MobileUserResults response) {
		// The checks run left to right, so getResults() is called only on a non-null, successful
		// response. A missing mobile user also counts as a failure.
		if (null == response || !response.isSuccess() || (response.getResults().getMobileUser() == null)) {
			// The code is always "-1". The message is the server's error string, or null when
			// there is no response object.
			userListener.onLoadUserFailed(new PassportError("-1", response == null ? null : response.getErrorString()));
		} else {
			userListener.onLoadUser(response.getResults().getMobileUser(), session);
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// Sends the cookie captured at construction; if that was null, the header value is null
		// too.
		headers.put(HEADER_COOKIE, cookie);
		Log.d(LOGTAG, LOGTAG + " getHeaders " + headers.keySet());
		return headers;
	}
}
