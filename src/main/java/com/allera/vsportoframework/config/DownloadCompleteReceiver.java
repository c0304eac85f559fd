package com.allera.vsportoframework.config;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allera.vsportoframework.views.fragments.FeedListFragment;

/**
 * Receives DownloadManager's completion broadcast: records the finished file in VSCache and tells
 * the feed to redraw its rows.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        VSDownloadManager.getInstance().saveDownloadToCache(downloadId);
        context.sendBroadcast(new Intent(FeedListFragment.ON_COMPLETE_DOWNLOAD_ACTION));
    }
}
