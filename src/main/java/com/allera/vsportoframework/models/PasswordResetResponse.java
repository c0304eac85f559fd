/*
 * Holds the success field Gson reads from a password reset reply, as a string.
 */
package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;

public class PasswordResetResponse {

    @SerializedName("success")
    protected String success;

}
