/*
 * Base for Volley requests to the mobile endpoint. The constructor puts the environment's mobile
 * URL in front of each relative path and sets a default retry policy. getHeaders supplies a JSON
 * content type that subclasses add to.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsMobleRequest<T> extends Request<T> {
	
	private static final String LOGTAG = AbsMobleRequest.class.getSimpleName();
	protected static final String HEADER_CONTENT_TYPE = "Content-Type";
	protected static final String HEADER_CONTENT_TYPE_VALUE = "application/json; charset=UTF-8";
	protected static final String HEADER_COOKIE = "Cookie";

	public AbsMobleRequest(int method, String url, Response.ErrorListener listener) {
		super(method, ActivePassport.getEnvironment().getMobileUrl() + url, listener);
		Log.d(LOGTAG, LOGTAG + " " + ActivePassport.getEnvironment().getMobileUrl() + url);
		setRetryPolicy(new DefaultRetryPolicy());
	}

	@Override
	public Map<String, String> getHeaders() {
		// A new map is built on each call, so a subclass can put its own headers into what
		// super.getHeaders() returns.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_VALUE);
		return headers;
	}
}
