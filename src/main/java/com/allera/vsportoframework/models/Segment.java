package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One audio segment of an episode; its duration is in milliseconds.
 */
public class Segment implements Serializable {

    @SerializedName("duration")
    protected double mDuration;

    public double getDuration() {
        return mDuration;
    }
}
