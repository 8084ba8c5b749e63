/*
 * Lazily builds a Retrofit-backed IXtifyService for the Xtify 2.0 base URL on the first getService
 * call, then returns that cached instance on every later call.
 */
package com.pelvivio.endurance.spectatorapp.model.xtify;

import android.support.annotation.NonNull;

import com.pelvivio.endurance.spectatorapp.model.internet.RetrofitManager;

public class XtifyServiceManager {
    private static IXtifyService sService;

    public static IXtifyService getService() {
        if (sService == null) {
            sService = createService();
        }
        return sService;
    }

    @NonNull
    private static IXtifyService createService() {
        return RetrofitManager.createRetrofit("https://api.xtify.com/2.0/").create(IXtifyService.class);
    }
}
