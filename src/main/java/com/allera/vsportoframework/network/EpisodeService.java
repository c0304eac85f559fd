/*
 * Retrofit declaration of the paged episode feed request: the map becomes query string parameters
 * and the parsed page is delivered asynchronously to the callback.
 */
package com.allera.vsportoframework.network;

import com.allera.vsportoframework.models.Episode;
import com.allera.vsportoframework.models.RequestContainer;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface EpisodeService {

    @GET("/episodes/feed/")
    void feedEpisodes(@QueryMap Map<String, String> params, Callback<RequestContainer<Episode>> episodeCallback);

}
