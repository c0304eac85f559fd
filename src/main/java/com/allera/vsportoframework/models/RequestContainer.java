/*
 * Holds one page of a paged list response, with Gson filling each field from the JSON key named in
 * its annotation. DataSource reads getResults to build the feed and getNextParams to decide
 * whether the next episode fetch appends to or replaces the stored list.
 */
package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestContainer<T> {

    @SerializedName("count")
   protected int mCount;
    /**
     * Query parameters for the following page; DataSource keeps them as sNextParams, and a null
     * value there makes the next fetch start a fresh list.
     */
    @SerializedName("next_params")
    protected HashMap<String,String> mNextParams;
    @SerializedName("next")
   protected String mNext;
    @SerializedName("previous")
   protected String mPrevious;
    @SerializedName("results")
   protected ArrayList<T> mResults;

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    public HashMap<String,String> getNextParams() {
        return mNextParams;
    }

    public void setNextParams(HashMap<String,String> mNextParam) {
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

    public ArrayList<T> getResults() {
        return mResults;
    }

    public void setResults(ArrayList<T> mResults) {
        this.mResults = mResults;
    }
}
