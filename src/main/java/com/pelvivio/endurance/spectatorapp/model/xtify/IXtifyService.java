package com.pelvivio.endurance.spectatorapp.model.xtify;

import com.pelvivio.endurance.spectatorapp.model.pojo.XtifyRequest;
import com.pelvivio.endurance.spectatorapp.model.pojo.XtifyResult;

import retrofit2.http.Body;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Xtify REST API, relative to https://api.xtify.com/2.0/. Its answers carry no envelope.
 */
public interface IXtifyService {
    @POST("users/register")
    Observable<XtifyResult> register(@Body XtifyRequest request);
}
