/*
 * Logs in with a Facebook token and turns the reply into a PassportSession for a
 * TokenRequest.TokenListener. parseNetworkResponse treats a body equal to the fixed success text
 * as success and copies every Set-Cookie piece into a flat JSONObject; any other body is parsed as
 * a JSON error and mapped to a PassportError. deliverResponse then adds expiry, login method and
 * the Facebook token to that object before building the session.
 */
package com.pelvivio.passport.network;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.pelvivio.passport.server.ServerResponseParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginRequest extends PassportRequest<JSONObject> {

	private static final String TAG = "FacebookLoginRequest";
	private static final String SUC_MESSAGE = "login successfully!";
	private String mFacebookToken = "";

	/**
	 * The token is not part of the request URL, which comes from params and the path alone; it is
	 * only read back in deliverResponse.
	 */
	public FacebookLoginRequest(PassportParameters params, String facebookToken, TokenRequest.TokenListener listener) {
		super(params, listener, "/api/fblogin");
		mFacebookToken = facebookToken;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Log.d(TAG, "facebook login response.headers = " + response.headers.keySet());
		Response<JSONObject> resp;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Map<String, String> map = new HashMap<String, String>();
			// Success needs an exact match of the whole decoded body, so any extra text, even a
			// trailing newline, falls through to JSON error parsing.
			if (SUC_MESSAGE.equals(jsonString)) {
				// Each "name=value" piece becomes a map entry, and a piece without a value maps to
				// "". For example, "A=1=; Path=/" gives "A" to "1=" and " Path" to "/": the value
				// runs to the end of the piece, and the name keeps its leading space.
				String[] sets = getSetCookie(response).split(";");
				for (String cookie : sets) {
					String[] temp = cookie.split("=", 2);
					if (temp.length >= 1){
						// A name containing the literal "Secure,, " has it removed, so " Secure,,
						// X" becomes " X". A later piece with the same name overwrites an earlier
						// one, so only the last " Path" value is kept.
						String key = temp[0].replace("Secure,, ", "");
						map.put(key, temp.length >= 2 ? temp[1] : "");
					}
				}
				resp = Response.success(new JSONObject(map), HttpHeaderParser.parseCacheHeaders(response));
			} else {
				// error
				ServerResponseParser srp = new ServerResponseParser(new JSONObject(jsonString));
				
				// Only this error code, compared without regard to case, gets its own message.
				// Every other code, including null, gets the service-unavailable message.
				if ("EMAIL_CANNOT_BE_EMPTY".equalsIgnoreCase(srp.getError())) {
					resp = Response.error(new PassportError("EMAIL_CANNOT_BE_EMPTY", R.string.passport_error_fb_email_cannot_empty));
				} else {
					resp = Response.error(new PassportError(srp.getError(), R.string.passport_service_unavailable));
				}
			}
		} catch (UnsupportedEncodingException e) {
			resp = Response.error(new ParseError(e));
		} catch (Exception je) {
			resp = Response.error(new ParseError(je));
		}
		return resp;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		Log.d(TAG, "token response = " + response.names());

		PassportSession ps = null;
		try {
			ServerResponseParser srp = new ServerResponseParser(response);
			String error = srp.getError();
			if (error != null) {
				// Throwing jumps to the PassportError catch below, so no session is built and
				// onSuccessResponse is skipped.
				throw new PassportError(error, R.string.passport_error_request_reject_by_service);
			}
			
			if (response.has("Expires")) {
				String activeExpires = convertExpiresToActive(response.getString("Expires"));
				// When the expiry cannot be converted, a date one month ahead is used instead, and
				// both expiry keys get that same value.
				if (TextUtils.isEmpty(activeExpires)) {
					activeExpires = defaultExpires();
				} 
				response.put("active_expired_datetime", activeExpires);
				response.put("AUTH_EXPIRE", activeExpires);
			}
			response.put("LOGIN_BY", PassportSession.LOGIN_BY_FACEBOOK);
			response.put("EXTERNAL_TOKEN", mFacebookToken);
			ps = new PassportSession(response);
		} catch (JSONException e) {
			listener.onErrorResponse(new ParseError(e));
			return;
		} catch (PassportError e) {
			listener.onErrorResponse(e);
			return;
		}
		((TokenRequest.TokenListener) listener).onSuccessResponse(ps);
	}

	/**
	 * Same conversion as the authorize request: US English parsing of the Expires text,
	 * reformatted with the session's format, or null on empty or unparsable input.
	 */
	private static String convertExpiresToActive(String activeExpiresString) {
		SimpleDateFormat tempSdf = new SimpleDateFormat("EEE, dd-MMM-yyyy hh:mm:ss Z", Locale.US);
		if (!TextUtils.isEmpty(activeExpiresString)) {
			try {
				Date expiresDate = tempSdf.parse(activeExpiresString);
				return PassportSession.ACTIVE_EXPIRES_SDF.format(expiresDate);
			} catch (ParseException e) {
				Log.w(TAG, "Expires format error", e);
			}

		}
		return null;
	}

	private static String defaultExpires() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add clamps the day when the next month is shorter, so the 31st becomes the last
		// day of the following month.
		calendar.add(Calendar.MONTH, 1);
		return PassportSession.ACTIVE_EXPIRES_SDF.format(calendar.getTime());
	}
}
