// Stand-in for the Xtify push SDK's HttpHelper (com.xtify.sdk.util): a plain HTTP GET that gives the status
// code and the response body.
package com.xtify.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    private static final int TIMEOUT_MS = 15000;

    protected HttpHelper() {
    }

    public static Response get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, in != null ? read(in) : "");
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static final class Response {
        private final int mHttpResponseCode;
        private final String mResponseMessage;

        public Response(int httpResponseCode, String responseMessage) {
            mHttpResponseCode = httpResponseCode;
            mResponseMessage = responseMessage;
        }

        public int getHttpResponseCode() {
            return mHttpResponseCode;
        }

        /** The response body. */
        public String getResponseMessage() {
            return mResponseMessage;
        }
    }
}
