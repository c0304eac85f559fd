/*
 * Parcelable model of a show's id and name, filled by Gson from the "id" and "name" keys and
 * carried between Android components in a Parcel.
 */
package com.allera.vsportoframework.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The show an episode belongs to.
 */
public class Show implements Parcelable {

    @SerializedName("id")
    protected int mId;

    @SerializedName("name")
    protected String mName;

    public Show() {

    }

    /**
     * Reads in exactly the order writeToParcel writes, int then string; a mismatch on either side
     * would misread the Parcel.
     */
    private Show(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild Shows from a Parcel.
     */
    public static final Parcelable.Creator<Show> CREATOR = new Parcelable.Creator<Show>() {
        @Override
        public Show createFromParcel(Parcel source) {
            return new Show(source);
        }

        @Override
        public Show[] newArray(int size) {
            return new Show[size];
        }
    };
}
