/*
 * Defines the commands and requests passed over the event bus to the player, each as its own small
 * class with a static factory. Most events carry no data; Reverse holds seconds, Seek a new time,
 * Start the item to play, and AddListener a PlayerService listener. NotificationActionReceiver
 * posts Next, Reverse, TogglePlay and Stop from this set.
 */
package com.allera.vsportoframework.player;

import com.allera.vsportoframework.models.PlayableViewItem;

public class PlayerEvent {

    /**
     * Marker type shared by every event here; it has no methods.
     */
    public interface Event {}

    //Public Methods
    public static TogglePlay TogglePlay() {
        return new TogglePlay();
    }

    public static Reverse Reverse(int amount) {
        return new Reverse(amount);
    }

    public static Seek Seek(int newTime) {
        return new Seek(newTime);
    }

    public static Next Next() {
        return new Next();
    }

    public static Play Play() {
        return new Play();
    }

    public static Pause Pause() {
        return new Pause();
    }
    public static Stop Stop() {
        return new Stop();
    }

    public static AddListener AddListener(PlayerService.PlayerServiceListener listener) {
        return new AddListener(listener);
    }

    public static Start Start(PlayableViewItem playableView) {
        return new Start(playableView);
    }


    /**
     * Carries a listener to register with PlayerService, such as the notification manager.
     */
    public static class AddListener implements Event {
        private PlayerService.PlayerServiceListener mListener;

        public AddListener(PlayerService.PlayerServiceListener listener){
            mListener = listener;
        }

        public PlayerService.PlayerServiceListener getListener(){
            return mListener;
        }
    }
    /**
     * Carries the item to begin playing; it may be null, as nothing here checks it.
     */
    public static class Start implements Event {
        private PlayableViewItem mPlayable;

        public Start(PlayableViewItem playableViewItem){
            mPlayable  = playableViewItem;
        }

        public PlayableViewItem getPlayable() {
            return mPlayable;
        }
    }


    public static class Stop implements Event {}

    public static class Pause implements Event {}

    public static class Play implements Event {}

    public static class Next implements Event {}

    public static class TogglePlay implements Event {}

    /**
     * The amount is in seconds; the notification receiver sends 15.
     */
    public static class Reverse implements Event {
        private int mSeconds;

        public Reverse(int seconds){
            mSeconds = seconds;
        }

        public int getSeconds() {
            return mSeconds;
        }
    }

    /**
     * Carries the target time for a seek; its unit is not fixed here.
     */
    public static class Seek implements Event {
        private int mNewTime;

        public Seek(int newTime){
            mNewTime = newTime;
        }

        public int getNewTime() {
            return mNewTime;
        }
    }

}
