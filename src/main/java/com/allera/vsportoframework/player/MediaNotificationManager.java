/*
 * Keeps a foreground media notification in step with playback for a PlayerService.
 * startNotification registers the action receiver on the first showing, then builds and posts the
 * notification. Player callbacks rebuild it only while it is showing, and onStopPlayable takes it
 * down. After the first build, each rebuild reuses the same RemoteViews, so buttons, texts and
 * artwork are rewritten in place, and a later image callback can post it again. Button taps go out
 * as broadcasts carrying the NotificationActionReceiver actions, which that receiver turns into
 * player events.
 */
package com.allera.vsportoframework.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.models.Live;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.network.VolleyQueue;
import com.allera.vsportoframework.views.MainActivity;

public class MediaNotificationManager implements PlayerService.PlayerServiceListener {

    private static final int REQUEST_CODE = 100;
    /**
     * The same id is used for notify, startForeground and every later update, so each rebuild
     * replaces the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 432;
    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    /**
     * Opens MainActivity through a back stack built by TaskStackBuilder, so pressing back from it
     * follows MainActivity's declared parent stack.
     */
    private final PendingIntent mAppIntent;

    private final PlayerService mService;

    private final NotificationManager mNotificationManager;
    /**
     * Holds the last built notification; while it is set, buildNotification reuses its views
     * instead of creating new ones.
     */
    private Notification mNotification;
    private final NotificationActionReceiver mNotificationReceiver;
    private final PendingIntent mPlayPauseIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private final PendingIntent mStopServicePendingIntent;
    private final Bitmap mPlaceHolder;
    /**
     * True between startNotification and stopNotification; the player callbacks and the image
     * callback only repost while it holds.
     */
    private boolean mShowing;

    public MediaNotificationManager(PlayerService service) {
        mService = service;
        mNotificationReceiver = new NotificationActionReceiver();
        mPlaceHolder = BitmapFactory.decodeResource(mService.getResources(),
                R.drawable.ic_stat_v);

        mNotificationManager = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);

        // The four broadcasts share request code 0 and flags 0 but differ in action, so Android
        // keeps them as four separate PendingIntents.
        Intent playPauseTrackIntent = new Intent();
        playPauseTrackIntent.setAction(NotificationActionReceiver.ACTION_PLAY_PAUSE);
        mPlayPauseIntent = PendingIntent.getBroadcast(mService.getApplicationContext(),0 , playPauseTrackIntent, 0);

        Intent previousTrackIntent = new Intent();
        previousTrackIntent.setAction(NotificationActionReceiver.ACTION_REWIND);
        mPreviousIntent = PendingIntent.getBroadcast(mService.getApplicationContext(), 0, previousTrackIntent, 0);

        Intent nextTrackIntent = new Intent();
        nextTrackIntent.setAction(NotificationActionReceiver.ACTION_NEXT);
        mNextIntent = PendingIntent.getBroadcast(mService.getApplicationContext(),0, nextTrackIntent, 0);

        Intent stopServiceIntent = new Intent();
        stopServiceIntent.setAction(NotificationActionReceiver.ACTION_STOP_CAST);
        mStopServicePendingIntent = PendingIntent.getBroadcast(mService.getApplicationContext(),0, stopServiceIntent, 0);

        Intent notificationIntent = new Intent(mService.getApplicationContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mService);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        mAppIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT );

        // Clears any notifications this app left behind before this manager posts its own.
        mNotificationManager.cancelAll();
    }

    public void startNotification() {

        PlayableViewItem playableView = PlayerWrapper.getCurrentPlayable();

        // stopNotification unregisters the receiver, so it is registered once per showing.
        if (!mShowing) {
            IntentFilter filter = new IntentFilter(NotificationActionReceiver.ACTION_PLAY_PAUSE);
            filter.addAction(NotificationActionReceiver.ACTION_REWIND);
            filter.addAction(NotificationActionReceiver.ACTION_NEXT);
            filter.addAction(NotificationActionReceiver.ACTION_STOP_CAST);
            mService.registerReceiver(mNotificationReceiver, filter);
        }
        setupNotification(playableView);
        // Set only after the first build, so an image response delivered at once during that build
        // does not post; setupNotification posts right after anyway.
        mShowing = true;
    }

    private void setupNotification(PlayableViewItem playableView){
        mNotification = buildNotification(playableView);
        showNotification();

    }

    private void showNotification(){
        // The null check covers a call after stopNotification has cleared the notification, such
        // as a late image response.
        if (mNotification != null) {
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            // Calling startForeground again with the same id and the updated notification keeps
            // the service in the foreground and refreshes what is shown.
            mService.startForeground(NOTIFICATION_ID, mNotification);
        }
    }

    public void stopNotification() {
        // Cleared first, so an image response that arrives after this will not post the
        // notification again.
        mShowing = false;
        try {
            // Passing true also removes the notification that startForeground put up.
            mService.stopForeground(true);
            // Throws IllegalArgumentException if the receiver is not registered; when that
            // happens, the next line is skipped and mNotification keeps its last value.
            mService.unregisterReceiver(mNotificationReceiver);
            mNotification = null;
        } catch (IllegalArgumentException ex){
            // ignore if the receiver is not registered.
        }
    }


    /**
     * VISIBILITY_PUBLIC below needs Lollipop, which is why the method is marked for that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification buildNotification(PlayableViewItem playableView){

        // The builder's settings only reach a notification on the first build; later builds reuse
        // the cached notification and never call build.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService.getApplicationContext());
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_v);
        // Show controls on lock screen even when user hides sensitive content.
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setContentIntent(mAppIntent);

        //remote views
        RemoteViews notificationView;
        RemoteViews bigNotificationView;
        Notification notification;

        // view cache
        if (mNotification != null){
            // Reusing these RemoteViews means anything not set again below, such as a visibility
            // or an image from an earlier item, carries over to this build.
            notificationView = mNotification.contentView;
            bigNotificationView = mNotification.bigContentView;
            notification = mNotification;
        } else {
            notificationView = new RemoteViews(mService.getPackageName(), R.layout.notification_custom_layout);
            bigNotificationView = new RemoteViews(mService.getPackageName(), R.layout.notification_custom_expanded_layout);
            notificationBuilder.setContent(notificationView);
            notification = notificationBuilder.build();
        }

        // The play button shows the pause icon while playing and the play icon otherwise, on both
        // views, so it always offers the opposite action.
        if (PlayerWrapper.isPlaying()) {
            notificationView.setImageViewResource(R.id.notification_base_play, R.drawable.ic_av_pause_notification);
            bigNotificationView.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_av_pause_notification);
        } else {
            notificationView.setImageViewResource(R.id.notification_base_play, R.drawable.ic_av_play_notification);
            bigNotificationView.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_av_play_notification);
        }

        if (playableView != null){
            // text lines
            bigNotificationView.setTextViewText(R.id.notification_expanded_base_line_one, playableView.getItemTitle());
            bigNotificationView.setTextViewText(R.id.notification_expanded_base_line_two, playableView.getItemDescription());
            bigNotificationView.setTextViewText(R.id.notification_expanded_base_line_three, playableView.getShowName());
            notificationView.setTextViewText(R.id.notification_base_line_one, playableView.getItemTitle());
            notificationView.setTextViewText(R.id.notification_base_line_two, playableView.getShowName());

            // next
            bigNotificationView.setViewVisibility(R.id.notification_expanded_base_next , View.VISIBLE);
            bigNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_play, mPlayPauseIntent);
            bigNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_next, mNextIntent);

            // previous
            if (!(playableView instanceof Live)) {
                bigNotificationView.setViewVisibility(R.id.notification_expanded_base_previous, View.VISIBLE);
                bigNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, mPreviousIntent);
            } else {
                bigNotificationView.setViewVisibility(R.id.notification_expanded_base_previous, View.GONE);
                bigNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, null);
            }

            // small notification
            notificationView.setViewVisibility(R.id.notification_base_next , View.VISIBLE);
            notificationView.setOnClickPendingIntent(R.id.notification_base_play, mPlayPauseIntent);
            notificationView.setOnClickPendingIntent(R.id.notification_base_next, mNextIntent);

            // stop cast
            bigNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, mStopServicePendingIntent);
            notificationView.setOnClickPendingIntent(R.id.notification_base_collapse, mStopServicePendingIntent);

            // image
            VolleyQueue.getInstance(mService).getRequestQueue().cancelAll(mService.getApplicationContext());

            ImageLoader imageLoader = VolleyQueue.getInstance(mService).getImageLoader();
            if (playableView.getItemImage() != null) {
                final RemoteViews bigView = bigNotificationView;
                final RemoteViews smallView = notificationView;
                // Volley calls onResponse at once with the cached bitmap, or with null if it is
                // not cached; later it calls again with the loaded bitmap. A first call with null
                // shows the placeholder, and the second call swaps in the artwork and posts again.
                imageLoader.get(playableView.getItemImage().getNotificationUrl(),
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "Image Load Error: " + error.getMessage());
                                bigView.setImageViewBitmap(R.id.notification_expanded_base_image, mPlaceHolder);
                                smallView.setImageViewBitmap(R.id.notification_base_image, mPlaceHolder);
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                Bitmap bitmap = null;
                                if (response.getBitmap() != null) {
                                    bitmap = response.getBitmap();
                                } else {
                                    bitmap = mPlaceHolder;
                                }

                                bigView.setImageViewBitmap(R.id.notification_expanded_base_image, bitmap);
                                smallView.setImageViewBitmap(R.id.notification_base_image, bitmap);
                                // Only reposts while showing, so a download that finishes after
                                // the notification was stopped does not bring it back.
                                if (mShowing){
                                    showNotification();
                                }
                            }
                        });

            } else {
                // Items without an image get the placeholder, so a reused view does not keep the
                // previous item's artwork.
                bigNotificationView.setImageViewBitmap(R.id.notification_expanded_base_image, mPlaceHolder);
                notificationView.setImageViewBitmap(R.id.notification_base_image, mPlaceHolder);
            }
        }
        // Set on every build because the builder used here only sets the small content view.
        notification.bigContentView = bigNotificationView;
        // Ongoing and no-clear stop the user from swiping the notification away while the service
        // runs in the foreground.
        notification.flags = Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;


        return notification;
    }

    @Override
    public void onStartPlayable(PlayableViewItem playable) {
        // Each callback only refreshes a notification that is already shown; none of them brings
        // it up on its own.
        if (mShowing) {
            startNotification();
        }
    }
    @Override
    public void onStartPlayingItem() {
        if (mShowing) {
            startNotification();
        }
    }

    @Override
    public void onProgressChange(int newProgress) {

    }

    @Override
    public void onPausePlayable() {
        if (mShowing) {
            startNotification();
        }
    }

    @Override
    public void onError(PlayerService.Error error) {

    }

    @Override
    public void onStopPlayable() {

        // Runs even when nothing is showing; stopNotification catches the error from unregistering
        // a receiver that is not registered.
        stopNotification();

    }
}
