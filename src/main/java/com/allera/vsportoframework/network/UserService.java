/*
 * Retrofit declarations for account actions: the username check and the Twitter lookup send their
 * maps as query parameters, while login, social login, logout, registration and password reset
 * send theirs as a request body. Each result is parsed by Gson and delivered to the callback.
 */
package com.allera.vsportoframework.network;

import com.allera.vsportoframework.models.PasswordResetResponse;
import com.allera.vsportoframework.models.User;
import com.allera.vsportoframework.models.UserCheck;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.QueryMap;

public interface UserService {

    @GET("/aux/check_username/")
    public void checkUsername(@QueryMap Map<String, String> params, Callback<UserCheck> checkUserCallback);

    @POST("/auth/social/")
    public void loginWithSocial(@Body Map<String, String> params, Callback<User> userCallback);

    @POST("/auth/logout/")
    public void logout(@Body Map<String, String> params, Callback<User> userCallback);

    @POST("/register/")
    public void registerNewUser(@Body Map<String, String> params, Callback<User> userCallback);

    @POST("/auth/login/")
    public void loginUserByUsernameAndPassword(@Body Map<String, String> params, Callback<User> userCallback);

    @POST("/account_recovery/password/reset/")
    public void sendForgetPasswordEmail(@Body Map<String, String> params, Callback<PasswordResetResponse> resetPasswordCallback);

    /**
     * RequestManager calls this only through the Twitter adapter, so the path resolves against
     * Twitter's endpoint.
     */
    @GET("/users/show.json")
    public void getTwitterUser(@QueryMap Map<String, String> params, Callback<User> userCallback);

}
