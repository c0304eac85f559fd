/*
 * Gson-mapped reply to the username check, holding only the username field.
 */
package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;

public class UserCheck {
    @SerializedName("username")
    protected String username;
}
