/*
 * Static queries and notification toggles over the running player service, reached through its
 * static instance. Each method reads that instance once; when no service exists, the queries
 * return false or null and the notification calls do nothing.
 */
package com.allera.vsportoframework.player;

import com.allera.vsportoframework.models.PlayableViewItem;

/**
 * Wrapper between {@link PlayerService} and all the features that it can provide
 */
public class PlayerWrapper {


    public static boolean hasPlayed() {
        PlayerService playerService = PlayerService.getInstance();
        // Set when a different playable starts and cleared by stop, so this stays true across
        // pauses.
        return playerService != null && playerService.hasPlayed();
    }

    public static boolean hasPrepared() {
        PlayerService playerService = PlayerService.getInstance();
        // Reset when a new player is built and set once its async prepare completes, so false
        // while buffering.
        return playerService != null && playerService.hasPrepared();
    }

    public static boolean isPlaying() {
        PlayerService playerService = PlayerService.getInstance();
        return playerService != null && playerService.isPlaying();
    }

    public static PlayableViewItem getCurrentPlayable() {
        PlayerService playerService = PlayerService.getInstance();
        return playerService != null ? playerService.getPlayable() : null;
    }

    public static void showNotification() {
        PlayerService playerService = PlayerService.getInstance();
        if (playerService != null) {
            // The service publishes its instance in the same onCreate branch that creates this
            // manager, so a non-null service has one.
            MediaNotificationManager notificationManager = playerService.getMediaNotificationManager();
            notificationManager.startNotification();
        }
    }

    public static void hideNotification() {
        PlayerService playerService = PlayerService.getInstance();
        if (playerService != null) {
            MediaNotificationManager notificationManager = playerService.getMediaNotificationManager();
            notificationManager.stopNotification();
        }
    }
}
