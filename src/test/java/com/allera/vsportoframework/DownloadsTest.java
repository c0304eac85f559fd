/*
 * Runs a download through a shadowed DownloadManager: the test marks the queued request running
 * and then successful, creates its empty file and sends the completion broadcast, and the feed row
 * must move from add to progress to remove. HostDownloadManager answers the app's queries with a
 * cursor built from those shadow requests, so the app sees the statuses the test sets. The
 * downloaded episode must then play from its file, and removing it deletes the file and the cache
 * entry.
 */
package com.allera.vsportoframework;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import com.allera.vsportoframework.config.Setup;
import com.allera.vsportoframework.config.VSCache;
import com.allera.vsportoframework.models.User;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 21: a signed-in user downloads an episode, plays it from the file and removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.HostDownloadManager.class)
public class DownloadsTest {

    /**
     * The device's DownloadManager, which lists each request with its status and local file.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Query keeps its status filter in a private field that is read by reflection; null
            // means no status filter.
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME});
            // Scans ids up to and including the request count, so ids numbered from 0 or from 1
            // are both covered; missing ids are skipped.
            for (long id = 0; id <= getRequestCount(); id++) {
                ShadowRequest request = getRequest(id) == null ? null : Shadow.extract(getRequest(id));
                // Only the first requested id is compared. Status constants are bit flags, so a
                // filter of RUNNING|SUCCESSFUL (2|8 = 10) matches a successful request because 10
                // & 8 is 8.
                if (request != null && (ids == null || ids[0] == id)
                        && (statuses == null || (statuses & request.getStatus()) != 0)) {
                    // The reason is always 0, and the local filename is the request's destination
                    // path.
                    cursor.addRow(new Object[]{id, request.getStatus(), 0, request.getDestination().getPath()});
                }
            }
            return cursor;
        }
    }

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void aDownloadedEpisodePlaysFromItsFileUntilRemoved() throws Exception {
        // Set before launch so the feed is drawn for a signed-in user.
        VSCache.getInstance().setUser(new Gson().fromJson("{\"key\": \"k1\", \"username\": \"fan\"}", User.class));
        MainActivity activity = mHost.launchAndPlay();
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        HostDownloadManager host = Shadow.extract(downloads);

        // a live stream has no download
        assertFalse(AppHost.row(activity, 0).findViewById(R.id.download_indicator_layout).isShown());
        AppHost.click(AppHost.row(activity, 1).findViewById(R.id.download_indicator_add_view));
        assertTrue(AppHost.row(activity, 1).findViewById(R.id.download_indicator_progress_view).isShown());
        long id = 0;
        // Finds the id the app's request got by scanning upward from 0.
        while (host.getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(host.getRequest(id));
        assertEquals(Setup.getEpisodeAudio() + "101/", request.getUri().toString());
        File file = new File(request.getDestination().getPath());
        assertEquals(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "101.mp3"), file);

        // the download runs, then completes
        request.setStatus(DownloadManager.STATUS_RUNNING);
        AppHost.idleFor(100);
        // Creates the destination file before success is reported, so isDownloadOnDisk can find
        // it.
        new FileOutputStream(file).close();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Addressed to the app's own package and carrying the request id, so the app's completion
        // receiver can look up that download.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(context.getPackageName()));
        AppHost.idleFor(100);
        assertTrue(VSCache.getInstance().isDownloadOnDisk("101.mp3"));
        assertTrue(AppHost.row(activity, 1).findViewById(R.id.download_indicator_remove_view).isShown());

        AppHost.click(AppHost.row(activity, 1));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        assertEquals("Opening Night", PlayerWrapper.getCurrentPlayable().getItemTitle());
        // Not playing from the remote episode URL shows that playback comes from the downloaded
        // file.
        assertFalse(mHost.playsFrom(Setup.getEpisodeAudio() + "101/"));

        AppHost.click(AppHost.row(activity, 1).findViewById(R.id.download_indicator_remove_view));
        assertFalse(file.exists());
        assertFalse(VSCache.getInstance().isDownloadOnDisk("101.mp3"));
        assertTrue(AppHost.row(activity, 1).findViewById(R.id.download_indicator_add_view).isShown());
    }
}
