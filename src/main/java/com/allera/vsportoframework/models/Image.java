/*
 * Contract for producing full, blurred and notification-size image URLs.
 */
package com.allera.vsportoframework.models;

import android.net.Uri;

public interface Image {

    String getStringUrl();

    Uri getUrl();

    Uri getBlurUrl();

    String getNotificationUrl();
}
