package com.talrerel.osmose.android.api;

import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Calls of the catalogue server. Paths come from {@link ApiManager}; every call but the cart
 * connector carries the application id.
 */
public interface ApiService {

    @GET
    Flowable<Map<String, Object>> version(@Url String path, @Query("partial") boolean isPartial, @Query("app_id") String appId);

    @GET
    Flowable<List<Map<String, Object>>> objects(@Url String path, @Query("app_id") String appId);

    @GET
    Flowable<Map<String, Object>> object(@Url String path, @Query("app_id") String appId);

    /** Answers {"ids": [...]}, the given ids that the server no longer holds. */
    @FormUrlEncoded
    @POST
    Flowable<Map<String, Object>> toRemove(@Url String path, @Field("ids[]") List<Long> ids, @Field("last_refresh") long lastRefresh, @Field("app_id") String appId);

    /** The rows changed since lastRefresh. */
    @GET
    Flowable<List<Map<String, Object>>> diff(@Url String path, @Query("last_refresh") long lastRefresh, @Query("app_id") String appId);

    /** The quote id comes back in the "result" header. */
    @FormUrlEncoded
    @POST
    Single<Response<ResponseBody>> cartConnector(@Url String path, @FieldMap Map<String, Object> parameters);

    @POST
    Single<Response<ResponseBody>> downloadCompleteEvent(@Url String path, @Query("app_id") String appId);
}
