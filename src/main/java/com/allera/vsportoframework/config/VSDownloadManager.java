/*
 * Wraps the platform DownloadManager to fetch files into the app's external Downloads directory,
 * and keeps VSCache's filename list in step with the files on disk. queueDownload skips names that
 * VSCache already records, and saveDownloadToCache records a finished download by its id. The
 * clear methods delete files and then drop the matching cache entries. initialize must be called
 * first, because it captures the Context used for directory lookups and obtains the system
 * download service.
 */
package com.allera.vsportoframework.config;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class VSDownloadManager {

    private static VSDownloadManager sInstance;

    private static Context sContext;
    private static DownloadManager sDownloadManager;

    public static void initialize(Context context) {
        if (sInstance == null) {
            sContext = context;
            sInstance = new VSDownloadManager(context);
        }
    }

    public static VSDownloadManager getInstance() {
        return sInstance;
    }

    private VSDownloadManager(Context context){
         sDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void queueDownload(String fromPath, String toPath) {

        // Only VSCache's record is checked, not the file itself, so a recorded name never triggers
        // a new request.
        if (!VSCache.getInstance().isDownloadOnDisk(toPath)) {

            DownloadManager.Request requestedContent = new DownloadManager.Request(Uri.parse(fromPath));
            // toPath becomes the file name inside the app-specific Downloads folder, the same name
            // that getDownloadedContent and VSCache later look up.
            requestedContent.setDestinationInExternalFilesDir(sContext, Environment.DIRECTORY_DOWNLOADS, toPath);
            sDownloadManager.enqueue(requestedContent);

        }
    }

    /**
     * Returns null when the directory is missing, when a running download's local filename ends
     * with this name, or when no file's name matches exactly.
     */
    public File getDownloadedContent(String filename) {
        File downloadedContent = null;

        File downloadDirectory = sContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (downloadDirectory.exists() && !isDownloadingContent(filename)) {

            for (File file: downloadDirectory.listFiles()) {
                if (file.getName().equals(filename)) {
                    downloadedContent = file;
                    break;
                }
            }
        }

        return downloadedContent;
    }

    public boolean isDownloadingContent(String filename) {
        boolean isDownloadRunning = false;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = sDownloadManager.query(query);

        // Only STATUS_RUNNING rows are scanned. The check is a suffix match because
        // COLUMN_LOCAL_FILENAME holds a full path, so ".../Download/12.mp3" matches "12.mp3".
        while(cursor.moveToNext()) {

            String cursorFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            if (cursorFilename != null && cursorFilename.endsWith(filename)) {
                isDownloadRunning = true;
                break;
            }
        }
        cursor.close();

        return isDownloadRunning;
    }

    public void clearDownloads(String filename) {
        File downloadDirectory = sContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (downloadDirectory.exists()) {

            for (File file: downloadDirectory.listFiles()) {
                if (file.getName().equals(filename)) {
                    file.delete();

                    // The cache entry is removed only when a file with that name was actually
                    // found on disk.
                    VSCache.getInstance().clearDownloads(filename);
                }
            }
        }
    }

    public void clearDownloads() {
        File downloadDirectory = sContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (downloadDirectory.exists()) {

            for (File file: downloadDirectory.listFiles()) {
                file.delete();
            }
        }

        // Runs even when the directory does not exist, so the cache list is always emptied.
        VSCache.getInstance().clearDownloads();
    }

    /**
     * Looks up one download by id. On STATUS_SUCCESSFUL, it keeps the text after the last '/' (for
     * example, "/x/Download/12.mp3" gives "12.mp3"), records that name in VSCache and returns it.
     * Any other status, a missing row or a null path returns null.
     */
    public String saveDownloadToCache(long downloadId) {
        String downloadedFilename = null;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = sDownloadManager.query(query);

        if(cursor.moveToFirst() && cursor.getCount() > 0) {

            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            if (status == DownloadManager.STATUS_SUCCESSFUL) {

                String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                if (file != null) {
                    downloadedFilename = file.substring(file.lastIndexOf("/") + 1);

                    VSCache.getInstance().addDownloadedFile(downloadedFilename);
                }

            } else {
                int errorReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            }
        }
        cursor.close();

        return downloadedFilename;
    }
}
