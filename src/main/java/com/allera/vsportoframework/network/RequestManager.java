/*
 * Issues every REST call through Retrofit by building a fresh Gson, RestAdapter and service proxy
 * per call and handing the caller's callback straight to the service method, so results arrive
 * asynchronously. Calls to the app's own API pass through setupParams, which stamps the channel
 * ID, and carry a token header read from the cached user at send time. Only the Twitter user
 * lookup differs, using a separate endpoint, caller-supplied headers and its parameters unchanged.
 */
package com.allera.vsportoframework.network;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allera.vsportoframework.AlleRaApplication;
import com.allera.vsportoframework.config.Setup;
import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.models.Episode;
import com.allera.vsportoframework.models.Live;
import com.allera.vsportoframework.models.PasswordResetResponse;
import com.allera.vsportoframework.models.RequestContainer;
import com.allera.vsportoframework.models.User;
import com.allera.vsportoframework.models.UserCheck;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RequestManager {

    public static void fetchFeedEpisodes(Map<String, String> params, Callback<RequestContainer<Episode>> episodeCallback) {

        // Date fields in episodes are parsed through AirDateTypeAdapter; the other calls use Gson
        // defaults.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new AirDateTypeAdapter()).create();
        RestAdapter restAdapter = getRestAdapter(gson);
        EpisodeService service = restAdapter.create(EpisodeService.class);
        // setupParams adds channel_id to the map passed in, so when DataSource passes its
        // sNextParams that same map gains the entry; a null map is replaced by a new one holding
        // only channel_id.
        service.feedEpisodes(setupParams(params), episodeCallback);

    }

    public static void fetchFeedLives(Map<String,String> params, Callback<RequestContainer<Live>> liveCallback){

        Gson gson = new GsonBuilder().create();
        RestAdapter restAdapter = getRestAdapter(gson);
        LiveService service = restAdapter.create(LiveService.class);
        service.feedLive(setupParams(params),liveCallback);
    }

    public static void checkUsername(String username, Callback<UserCheck> checkUserCallback) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);

        Gson gson = new GsonBuilder().create();
        RestAdapter restAdapter = getRestAdapter(gson);
        UserService service = restAdapter.create(UserService.class);
        // The channel ID is added after the username, so the request carries both as query
        // parameters.
        params = setupParams(params); // Include Channel ID

        service.checkUsername(params, checkUserCallback);
    }

    public static void loginWithSocial(Map<String, String> params, Callback<User> userCallback) {

        Gson gson = new GsonBuilder().create();
        RestAdapter restAdapter = getRestAdapter(gson);
        UserService service = restAdapter.create(UserService.class);

        // These POST calls send the map as a JSON body, so channel_id travels in the body rather
        // than the query string.
        service.loginWithSocial(setupParams(params), userCallback);
    }

    public static void logout(Map<String, String> params, Callback<User> userCallback) {

        Gson gson = new GsonBuilder().create();
        RestAdapter restAdapter = getRestAdapter(gson);
        UserService service = restAdapter.create(UserService.class);
        service.logout(setupParams(params), userCallback);
    }

    public static void registerNewUser(Map<String, String> params, Callback<User> userCallback) {

        Gson gson = new GsonBuilder().create();
        RestAdapter restAdapter = getRestAdapter(gson);
        UserService service = restAdapter.create(UserService.class);
        service.registerNewUser(setupParams(params), userCallback);
    }

    public static void loginUserByUsernameAndPassword(Map<String, String> params, Callback<User> userCallback) {

        Gson gson = new GsonBuilder().create();
        RestAdapter restAdapter = getRestAdapter(gson);
        UserService service = restAdapter.create(UserService.class);
        service.loginUserByUsernameAndPassword(setupParams(params), userCallback);
    }

    public static void sendForgetPasswordEmail(Map<String, String> params, Callback<PasswordResetResponse> resetPasswordCallback) {

        Gson gson = new GsonBuilder().create();
        RestAdapter restAdapter = getRestAdapter(gson);
        UserService service = restAdapter.create(UserService.class);
        service.sendForgetPasswordEmail(setupParams(params), resetPasswordCallback);
    }

    public static void getTwitterUserInfo(Map<String, String> headers, Map<String, String> params,
            Callback<User> userCallback) {

        Gson gson = new GsonBuilder().create();
        // Uses the Twitter adapter, whose interceptor copies every given header onto the request
        // instead of the app token.
        RestAdapter restAdapter = getTwitterAdapter(gson, headers);
        UserService service = restAdapter.create(UserService.class);
        // params go out as given, with no channel_id added.
        service.getTwitterUser(params, userCallback);
    }

    /**
     * Points at the configured API and attaches the token interceptor; BASIC logging records each
     * request line and response status.
     */
    private static RestAdapter getRestAdapter(Gson gson) {
        return new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(Setup.getApi())
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(getAuthorizationHeader())
                .build();
    }

    /**
     * Same setup as getRestAdapter but aimed at Twitter's API, with the caller's headers in place
     * of the token.
     */
    private static RestAdapter getTwitterAdapter(Gson gson, final Map<String,String> headers) {
        return new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint("https://api.twitter.com/1.1/")
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(getAuthorizationHeader(headers))
                .build();
    }

    /**
     * Returns a non-null map containing channel_id set to AlleRaApplication.id, overwriting any
     * value the caller already put under that key.
     */
    @NonNull
    private static Map<String, String> setupParams(Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("channel_id", AlleRaApplication.id);
        return params;
    }

    private static RequestInterceptor getAuthorizationHeader() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // The cache is read on every request, so the header reflects whichever user is
                // cached when each request is sent; with no user, no Authorization header is
                // added.
                if (VSCache.getInstance().getUser() != null) {
                    request.addHeader("Authorization", "Token "
                            + VSCache.getInstance().getUser().getKey());
                }
            }
        };
    }

    /**
     * The headers map is captured by reference and iterated at send time, so it must be non-null.
     */
    private static RequestInterceptor getAuthorizationHeader(final Map<String,String> headers) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                for (Map.Entry<String,String> entry : headers.entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }
        };
    }
}
