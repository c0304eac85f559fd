/*
 * Turns taps on the media notification into player events posted on the default EventBus. Each
 * action string matches one that MediaNotificationManager registers and attaches to a button.
 * Rewind and play/pause only go through once PlayerWrapper reports a prepared player. Stop posts
 * an event while the service is running; otherwise it stops the service and clears the
 * notifications itself.
 */
package com.allera.vsportoframework.player;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allera.vsportoframework.AlleRaApplication;

import de.greenrobot.event.EventBus;

public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * The default bus is shared across the process, so posts here reach any subscriber registered
     * on it elsewhere.
     */
    private final EventBus mEventBus;

    public NotificationActionReceiver() {
        mEventBus = EventBus.getDefault();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The cast assumes the application class is AlleRaApplication, which supplies the service
        // class and the running check used by stop.
        AlleRaApplication application = (AlleRaApplication) context.getApplicationContext();

        String action = intent.getAction();
        Log.d(NotificationActionReceiver.class.getSimpleName(), "Received intent with action " + action);
        switch (action) {
            // next
            case ACTION_NEXT:
                mEventBus.post(PlayerEvent.Next());
                break;
            // rewind
            case ACTION_REWIND:
                if (PlayerWrapper.hasPrepared()) {
                    // Asks for a 15 second jump back; Reverse carries its amount in seconds.
                    mEventBus.post(PlayerEvent.Reverse(15));
                }
                break;
            //play/pause
            case ACTION_PLAY_PAUSE:
                if (PlayerWrapper.hasPrepared()) {
                    mEventBus.post(PlayerEvent.TogglePlay());
                }
                break;
            //stop
            case ACTION_STOP_CAST:
                // A running service gets a Stop event so it can shut down itself; otherwise
                // nothing would handle the event.
                if (application.isMyServiceRunning(application.getServiceClass())) {
                    mEventBus.post(PlayerEvent.Stop());
                } else{
                    //stop the service directly
                    Intent playerIntent = new Intent(context, application.getServiceClass());
                    // If no service is running, the notification can still be left on screen, so
                    // the service is stopped directly and all notifications from the app are
                    // cleared here.
                    context.stopService(playerIntent);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                }

                break;
            default:
                Log.d(NotificationActionReceiver.class.getSimpleName(), "Unknown intent ignored. Action=" + action);
        }
    }

    /**
     * These strings are both the intent actions and the switch labels, so changing one changes
     * what the notification buttons send and what this receiver handles.
     */
    public static final String ACTION_NEXT = "com.allera.vsportoframework.playerservice.next";
    public static final String ACTION_REWIND = "com.allera.vsportoframework.playerservice.rewind";
    public static final String ACTION_PLAY_PAUSE = "com.allera.vsportoframework.playerservice.play_pause";
    public static final String ACTION_STOP_CAST = "com.allera.vsportoframework.playerservice.stop_cast";

}
