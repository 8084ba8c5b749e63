package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Base for passport calls. They are always GET, parameters go in the query string, and redirects
 * are not followed.
 */
public abstract class PassportRequest<T> extends Request<T> {

	private static final String TAG = "PassportRequest";
	protected RequestListener listener;

	private PassportParameters paramaters;
	private String path;
	private static int count = 0;
	private int requestId;

	public static interface RequestListener extends Response.ErrorListener {

	}

	public PassportRequest(PassportParameters params, RequestListener requestListener, String path) {
		super(Method.GET, ActivePassport.getEnvironment().getUrl() + path + "?" + params.getUrl(), requestListener);
		Log.d(TAG, "URL = " + ActivePassport.getEnvironment().getUrl() + path);
		// Ids come from a static counter shared by all subclasses. They also serve as the Volley
		// tag, so a request can be cancelled by its id.
		requestId = count;
		count++;
		setTag(requestId);
		this.listener = requestListener;
		this.paramaters = params;
		this.path = path;
		setRetryPolicy(new DefaultRetryPolicy());
		// Redirects are not followed: PassportNetwork hands a "302 Moved Temporarily" to
		// parseNetworkResponse.
	}

	public int getRequestId() {
		return requestId;
	}

	public String getAction() {
		return path;
	}

	public RequestListener getListener() {
		return listener;
	}

	public PassportParameters getParamaters() {
		return paramaters;
	}

	/**
	 * Every Set-Cookie value of the response, joined with ";". A server may send each cookie in a
	 * header of its own, and the headers map keeps only one value per name. Null without any.
	 */
	protected static String getSetCookie(NetworkResponse response) {
		String cookie = null;
		for (Header header : response.allHeaders) {
			if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
				cookie = cookie == null ? header.getValue() : cookie + ";" + header.getValue();
			}
		}
		return cookie;
	}

}
