/*
 * Drives one listening session through the UI and then checks the stored analytics: Google
 * Analytics hits are read from its database's hits2 table and Mixpanel events from its events
 * table, then counted by substring or read as JSON properties. The session picks an episode,
 * expands the player, pauses and resumes, rewinds, seeks, skips to the next item, lets that one
 * end so the feed advances by itself, collapses the player and pauses the activity.
 */
package com.allera.vsportoframework;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.SeekBar;

import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.fragments.PlayerPageFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 22: the app's events reach both Google Analytics trackers and Mixpanel, as the libraries
 * queue them in their own databases.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Returns column 0 of each row URL-decoded as UTF-8, so encoded text such as spaces matches
     * the plain strings the assertions use; a missing database file gives an empty list, not an
     * error.
     */
    private static List<String> rows(String database, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        File file = RuntimeEnvironment.getApplication().getDatabasePath(database);
        if (file.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery(query, null)) {
                while (cursor.moveToNext()) {
                    rows.add(URLDecoder.decode(cursor.getString(0), "UTF-8"));
                }
            }
            db.close();
        }
        return rows;
    }

    private static List<String> hits() throws Exception {
        return rows("google_analytics_v4.db", "SELECT hit_string FROM hits2");
    }

    /**
     * Keeps only events whose "event" name equals the argument and returns their "properties"
     * objects in stored order, so get(0) is the earliest.
     */
    private static List<JSONObject> mixpanel(String event) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String row : rows("mixpanel", "SELECT data FROM events")) {
            JSONObject json = new JSONObject(row);
            if (json.getString("event").equals(event)) {
                events.add(json.getJSONObject("properties"));
            }
        }
        return events;
    }

    /**
     * Counts the hits that contain every given part; with no parts, every hit counts.
     */
    private static long count(List<String> hits, String... parts) {
        return hits.stream().filter(hit -> {
            for (String part : parts) {
                if (!hit.contains(part)) {
                    return false;
                }
            }
            return true;
        }).count();
    }

    @Test
    public void eventsReachBothTrackersAndMixpanel() throws Exception {
        MainActivity activity = mHost.launchAndPlay();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        PlayerPageFragment page = AppHost.fragment(activity.getSupportFragmentManager(), PlayerPageFragment.class);
        SeekBar seekBar = (SeekBar) page.getView().findViewById(R.id.episode_seek_bar);

        AppHost.click(AppHost.row(activity, 1));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // Forty seconds of playback; against the 120 s duration checked below, this passes a
        // quarter of the episode, and the Paused event must report about 40 s.
        AppHost.idleFor(40000);
        // The first click pauses and the second resumes.
        AppHost.click(page.getView().findViewById(R.id.play_pause_image_button));
        AppHost.click(page.getView().findViewById(R.id.play_pause_image_button));
        AppHost.click(page.getView().findViewById(R.id.reverse_image_button));
        // Acts as a user drag to 100 s, about 83% of the 120 s episode, so the 75% reach is
        // passed.
        page.onProgressChanged(seekBar, 100000, true);
        AppHost.idleFor(500);
        AppHost.click(page.getView().findViewById(R.id.next_image_button));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        // 179 s is near the end of the next item, as the Auto Next listened_time of about 180 s
        // shows, so it finishes and the feed advances by itself.
        page.onProgressChanged(seekBar, 179000, true);
        AppHost.idleFor(2000);
        AppHost.waitFor(PlayerWrapper::isPlaying);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        AppHost.idleFor(1000);
        mHost.activityController.pause();

        // Polls until both Listened events and four Player Minimized hits are stored, because the
        // rows are read back from the libraries' databases and not from the tracking calls.
        AppHost.waitFor(() -> mixpanel("Listened").size() == 2 && count(hits(), "ea=Player Minimized") == 4);
        List<String> hits = hits();
        // Each check runs once per tracker id, so every event must reach both trackers.
        for (String tracker : new String[]{"tid=UA-00000000-1", "tid=UA-00000000-2"}) {
            assertEquals(1, count(hits, tracker, "ec=All", "ea=App Loaded"));
            assertTrue(count(hits, tracker, "t=screenview", "cd=FEED") > 0);
            assertEquals(1, count(hits, tracker, "ea=Select Episode"));
            assertTrue(count(hits, tracker, "ec=Episode", "ea=Started", "el=Opening Night") > 0);
            assertTrue(count(hits, tracker, "ec=Show", "ea=Started", "el=Tiger Talk") > 0);
            assertTrue(count(hits, tracker, "ec=Episode", "ea=Paused", "el=Opening Night", "ev=4") > 0);
            assertEquals(1, count(hits, tracker, "ec=Episode", "ea=Rewind"));
            assertEquals(1, count(hits, tracker, "ec=Episode", "ea=Listened 25", "el=Opening Night"));
            assertEquals(1, count(hits, tracker, "ec=Episode", "ea=Listened 75", "el=Opening Night"));
            assertEquals(1, count(hits, tracker, "ec=Episode", "ea=Next", "el=Opening Night"));
            assertEquals(1, count(hits, tracker, "ec=Episode", "ea=Auto Next", "el=Match Day"));
            assertEquals(1, count(hits, tracker, "ea=Player Maximized"));
        }

        // Index 1 is the second start, the clicked episode; index 0 is the live item that started
        // by itself at launch.
        JSONObject started = mixpanel("Started").get(1);
        assertEquals("1", started.getString("channel_id"));
        assertEquals("Tiger Sports Radio", started.getString("channel_name"));
        assertEquals(101, started.getInt("episode_id"));
        assertEquals("Tiger Talk", started.getString("show_name"));
        assertTrue(mixpanel("Started").get(0).getBoolean("is_live"));
        assertEquals(40.0, mixpanel("Paused").get(0).getDouble("listened_time"), 3);
        assertEquals(120.0, mixpanel("Paused").get(0).getDouble("episode_duration"), 0.001);
        assertTrue(mixpanel("Seek").stream().anyMatch(seek -> seek.optBoolean("reverse")));
        assertEquals(3, mixpanel("Listen Reach").size());
        JSONObject autoNext = mixpanel("Next").get(1);
        assertTrue(autoNext.getBoolean("auto"));
        assertEquals(180.0, autoNext.getDouble("listened_time"), 1);
        assertTrue(mixpanel("Listened").get(1).getBoolean("finished"));
    }
}
