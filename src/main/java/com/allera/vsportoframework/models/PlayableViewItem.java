/*
 * Adds to Playable the fields that screens display for an item, plus its download state and file
 * name.
 */
package com.allera.vsportoframework.models;

public interface PlayableViewItem extends Playable {

    int getItemId();

    String getItemTitle();

    Image getItemImage();

    String getItemDescription();

    String getShareUrl();

    String getShowName();

    String getItemAirDate();

    boolean hasDownload();

    boolean isDownloading();

    String getDownloadFilename();

    void setIsDownloading();
}
