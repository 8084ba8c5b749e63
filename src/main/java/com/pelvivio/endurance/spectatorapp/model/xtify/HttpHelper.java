package com.pelvivio.endurance.spectatorapp.model.xtify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain blocking HTTP GET for the rich message pages; call it off the main thread.
 */
public class HttpHelper {
    private static final int TIMEOUT = 15000;

    public static Response get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new Response(code, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Status code and body of one answer.
     */
    public static class Response {
        private final int mHttpResponseCode;
        private final String mResponseMessage;

        public Response(int httpResponseCode, String responseMessage) {
            mHttpResponseCode = httpResponseCode;
            mResponseMessage = responseMessage;
        }

        public int getHttpResponseCode() {
            return mHttpResponseCode;
        }

        public String getResponseMessage() {
            return mResponseMessage;
        }
    }
}
