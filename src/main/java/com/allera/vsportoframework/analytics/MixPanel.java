/*
 * Mixpanel event reporting, held as one instance created by initialize. Each tracking method
 * starts from getGlobalStats, which stamps channel and item identity. It then adds event-specific
 * properties and tracks the result under a fixed event name such as "Paused" or "Seek". JSON
 * errors are printed and swallowed, so the event is still sent with whatever properties were put
 * before the failure. Analytics calls these methods right after its own Google hits, passing times
 * already in seconds.
 */
package com.allera.vsportoframework.analytics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.AlleRaApplication;
import com.allera.vsportoframework.models.Episode;
import com.allera.vsportoframework.models.Live;
import com.allera.vsportoframework.models.PlayableViewItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanel {

    private static MixPanel ourInstance;

    protected MixpanelAPI mMixPanel;
    protected Context mContext;

    /**
     * Only the first call creates the client; later calls keep the first context and token.
     */
    public static void initialize(Context context) {
        if (ourInstance == null) {
            ourInstance = new MixPanel();
            String projectToken = context.getString(R.string.mix_panel_token);
            ourInstance.mMixPanel = MixpanelAPI.getInstance(context, projectToken);
            ourInstance.mContext = context;
        }
    }

    private MixPanel() {
    }

    /**
     * Returns null until initialize has run, so callers such as Analytics depend on startup order.
     */
    public static MixPanel getInstance() {
        return ourInstance;
    }

    /**
     * Pushes queued events to the Mixpanel servers now instead of waiting for the library's own
     * schedule.
     */
    public void flush() {
        mMixPanel.flush();
    }

    private JSONObject getGlobalStats(PlayableViewItem item) {
        JSONObject properties = new JSONObject();
        try {
            // Both values are read from AlleRaApplication static fields, which are set in its
            // onCreate.
            properties.put("channel_id", AlleRaApplication.id);
            properties.put("channel_name", AlleRaApplication.channelName);
            properties.put("episode_id", item.getItemId());
            properties.put("episode_title", item.getItemTitle());
            // Episodes add show and tag data, and live items add only an is_live flag. Any other
            // kind keeps just the four common keys.
            if (item instanceof Episode) {
                Episode episode = (Episode) item;
                properties.put("show_id", episode.getShow().getId());
                properties.put("show_name", episode.getShow().getName());
                properties.put("topics", episode.getTags().getTopics());
                properties.put("sports", episode.getTags().getSports());
            } else if (item instanceof Live) {
                properties.put("is_live", true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return properties;
    }

    public void started(PlayableViewItem item) {
        mMixPanel.track("Started", getGlobalStats(item));
    }

    public void paused(PlayableViewItem item, double listened, double percentage, boolean remote) {
        JSONObject jsonObject = getGlobalStats(item);
        try {
            addListenedTimeInfo(item, listened, percentage, jsonObject);
            // Analytics.pause always passes false here.
            jsonObject.put("remote", remote);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanel.track("Paused", jsonObject);
    }

    public void next(PlayableViewItem item, double listened, double percentage, boolean autoNext, boolean remote) {
        JSONObject jsonObject = getGlobalStats(item);
        try {
            addListenedTimeInfo(item, listened, percentage, jsonObject);
            jsonObject.put("remote", remote);
            // The auto flag separates an automatic advance from a user skip: Analytics.autoNext
            // passes true and next passes false.
            jsonObject.put("auto", autoNext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanel.track("Next", jsonObject);
    }

    public void listened(PlayableViewItem item, double listened, double percentage, boolean endedNaturally) {
        JSONObject jsonObject = getGlobalStats(item);
        try {
            addListenedTimeInfo(item, listened, percentage, jsonObject);
            // Carries the flag Analytics passes, which is true from autoNext and false from next.
            jsonObject.put("finished", endedNaturally);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanel.track("Listened", jsonObject);
    }

    public void seek(PlayableViewItem item, double startTime, double finalTime, double seekDuration, boolean back, boolean remote) {
        JSONObject jsonObject = getGlobalStats(item);
        try {
            // Times arrive in seconds from Analytics.seek, so a start of 12000 ms is sent as 12.0.
            jsonObject.put("seek_start", startTime);
            jsonObject.put("seek_end", finalTime);
            jsonObject.put("seek_duration", seekDuration);
            jsonObject.put("reverse", back);
            jsonObject.put("remote", remote);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanel.track("Seek", jsonObject);
    }

    public void reach(PlayableViewItem item, double percentage) {
        JSONObject jsonObject = getGlobalStats(item);
        try {
            // Stored as a double even though Analytics passes its int reach, so 25 becomes 25.0.
            jsonObject.put("reach", percentage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanel.track("Listen Reach", jsonObject);
    }

    private void addListenedTimeInfo(PlayableViewItem item, double listened, double percentage, JSONObject jsonObject) {
        try {
            jsonObject.put("listened_time", listened);
            jsonObject.put("listened_percentage", percentage);
            // Divided by 1000.0 to match the seconds used for listened_time, so 600000 becomes
            // 600.0.
            jsonObject.put("episode_duration", item.getDuration() / 1000.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
