/*
 * Retrofit declaration of the live feed request, sending the map as query parameters and returning
 * a page of Live items to the callback.
 */
package com.allera.vsportoframework.network;

import com.allera.vsportoframework.models.Live;
import com.allera.vsportoframework.models.RequestContainer;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface LiveService {

    @GET("/live/")
    public void feedLive(@QueryMap Map<String, String> params, Callback<RequestContainer<Live>> liveCallback);

}
