/*
 * Gives callers one shared Retrofit client for Instagram's v1 API, built through RetrofitManager,
 * so its tag search returns a Result observable that runs on the io scheduler.
 */
package com.pelvivio.endurance.spectatorapp.model.instagram;

import com.pelvivio.endurance.spectatorapp.model.instagram.pojo.Result;
import com.pelvivio.endurance.spectatorapp.model.internet.RetrofitManager;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Holds the Instagram REST client, created on first use.
 */
public class InstagramServiceManager {
    private static IInstagramService sService;

    public interface IInstagramService {
        /**
         * The tag fills the path, and the token and count go as query parameters: searchTag("run",
         * token, 20) requests tags/run/media/recent with count=20.
         */
        @GET("tags/{tag}/media/recent")
        Observable<Result> searchTag(@Path("tag") String tag, @Query("access_token") String accessToken, @Query("count") int count);
    }

    public static IInstagramService getService() {
        if (sService == null) {
            sService = RetrofitManager.createRetrofit("https://api.instagram.com/v1/").create(IInstagramService.class);
        }
        return sService;
    }
}
