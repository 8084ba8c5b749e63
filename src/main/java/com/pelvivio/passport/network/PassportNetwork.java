package com.pelvivio.passport.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network layer of the passport request queue. Passport answers sign-in and logout with a 3xx
 * whose Location and Set-Cookie headers carry the result, so redirects are not followed and a 3xx
 * reaches the request's parseNetworkResponse as a response rather than an error.
 */
public class PassportNetwork extends BasicNetwork {

    public PassportNetwork() {
        super(new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });
    }

    /**
     * A started queue on this network. Nothing is cached, as the URLs carry credentials.
     */
    public static RequestQueue newRequestQueue() {
        RequestQueue queue = new RequestQueue(new NoCache(), new PassportNetwork());
        queue.start();
        return queue;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        try {
            return super.performRequest(request);
        } catch (ServerError error) {
            // BasicNetwork reports a 3xx as a ServerError that carries the response.
            NetworkResponse response = error.networkResponse;
            if (response != null && response.statusCode >= 300 && response.statusCode < 400) {
                return response;
            }
            throw error;
        }
    }
}
