/*
 * Gson-mapped account record returned by the login, registration, logout and Twitter lookups in
 * RequestManager.
 */
package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("key")
    protected String key;

    @SerializedName("channel_id")
    protected int channelId;

    @SerializedName("username")
    protected String username;

    @SerializedName("first_name")
    protected String firstName;

    @SerializedName("last_name")
    protected String lastName;

    @SerializedName("email")
    protected String email;

    @SerializedName("twitter_id")
    protected String twitterId;

    @SerializedName("facebook_id")
    protected String facebookId;

    @SerializedName("twitter_token")
    protected String twitterToken;

    @SerializedName("facebook_token")
    protected String facebookToken;

    /**
     * The only exposed field; RequestManager sends it as "Token <key>" in the Authorization header
     * whenever a cached user is present.
     */
    public String getKey() {
        return key;
    }

}
