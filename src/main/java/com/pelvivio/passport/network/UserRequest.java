/*
 * Fetches the logged-in user with a Volley POST to a fixed path. The constructor stores the
 * request Params, the session's cookie string and a listener, and it routes transport errors
 * straight to onLoadUserFailed. When the request is sent, getHeaders adds the cookie and getBody
 * turns Params into JSON with Jackson. parseNetworkResponse decodes the reply into
 * MobileUserResults. deliverResponse then either passes the user and the original session to
 * onLoadUser or reports a PassportError with code "-1". A reply that cannot be parsed becomes a
 * ParseError, which goes to the error listener instead of deliverResponse.
 */
package com.pelvivio.passport.network;

import android.util.Log;

import com.pelvivio.passport.data.MobileUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.results.MobileUserResults;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Volley request class for loading a user
 *
 */
public class UserRequest extends AbsMobleRequest<MobileUserResults> {

    private static final String LOGTAG = UserRequest.class.getSimpleName();
    private static final String API_PATH = "/fitness/getLoggedInUser";

    private String cookie;
    private Params params;
    private UserListener userListener;
    private PassportSession session;

    /**
     * Request body payload. Jackson serializes it through its getters, so the JSON keys are
     * appName and apiVersion, and a field that is not set is still written with a null value.
     */
    public static class Params implements Serializable {
        private String appName;
        private Integer apiVersion;

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public Integer getApiVersion() {
            return apiVersion;
        }

        public void setApiVersion(Integer apiVersion) {
            this.apiVersion = apiVersion;
        }
    }

    /**
     * Each finished request ends in exactly one of these calls: onLoadUser from deliverResponse,
     * or onLoadUserFailed from either the error listener or deliverResponse.
     */
    public interface UserListener {
        void onLoadUser(MobileUser mobileUser, PassportSession session);
        void onLoadUserFailed(VolleyError error);
    }

    /**
     * session must not be null, because its cookie string is read here. A later change to the
     * session's cookies is not seen by this request, but the session object itself is passed back
     * on success.
     */
    public UserRequest(Params params, PassportSession session, final UserListener listener) {
        super(Method.POST, API_PATH, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onLoadUserFailed(error);
            }
        });

        this.params = params;
        this.cookie = session.getCookies();
        this.session = session;
        this.userListener = listener;
    }

    @Override
    protected Response<MobileUserResults> parseNetworkResponse(NetworkResponse response) {
        try {
            // HttpHeaderParser.parseCharset takes the charset from the Content-Type header and
            // falls back to Volley's default when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d(LOGTAG, LOGTAG + " " + json);
            ObjectMapper mapper = new ObjectMapper();
            MobileUserResults results = mapper.readValue(json, MobileUserResults.class);
            return Response.success(results, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            Log.e(LOGTAG, "JsonParseException", e);
        } catch (JsonMappingException e) {
            Log.e(LOGTAG, "JsonMappingException", e);
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException", e);
        }
        // Every parse failure ends here, so the caller gets onLoadUserFailed with this ParseError
        // and never a null result.
        return Response.error(new ParseError(response));
    }

    @Override
    protected void deliverResponse(MobileUserResults response) {
        // A reply counts as success only when it is non-null, flagged as successful and carries a
        // user. Any other case is reported as code "-1" with the server's error string, or with a
        // null message when there was no response object.
        if (response != null && response.isSuccess() && response.getResults().getMobileUser() != null) {
            userListener.onLoadUser(response.getResults().getMobileUser(), session);
        } else {
            userListener.onLoadUserFailed(new PassportError("-1", response == null ? null : response.getErrorString()));
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // Replaces any Cookie entry from the parent headers, which means the map returned by
        // super.getHeaders() must be mutable. Only the header names are logged.
        headers.put("Cookie", cookie);
        Log.d(LOGTAG, LOGTAG + " getHeaders " + headers.keySet());
        return headers;
    }

    @Override
    public byte[] getBody() {
        // Stays null if serialization fails, so the POST is then sent without a body.
        byte[] body = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The params are serialized twice, once as a string for the log and once as the bytes
            // actually sent.
            String params = mapper.writeValueAsString(this.params);
            Log.d(LOGTAG, LOGTAG + " body: " + params);
            body = mapper.writeValueAsBytes(this.params);
        } catch (JsonProcessingException e) {
            Log.e(LOGTAG, "JsonProcessingException", e);
        }
        return body;
    }
}
