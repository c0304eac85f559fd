/*
 * Unit checks for three rules, with no activity launched: how Episode labels its air date relative
 * to now, how AirDateTypeAdapter parses the API's date strings through Gson, and how VSCache's
 * download list treats duplicates and removal. The label cases sit just inside day boundaries, so
 * they show whether elapsed time is floored to whole days.
 */
package com.allera.vsportoframework;

import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.models.Episode;
import com.allera.vsportoframework.network.AirDateTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the feed and downloads rest on: air date labels, the API's dates, the download list.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds an episode aired daysAgo whole days plus extraMillis before now and returns its
     * label.
     */
    private static String label(long daysAgo, long extraMillis) {
        Episode episode = new Episode();
        episode.setAirDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - extraMillis));
        return episode.getFormattedAirDate();
    }

    @Test
    public void airDateLabelsCountWholeDays() {
        // 23 hours ago is still Today and 6 days 23 hours is still 6d, so elapsed time is floored
        // to whole days. From 7 days on, the label becomes a three-letter month and a one- or
        // two-digit day.
        assertEquals(" \u2022 Today", label(0, TimeUnit.HOURS.toMillis(23)));
        assertEquals(" \u2022 1d", label(1, 0));
        assertEquals(" \u2022 6d", label(6, TimeUnit.HOURS.toMillis(23)));
        assertTrue(label(7, 0).matches(" \u2022 [A-Z][a-z]{2} \\d{1,2}"));
    }

    @Test
    public void theApiDatesAreReadAsUtcAndBadOnesRejected() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new AirDateTypeAdapter()).create();
        Episode episode = gson.fromJson("{\"air_date\": \"2016-03-01T18:30:00Z\"}", Episode.class);
        // The trailing Z is read as UTC, so the millisecond value is the same in any device time
        // zone.
        assertEquals(1456857000000L, episode.getAirDate().getTime());
        try {
            // Unparseable text raises JsonParseException instead of yielding a null date.
            gson.fromJson("{\"air_date\": \"yesterday\"}", Episode.class);
            throw new AssertionError("accepted a bad date");
        } catch (JsonParseException expected) {
            // Retrofit reports it as a failed load
        }
    }

    @Test
    public void theDownloadListKeepsEachNameOnceAndRemovesOnlyTheOneAsked() {
        VSCache cache = VSCache.getInstance();
        // The cache is a singleton, so the list is cleared before checking.
        cache.clearDownloads();
        // add returns true only when the name is new; a duplicate is refused and returns false.
        assertTrue(cache.addDownloadedFile("1.mp3"));
        assertFalse(cache.addDownloadedFile("1.mp3"));
        assertTrue(cache.addDownloadedFile("2.mp3"));
        // With a name, clearDownloads removes only that entry and leaves 2.mp3 alone.
        cache.clearDownloads("1.mp3");
        assertEquals(Arrays.asList("2.mp3"), cache.getDownloadedFiles());
        assertFalse(cache.isDownloadOnDisk("1.mp3"));
    }
}
