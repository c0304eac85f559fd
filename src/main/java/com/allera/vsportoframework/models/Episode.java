/*
 * Models an episode that Gson fills from JSON, passes between components as a Parcelable, and
 * serves to list and player code through PlayableViewItem. Share and audio URLs join Setup base
 * URLs with the id. Download state combines VSCache's record, VSDownloadManager's running-download
 * query and a local flag set by setIsDownloading. Equality and hashing use only the id.
 */
package com.allera.vsportoframework.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.allera.vsportoframework.config.Setup;
import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.config.VSDownloadManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Episode implements Parcelable, PlayableViewItem {

    public static final String EXTRA = "com.allera.vsportoframework.model.episode.extra";

    @SerializedName("id")
    protected int mId;

    @SerializedName("is_featured")
    protected boolean mFeatured;

    @SerializedName("title")
    protected String mTitle;

    @SerializedName("subtitle")
    protected String mSubtitle;

    @SerializedName("description")
    protected String mDescription;

    @SerializedName("meta_data")
    protected String mMetaData;

    @SerializedName("slug")
    protected String mSlug;

    @SerializedName("air_date")
    protected Date mAirDate;

    @SerializedName("segments")
    protected ArrayList<Segment> mSegments;

    @SerializedName("image")
    protected EpisodeImage mImage;

    @SerializedName("show")
    protected Show mShow;

    @SerializedName("tags")
    protected Tag mTags;

    /**
     * Not mapped from JSON. 0 means not yet computed, and getDuration fills it from the segments.
     */
    protected double mDuration = 0;

    /**
     * Static formatter for air dates a week or more old: a US English month abbreviation and day,
     * after the same prefix the relative forms use.
     */
    private static SimpleDateFormat sAirDateFormatter = new SimpleDateFormat(" \u2022 MMM d", Locale.US);

    /**
     * Local flag that reports a download as in progress from the moment setIsDownloading is called
     * until the manager lists it as running. It is not parceled.
     */
    private boolean mIsDownloading;

    public Episode() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing either order breaks
     * unparceling. A stored -1 becomes a null air date, and mTags, mDuration and mIsDownloading
     * come back as defaults.
     */
    private Episode(Parcel in) {
        mId = in.readInt();
        mFeatured = in.readByte() != 0;
        mTitle = in.readString();
        mSubtitle = in.readString();
        mDescription = in.readString();
        mMetaData = in.readString();
        mSlug = in.readString();
        long tmpMAirDate = in.readLong();
        mAirDate = tmpMAirDate == -1 ? null : new Date(tmpMAirDate);
        mSegments = (ArrayList<Segment>) in.readSerializable();
        mImage = in.readParcelable(EpisodeImage.class.getClassLoader());
        mShow = in.readParcelable(Show.class.getClassLoader());
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public boolean isFeatured() {
        return mFeatured;
    }

    public void setFeatured(boolean featured) {
        this.mFeatured = featured;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getMetaData() {
        return mMetaData;
    }

    public void setMetaData(String metadata) {
        this.mMetaData = metadata;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String slug) {
        this.mSlug = slug;
    }

    public Date getAirDate() {
        return mAirDate;
    }

    public void setAirDate(Date airDate) {
        this.mAirDate = airDate;
    }

    public ArrayList<Segment> getSegments() {
        return mSegments;
    }

    public void setSegments(ArrayList<Segment> segments) {
        this.mSegments = segments;
    }

    public EpisodeImage getImage() {
        return mImage;
    }

    public void setImage(EpisodeImage image) {
        this.mImage = image;
    }

    public Show getShow() {
        return mShow;
    }

    public void setShow(Show show) {
        this.mShow = show;
    }

    public Tag getTags() {
        return mTags;
    }

    /**
     * Counts whole days elapsed since the air date, truncated. Anything under 24 hours gives
     * Today, 3.5 days gives 3d, and 7 days or more falls through to the month-and-day format.
     */
    public String getFormattedAirDate() {
        Date currentDate = new Date();
        long differenceInMs = currentDate.getTime() - mAirDate.getTime();

        long dayDifference = TimeUnit.MILLISECONDS.toDays(differenceInMs);

        if (dayDifference == 0) {
            return " \u2022 Today";
        } else if (dayDifference <= 6) {
            return String.format(" \u2022 %dd", dayDifference);
        } else {
            return sAirDateFormatter.format(mAirDate);
        }
    }

    @Override
    public String getShareUrl() {
        // Joins the episode page base, the id and the slug, for example base + "42/" + slug.
        return String.format("%s%d/%s", Setup.getEpisodePage(), mId, mSlug);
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
    public Image getItemImage() {
        return mImage;
    }

    @Override
    public String getItemDescription() {
        return mDescription;
    }

    @Override
    public String getShowName() {
        return mShow != null ? mShow.getName() : null;
    }

    @Override
    public String getItemAirDate() {
        return getFormattedAirDate();
    }

    @Override
    public String getUniqueUrl() {
        // The episode audio base, then the id and a trailing slash, for example base + "42/".
        return String.format("%s%d/", Setup.getEpisodeAudio(), mId);
    }

    @Override
    public double getDuration() {

        // Sums the segment durations on the first call and keeps the total; segments of 120.5 and
        // 300 give 420.5.
        if (mDuration  == 0.0) {
            for (Segment segment : mSegments) {
                mDuration += segment.getDuration();
            }
        }

        return mDuration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Episode episode = (Episode) o;

        // Only the id decides equality, so two copies with different titles still compare equal.
        // hashCode returns the same id, which keeps the two consistent.
        return mId == episode.mId;

    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeByte(mFeatured ? (byte) 1 : (byte) 0);
        dest.writeString(this.mTitle);
        dest.writeString(this.mSubtitle);
        dest.writeString(this.mDescription);
        dest.writeString(this.mMetaData);
        dest.writeString(this.mSlug);
        // -1 stands for a null date and is mapped back to null by the parcel constructor.
        dest.writeLong(this.mAirDate != null ? this.mAirDate.getTime() : -1);
        // Segments go through Java serialization rather than Parcelable, so every Segment in the
        // list must be Serializable at runtime.
        dest.writeSerializable(this.mSegments);
        dest.writeParcelable(this.mImage, flags);
        dest.writeParcelable(this.mShow, flags);
    }

    public static final Parcelable.Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel source) {
            return new Episode(source);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    @Override
    public boolean hasDownload() {
        // A recorded file means any pending local flag is out of date, so the flag is cleared.
        boolean download = VSCache.getInstance().isDownloadOnDisk(getDownloadFilename());

        if (download) {
            mIsDownloading = false;
        }

        return download;
    }

    @Override
    public boolean isDownloading() {
        // Once the manager reports the file as running, the local flag is dropped and the
        // manager's answer is used. Until then, the flag alone can make this return true.
        boolean status = VSDownloadManager.getInstance().isDownloadingContent(getDownloadFilename());

        if (status) {
            mIsDownloading = false;
        }

        return status || mIsDownloading;
    }

    @Override
    public String getDownloadFilename() {
        // The file name is the id plus .mp3, for example 42.mp3, which matches the names that
        // VSCache and VSDownloadManager store and query.
        return getItemId() + ".mp3";
    }

    @Override
    public void setIsDownloading() {
        mIsDownloading = true;
    }
}
