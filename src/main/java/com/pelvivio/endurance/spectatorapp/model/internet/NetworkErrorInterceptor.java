/*
 * OkHttp interceptor that passes each request on unchanged. When the chain fails with an
 * IOException, it logs the error and posts an offline event on the app bus, then rethrows.
 */
package com.pelvivio.endurance.spectatorapp.model.internet;

import android.util.Log;

import com.pelvivio.endurance.spectatorapp.utils.RxBus;
import com.pelvivio.endurance.spectatorapp.utils.events.OfflineEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkErrorInterceptor implements Interceptor {
    private static final String TAG = NetworkErrorInterceptor.class.getSimpleName();
    private static final String NETWORK_ERROR = "network error: ";

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            Request request = chain.request();
            return chain.proceed(request);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, NETWORK_ERROR, e);

            RxBus.send(new OfflineEvent(new RestError(e, NETWORK_ERROR)));

            // Rethrowing keeps the failure visible to the caller; the bus event is only an extra
            // notification.
            throw e;
        }
    }
}
