/*
 * Builds server, API, image, audio and page URLs by concatenating string resources read through a
 * stored Context. initialize must run before any getter or Util.getDeviceHeight, since all of them
 * dereference that Context. The image, live-image and audio getters nest: each appends to getCore,
 * which appends to getServer.
 */
package com.allera.vsportoframework.config;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.allera.vsportoframework.R;

public class Setup {

    /**
     * Shared by every getter and by Util, and held until initialize is called again.
     */
    private static Context sContext;

    private static final String sTag = Setup.class.getSimpleName();

    private Setup() {

    }

    public static void initialize(Context context) {
        sContext = context;
    }

    public static String getServer() {
        return sContext.getString(R.string.server);
    }

    public static String getApi() {
        return getServer() + sContext.getString(R.string.api);
    }

    public static String getCore() {
        return getServer() + sContext.getString(R.string.core);
    }

    public static String getImageCore() {
        return getCore() + sContext.getString(R.string.get_image);
    }

    public static String getLiveImageCore() {
        return getCore() + sContext.getString(R.string.get_live_image);
    }

    /**
     * Page URLs start from their own resource and are not prefixed with the server value, unlike
     * getApi and getCore.
     */
    public static String getPage() {
        return sContext.getString(R.string.page);
    }

    public static String getEpisodePage() {
        return getPage() + sContext.getString(R.string.episode);
    }

    public static String getSegmentAudio() {
        return getCore() + sContext.getString(R.string.segment_audio);
    }

    public static String getEpisodeAudio() {
        return getCore() + sContext.getString(R.string.episode_audio);
    }

    public static String getTermsOfServiceUrl() {
        return getPage() + sContext.getString(R.string.terms_of_service_path);
    }

    public static class Util {

        /**
         * Returns the default display's height in pixels, which the image classes reuse as a
         * requested width.
         */
        public static int getDeviceHeight() {
            WindowManager wm = (WindowManager) Setup.sContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            return size.y;
        }

    }

}
