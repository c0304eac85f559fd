/*
 * Represents a live item that Gson fills from JSON. It plays from mStreamUrl, offers no share URL,
 * air date, duration or download, and takes its show name from the application's channel name.
 * Equality and hashing use only the id.
 */
package com.allera.vsportoframework.models;

import com.google.gson.annotations.SerializedName;
import com.allera.vsportoframework.AlleRaApplication;

public class Live implements PlayableViewItem {

    @SerializedName("id")
    protected int mId;

    @SerializedName("title")
    protected String mTitle;

    @SerializedName("description")
    protected String mDescription;

    @SerializedName("stream_url")
    protected String mStreamUrl;

    /**
     * Built with a reference back to this item, so the image URLs read the id at the moment each
     * call is made.
     */
    protected LiveImage mImage = new LiveImage(this);

    @Override
    public String getUniqueUrl() {
        return mStreamUrl;
    }

    @Override
    public double getDuration() {
        // Returns -1 rather than a length, whereas Episode returns a total summed from its
        // segments.
        return -1;
    }

    @Override
    public int getItemId() {
        return mId;
    }

    @Override
    public String getItemTitle() {
        return mTitle;
    }

    @Override
    public String getItemDescription() {
        return mDescription;
    }

    @Override
    public String getShareUrl() {
        return null;
    }

    @Override
    public Image getItemImage() {
        return mImage;
    }

    @Override
    public String getShowName() {
        return AlleRaApplication.channelName;
    }

    @Override
    public String getItemAirDate() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Live live = (Live) o;

        return mId == live.mId;

    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public boolean hasDownload() {
        return false;
    }

    @Override
    public boolean isDownloading() {
        return false;
    }

    @Override
    public String getDownloadFilename() {
        return null;
    }

    @Override
    public void setIsDownloading() {
        // No Download
    }
}
