/*
 * Base application that, on startup, reads channel identity strings from resources into static
 * fields and then initializes caching, downloads, social, image, network, setup and analytics
 * libraries in a fixed order. Subclasses supply the Twitter credentials and the player service
 * class. A lifecycle observer watches MainActivity. When it resumes, the service is started if it
 * is not already running and the player notification is hidden. When it pauses, the notification
 * is shown if something is loaded.
 */
package com.allera.vsportoframework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.analytics.MixPanel;
import com.allera.vsportoframework.config.Setup;
import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.config.VSDownloadManager;
import com.allera.vsportoframework.network.Internet;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;

import io.fabric.sdk.android.Fabric;

public abstract class AlleRaApplication extends Application {

    public static String PACKAGE_NAME = "com.allera.vsportoframework";
    public static String name;
    public static String id;
    public static String channelName;

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(new ActivityLifeCycleObserver());
        // Set from string resources here. MixPanel.getGlobalStats reads id and channelName for
        // every event, so they stay null until onCreate has run.
        id = getString(R.string.channel_id);
        name = getString(R.string.app_name);
        channelName = getString(R.string.channel_name);

        VSCache.initialize(this);
        VSDownloadManager.initialize(this);
        // The credentials come from the subclass getters and are registered with Twitter through
        // Fabric.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getTwitterKey(), getTwitterSecret());
        Fabric.with(this, new Twitter(authConfig));
        FacebookSdk.sdkInitialize(this);
        Fresco.initialize(this);
        Internet.initialize(this);
        Setup.initialize(this);
        // The "App Loaded" event that Analytics.initialize sends uses only its Google trackers.
        // Its other tracking methods call MixPanel.getInstance(), which returns null until the
        // next line runs.
        Analytics.initialize(this);
        MixPanel.initialize(this);
    }


    public abstract String getTwitterKey();

    public abstract String getTwitterSecret();

    public abstract Class getServiceClass();

    /**
     * Matches by fully qualified class name against every running service the system reports;
     * Integer.MAX_VALUE removes the limit on how many are returned.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public class ActivityLifeCycleObserver implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof MainActivity) {
                // Starting only when the service is not found avoids delivering another start
                // intent to a service that is already running.
                if (!isMyServiceRunning(getServiceClass())) {
                    Intent myIntent = new Intent(AlleRaApplication.this, getServiceClass());
                    startService(myIntent);
                }
                PlayerWrapper.hideNotification();

            }
        }


        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof MainActivity) {
                // Without a loaded item there is nothing to control, so no notification is shown.
                if (PlayerWrapper.getCurrentPlayable() != null) {
                    PlayerWrapper.showNotification();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {


        }
    }
}
