/*
 * Builds image-service URLs for an episode image from its id, the Setup image base and the
 * device's display height, and parcels only that id.
 */
package com.allera.vsportoframework.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.allera.vsportoframework.config.Setup;

public class EpisodeImage implements Parcelable, Image {

    @SerializedName("id")
    protected long mId;

    public EpisodeImage() {

    }

    private EpisodeImage(Parcel in) {
        mId = in.readLong();
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    @Override
    public String getStringUrl() {
        // The display height is sent as the width; id 7 on a 1920-pixel-tall screen gives base +
        // "7?width=1920".
        String url = String.format("%s%d?width=%d", Setup.getImageCore(), mId, Setup.Util.getDeviceHeight());

        Log.d("Episode Image", url);
        return url;
    }

    @Override
    public Uri getUrl() {
        return Uri.parse(getStringUrl());
    }

    @Override
    public Uri getBlurUrl() {
        // The blurred variant asks for a third of the height as its width, using integer division,
        // with a fixed height of 200; a height of 1920 gives width=640.
        String url = String.format("%s%d?width=%d&height=200&blur=2000", Setup.getImageCore(), mId, (Setup.Util.getDeviceHeight() / 3));
        return Uri.parse(url);
    }

    @Override
    public String getNotificationUrl() {
        // Notification art uses 40% of the height, truncated, so 1920 gives 768 and 1000 gives
        // 400.
        int height = (int) (Setup.Util.getDeviceHeight() * 0.40);
        return String.format("%s%d?width=%d", Setup.getImageCore(), mId, height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, matching the single read in the parcel constructor.
        dest.writeLong(this.mId);
    }

    public static final Parcelable.Creator<EpisodeImage> CREATOR = new Parcelable.Creator<EpisodeImage>() {
        @Override
        public EpisodeImage createFromParcel(Parcel source) {
            return new EpisodeImage(source);
        }

        @Override
        public EpisodeImage[] newArray(int size) {
            return new EpisodeImage[size];
        }
    };
}
