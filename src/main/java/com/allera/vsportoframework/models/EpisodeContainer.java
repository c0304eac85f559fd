/*
 * Holds one page of an episode list response as Gson maps it: the count, the next and previous
 * values, a map of parameters for requesting the next page, and the page's episodes. Getters
 * return the stored objects themselves, so a caller that changes the returned map or list changes
 * this container.
 */
package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class EpisodeContainer {

    @SerializedName("count")
    protected int mCount;

    /**
     * String-to-string pairs, left null when the response omits the key.
     */
    @SerializedName("next_params")
    protected HashMap<String, String> mNextParams;

    @SerializedName("next")
    protected String mNext;

    @SerializedName("previous")
    protected String mPrevious;

    @SerializedName("results")
    protected ArrayList<Episode> mResults;

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    public HashMap<String, String> getNextParams() {
        return mNextParams;
    }

    public void setNextParams(HashMap<String, String> mNextParam) {
        this.mNextParams = mNextParam;
    }

    public String getNext() {
        return mNext;
    }

    public void setNext(String mNext) {
        this.mNext = mNext;
    }

    public String getPrevious() {
        return mPrevious;
    }

    public void setPrevious(String mPrevious) {
        this.mPrevious = mPrevious;
    }

    public ArrayList<Episode> getResults() {
        return mResults;
    }

    public void setResults(ArrayList<Episode> mResults) {
        this.mResults = mResults;
    }

}
