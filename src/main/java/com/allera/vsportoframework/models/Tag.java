/*
 * Gson-mapped pair of string lists read from the topics and sports keys; with only getters
 * exposed, Gson alone fills them.
 */
package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Tag {

    @SerializedName("topics")
    protected ArrayList<String> mTopics;

    @SerializedName("sports")
    protected ArrayList<String> mSports;

    public ArrayList<String> getTopics() {
        return mTopics;
    }

    public ArrayList<String> getSports() {
        return mSports;
    }
}
