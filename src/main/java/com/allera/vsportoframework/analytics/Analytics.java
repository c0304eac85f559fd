/*
 * Google Analytics reporting for playback and app events, kept as one instance built by
 * initialize. Every hit goes to both a global tracker and an app tracker. The playback methods
 * convert millisecond positions to seconds, send Google events through sendEvent and forward the
 * same event to MixPanel. Callers must run initialize first, because getInstance returns null
 * before that. The playback methods also need MixPanel to be initialized.
 */
package com.allera.vsportoframework.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.models.PlayableViewItem;

public class Analytics {
    private static Analytics ourInstance;

    protected Tracker mGlobalTracker;
    protected Tracker mAppTracker;


    /**
     * Trackers are created only on the first call, but the "App Loaded" event below is sent on
     * every call.
     */
    public static void initialize(Context context) {
        if (ourInstance == null) {
            ourInstance = new Analytics();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analytics.setDryRun(false);
            analytics.setAppOptOut(false);
            analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);


            String appToken = context.getString(R.string.google_app_tracker);
            String globalTracker = context.getString(R.string.google_global_tracker);
            ourInstance.mGlobalTracker = analytics.newTracker(globalTracker);
            ourInstance.mGlobalTracker = analytics.newTracker(R.xml.google_global_tracker);
            ourInstance.mAppTracker = analytics.newTracker(appToken);
        }

        // Becomes category "All", action "App Loaded", a null label and value 1, sent once to each
        // tracker.
        Analytics.getInstance().trackEvent("App Loaded");

    }

    public static Analytics getInstance() {
        return ourInstance;
    }

    private Analytics() {
    }

    public void trackScreen(String screenName) {
        Tracker[] trackers = getTrackers();
        for (Tracker tracker : trackers) {
            tracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", screenName).build());
        }
    }

    public void trackEvent(String category) {
        trackEvent(category, null);
    }

    /**
     * Under the fixed category "All", the category argument becomes the action and the action
     * argument becomes the label.
     */
    public void trackEvent(String category, String action) {

        shareEventWithCategory("All", category, action);
    }

    public void shareEventWithCategory(String category, String eventAction, String label) {
        Tracker[] trackers = getTrackers();
        for (Tracker tracker : trackers) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(eventAction)
                    .setLabel(label)
                    .setValue(1)
                    .build());
        }
    }

    /**
     * Sends two hits per tracker, one under "Episode" labelled with the item title and one under
     * "Show" labelled with the show name, so each call produces four hits.
     */
    public void sendEvent(PlayableViewItem item, int value, String action) {
        Tracker[] trackers = getTrackers();
        for (Tracker tracker : trackers) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Episode")
                    .setAction(action)
                    .setLabel(item.getItemTitle())
                    .setValue(value)
                    .build());
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Show")
                    .setAction(action)
                    .setLabel(item.getShowName())
                    .setValue(value)
                    .build());
        }
    }

    @NonNull
    private Tracker[] getTrackers() {
        // A new array is built on each call, so it holds whatever the two tracker fields currently
        // reference.
        return new Tracker[]{mGlobalTracker, mAppTracker};
    }

    public void listenReach(PlayableViewItem item, int reach) {
        // The reach goes into the action text, so a reach of 25 becomes action "Listened 25" with
        // value 1.
        sendEvent(item, 1, String.format("Listened %d", reach));
        MixPanel.getInstance().reach(item, reach);
    }

    public void seek(PlayableViewItem item, double startTime, double finalTime, double seekDuration, boolean back) {
        // Converts milliseconds to seconds. The Google value is truncated, so 2500 ms is sent as
        // 2.5 to MixPanel and as 2 to Google.
        double interval = seekDuration / 1000;
        sendEvent(item, (int) interval, "Seek");
        MixPanel.getInstance().seek(item, startTime / 1000, finalTime / 1000, interval, back, false);
    }

    public void autoNext(PlayableViewItem item, double currentPosition) {
        double timeListened = currentPosition / 1000;
        // Dividing listened seconds by duration/100000 gives a percentage of a millisecond
        // duration: 300 s of 600000 ms is 300 / 6.0 = 50.
        double percentage = timeListened / (item.getDuration() / 100000.0);
        sendEvent(item, 1, "Auto Next");
        // Passing true marks this listen as finished in MixPanel, whereas next passes false.
        listened(item, timeListened, true);
        MixPanel.getInstance().next(item, timeListened, percentage, true, false);
    }

    public void next(PlayableViewItem item, int currentPosition) {
        // Integer division drops the remainder before the percentage is computed, so 1999 ms
        // becomes 1 s.
        currentPosition /= 1000;
        double percentage = currentPosition / (item.getDuration() / 100000.0);
        sendEvent(item, 1, "Next");
        listened(item, currentPosition, false);
        MixPanel.getInstance().next(item, currentPosition, percentage, false, false);
    }

    private void listened(PlayableViewItem item, double listened, boolean next) {
        double percentage = listened / (item.getDuration() / 100000.0);
        // Both values are truncated to int for Google, so 49.9 percent is reported as 49, while
        // MixPanel receives the exact doubles.
        sendEvent(item, (int) listened, "Listened");
        sendEvent(item, (int) percentage, "Listened Percentage");
        MixPanel.getInstance().listened(item, listened, percentage, next);
    }

    public void pause(PlayableViewItem item, double currentPosition) {
        double timeListened = currentPosition / 1000;
        double percentage = timeListened / (item.getDuration() / 100000.0);
        // The event value is the whole number of seconds listened at the moment of the pause.
        sendEvent(item, (int) timeListened, "Paused");
        MixPanel.getInstance().paused(item, timeListened, percentage, false);
    }

    public void started(PlayableViewItem item) {
        sendEvent(item, 1, "Started");
        MixPanel.getInstance().started(item);
    }
}
