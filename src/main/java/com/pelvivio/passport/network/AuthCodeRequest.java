/*
 * Turns the authorize endpoint's redirect into session data. parseNetworkResponse checks the
 * Location header for an error marker or a code query parameter, then copies two cookie values and
 * an optional expiry from the Set-Cookie headers into a JSONObject. deliverResponse builds a
 * PassportSession from that object for the AuthCodeListener, or reports a PassportError when the
 * object has an "error" key. Any exception while parsing becomes a ParseError.
 */
package com.pelvivio.passport.network;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthCodeRequest extends PassportRequest<JSONObject> {

	private static final String TAG = "AuthCodeRequest";
	public static final String ACTIVE_PASSPORT_ID_NAME = "ACTIVEPASSPORTID";
	public static final String ACTIVE_WORKS_COOKIE_NAME = "ACTIVEWORKSCOOKIE";

	public interface AuthCodeListener extends RequestListener {
		public void onSuccessResponse(PassportSession session);
	}

	public AuthCodeRequest(PassportParameters params, AuthCodeListener listener) {
		super(params, listener, "/oauth2/authorize");
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

		Map<String, String> map = new HashMap<>();
		try {
			// Without a Location header this is null, and the contains call below throws; the
			// catch turns that into a ParseError.
			String locationInfo = response.headers.get("Location");

			Log.d(TAG, "Got redirect info : " + locationInfo);

			// Any Location that contains "errorcode" anywhere is treated as rejected credentials,
			// before its query is parsed.
			if (locationInfo.contains("errorcode")) {
				return Response.error(new PassportError(locationInfo, R.string.passport_error_invalid_credential));
			}

			List<NameValuePair> params = URLEncodedUtils.parse(new URI(
					locationInfo), "UTF-8");
			String authCode = null;
			// Only the first "code" parameter counts; a later duplicate is ignored.
			for (NameValuePair p : params) {
				if (p.getName().equals("code")) {
					authCode = p.getValue();
					break;
				}
			}

			if (authCode == null || authCode.length() <= 0) {
				return Response.error(new PassportError("ERROR_AUTHCODE_NOT_FOUND", R.string.passport_error_missing_auth_code));
			}

			map.put("authCode", authCode);
			
			String cookie = getSetCookie(response);
			Log.d(TAG, "cookie received");
			// Takes the text after the first ACTIVEPASSPORTID= up to the next ";", so
			// "ACTIVEPASSPORTID=abc; Path=/" gives "abc". If that cookie is missing, split returns
			// one element and [1] throws. A null cookie string also throws. Both cases end in a
			// ParseError.
			String activePassportId = cookie.split(ACTIVE_PASSPORT_ID_NAME + "=")[1].split(";")[0];

			// Attributes are picked by position: sets[0] is the value and sets[3] is taken as the
			// expiry. In "ACTIVEWORKSCOOKIE=v; Path=/; Domain=d; Expires=e", sets[3] is "
			// Expires=e".
			String sets[] = cookie.split(ACTIVE_WORKS_COOKIE_NAME + "=")[1]
					.split(";");
			String activeWorksCookie = sets[0];

			if (sets.length > 3) {
				// cookie expiry is converted to the server's datetime format
				String expiredDateTimeStr = sets[3].split("=")[1];

				map.put("AUTH_EXPIRE", convertExpiresToActive(expiredDateTimeStr));
			}

			Log.d(TAG, "got " + ACTIVE_PASSPORT_ID_NAME + ", " + ACTIVE_WORKS_COOKIE_NAME
					+ " and authCode");

			map.put(ACTIVE_PASSPORT_ID_NAME, activePassportId);
			map.put(ACTIVE_WORKS_COOKIE_NAME, activeWorksCookie);

		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}

		return Response.success(new JSONObject(map),
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(JSONObject response) {

		try {
			if (response.has("error")) {
				listener.onErrorResponse(new PassportError(response));
			} else {
				((AuthCodeListener) listener).onSuccessResponse(new PassportSession(response));
			}
		} catch (JSONException e) {
			listener.onErrorResponse(new ParseError(e));
		}
	}
	
	/**
	 * Parses an Expires string in US English, so day and month names match whatever the device
	 * locale is, and rewrites it in the session's format. Empty input or a parse failure gives
	 * null, so AUTH_EXPIRE can hold null.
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
}
