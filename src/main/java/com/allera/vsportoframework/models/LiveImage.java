/*
 * Builds the same three image URL shapes as EpisodeImage, but from the live-image base and the
 * owning Live's id, which is read at each call.
 */
package com.allera.vsportoframework.models;

import android.net.Uri;
import android.util.Log;

import com.allera.vsportoframework.config.Setup;

public class LiveImage implements Image {

    protected Live mLive;

    public LiveImage(Live live) {
        mLive = live;
    }

    @Override
    public String getStringUrl() {
        String url = String.format("%s%d?width=%d", Setup.getLiveImageCore(), mLive.getItemId(), Setup.Util.getDeviceHeight());

        Log.d("Episode Image", url);
        return url;
    }

    @Override
    public Uri getUrl() {
        return Uri.parse(getStringUrl());
    }

    @Override
    public Uri getBlurUrl() {
        // The width is a third of the display height with integer division, so 1000 gives 333.
        String url = String.format("%s%d?width=%d&height=200&blur=2000", Setup.getLiveImageCore(), mLive.getItemId(), (Setup.Util.getDeviceHeight() / 3));
        return Uri.parse(url);
    }

    @Override
    public String getNotificationUrl() {
        // 40% of the display height, truncated to an int, so 1280 gives 512.
        int height = (int) (Setup.Util.getDeviceHeight() * 0.40);
        return String.format("%s%d?width=%d", Setup.getLiveImageCore(), mLive.getItemId(), height);
    }
}
