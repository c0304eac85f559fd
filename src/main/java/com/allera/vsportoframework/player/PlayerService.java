package com.allera.vsportoframework.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.allera.vsportoframework.AlleRaApplication;
import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.config.VSDownloadManager;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.network.DataSource;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Service that implements the MediaPlayer. Users of these services use the {@link PlayerWrapper}
 * because it centralizes the requests.
 * <p>
 * As this is a service, you can't send messages directly it. Instead, use the {@link EventBus} and
 * call your desired methods using the {@link PlayerEvent}
 * <p>
 * Check the {@link PlayerEvent} documentation to see the supported events by the Service.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Listener that listens to {@link PlayerService} events.
     */
    public interface PlayerServiceListener {
        void onStartPlayable(PlayableViewItem playableView);

        void onStartPlayingItem();

        void onPausePlayable();

        void onStopPlayable();

        void onProgressChange(int progress);

        void onError(Error error);
    }

    public static final String ACTION_NEXT = "com.allera.vsportoframework.playerservice.next";
    public static final String ACTION_REWIND = "com.allera.vsportoframework.playerservice.rewind";
    public static final String ACTION_PLAY_PAUSE = "com.allera.vsportoframework.playerservice.play_pause";
    public static final String ACTION_STOP_CASTING = "com.allera.vsportoframework.playerservice.stop_cast";

    /**
     * Static, so it outlives each service instance. stop() sets it and start() clears it; a new
     * onCreate reads it to resume from the first playable.
     */
    protected static boolean sHasStopped = false;

    /**
     * Set only when onCreate gains audio focus and cleared in onDestroy. PlayerWrapper treats null
     * as "no player".
     */
    private static PlayerService ourInstance;
    private static final String sTag = PlayerService.class.getSimpleName();
    protected Handler mHandler;
    protected MediaPlayer mMediaPlayer;
    protected PlayableViewItem mPlayableView;
    protected boolean mHasPrepared = false;
    protected boolean mHasPlayed = false;
    protected ArrayList<PlayerServiceListener> mListeners;
    protected MediaNotificationManager mMediaNotificationManager;
    protected EventBus mEventBus;
    /**
     * Highest fraction of the duration reached so far (0..1) for the current playable. It is reset
     * to 0 for each new playable so each 25/50/75 milestone is reported once.
     */
    protected double mHigherPercentage;

    /**
     * Position just before the last seek. It is only read for logging in configMediaPlayerState.
     */
    private volatile int mCurrentPosition;

    protected static PlayerService getInstance() {
        return ourInstance;
    }

    //Audio Focus
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;


    protected int mState;

    // Indicates whether we should start playing immediately after we gain focus.
    private boolean mPlayOnFocusGain;

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    public final static float VOLUME_DUCK = 0.2f;

    // The volume we set the media player when we have audio focus.
    public final static float VOLUME_NORMAL = 1.0f;

    // Current audio focus state.
    protected int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    @Override
    public void onCreate() {
        super.onCreate();
        //Requires audio focus
        if (requestAudioFocus()) {
            ourInstance = this;
            mListeners = new ArrayList<>();
            mMediaNotificationManager = new MediaNotificationManager(this);
            addListener(mMediaNotificationManager);
            mEventBus = EventBus.getDefault();
            // EventBus rejects registering the same subscriber twice.
            if (!mEventBus.isRegistered(this)) {
                mEventBus.register(this);
            }
            mHandler = new Handler();
            mHigherPercentage = 0;
            PlayableViewItem playableItem = DataSource.getFirstPlayable();

            //If playback was stopped before, plays the first item in the list
            if (sHasStopped && playableItem != null)
                start(playableItem);

        } else if (mListeners != null) {
            for (PlayerServiceListener listener : mListeners) {
                listener.onError(new PermissionError());
            }
        }
    }

    /**
     * Requests audio focus
     *
     * @return if audio focus was granted or not
     */
    private boolean requestAudioFocus() {
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_GAIN)
            mAudioFocus = AUDIO_FOCUSED;
        return result == AudioManager.AUDIOFOCUS_GAIN;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Event Listener
     *
     * @param event to check what PlayerService will do
     */
    public void onEvent(PlayerEvent.Event event) {
        if (event instanceof PlayerEvent.Start) {
            start(((PlayerEvent.Start) event).getPlayable());
            Log.d(sTag, "Start");
        } else if (event instanceof PlayerEvent.TogglePlay) {
            togglePlay();
            Log.d(sTag, "Play/Pause");
        } else if (event instanceof PlayerEvent.Next) {
            next();
            Log.d(sTag, "Next");
        } else if (event instanceof PlayerEvent.Reverse) {
            reverse(((PlayerEvent.Reverse) event).getSeconds());
            Log.d(sTag, "Reverse");
        } else if (event instanceof PlayerEvent.Seek) {
            seekTo(((PlayerEvent.Seek) event).getNewTime());
            Log.d(sTag, "Seek");
        } else if (event instanceof PlayerEvent.AddListener) {
            addListener(((PlayerEvent.AddListener) event).getListener());
        } else if (event instanceof PlayerEvent.Play) {
            play();
        } else if (event instanceof PlayerEvent.Pause) {
            pause();
        } else if (event instanceof PlayerEvent.Stop) {
            stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() also sets sHasStopped, so any destroy of a service that got audio focus makes the
        // next onCreate start the first playable. Without focus nothing was set up to stop.
        if (mListeners != null)
            stop();
        release();
        // Unregistered after stop() so no event reaches a service that is shutting down.
        EventBus.getDefault().unregister(this);
        ourInstance = null;
    }

    /**
     * Getters
     */
    public PlayableViewItem getPlayable() {
        return mPlayableView;
    }

    public MediaNotificationManager getMediaNotificationManager() {
        return mMediaNotificationManager;
    }

    /**
     * Starts a new Playable. If it's a new track, the old one stops and starts playing the new one.
     *
     * @param playableView {@link PlayableViewItem} to play; ignored if null
     */
    public void start(PlayableViewItem playableView) {
        //Only starts another track if it's not playing already
        if (playableView != null && !playableView.equals(mPlayableView)) {
            restartPlayable(playableView);
            mHasPlayed = true;
            sHasStopped = false;
        }
    }

    /**
     * If a new playable is selected, the old one stops
     *
     * @param playableItem not null
     */
    protected void restartPlayable(PlayableViewItem playableItem) {
        // Set before the try, so if the data source fails, mPlayableView is the failed item and
        // the next playable after it starts.
        mPlayableView = playableItem;
        mHigherPercentage = 0;
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            File downloadedEpisode = VSDownloadManager.getInstance().getDownloadedContent(playableItem.getDownloadFilename());
            if (downloadedEpisode != null) {
                FileInputStream inputStream = new FileInputStream(downloadedEpisode);
                mediaPlayer.setDataSource(inputStream.getFD());
                inputStream.close();
            } else {
                mediaPlayer.setDataSource(mPlayableView.getUniqueUrl());
            }
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Preparation finishes later in onPrepared, which calls togglePlay and so starts
            // playback.
            mediaPlayer.prepareAsync();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mMediaPlayer = mediaPlayer;
            // Stays false until onPrepared runs for this player.
            mHasPrepared = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stops progress ticks for the previous item; play() posts them again.
        mHandler.removeCallbacks(UpdateSongTime);
        // mMediaPlayer is only set once the data source is in place: a failure is handled as a
        // player error, after the unused player is released.
        if (mMediaPlayer == null) {
            mediaPlayer.release();
            for (PlayerServiceListener listener : mListeners) {
                listener.onError(new PermissionError());
            }
            nextPlayable();
            return;
        }
        for (PlayerServiceListener listener : mListeners) {
            listener.onStartPlayable(playableItem);
        }
    }

    /**
     * Toggles the play. If media is playing, pause it. Else, play it.
     */
    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void play() {
        if (mMediaPlayer != null) {
            // Focus is requested on every play and abandoned by a pause that no focus loss caused,
            // so it is held only while playing or waiting for focus to return.
            boolean focusGain = requestAudioFocus();
            if (focusGain) {
                mMediaPlayer.start();
                Analytics.getInstance().started(mPlayableView);
                for (PlayerServiceListener listener : mListeners) {
                    listener.onStartPlayingItem();
                }
                // Starts the 100 ms progress loop; pause, stop and restartPlayable remove it, and so
                // does a play while it already runs.
                mHandler.removeCallbacks(UpdateSongTime);
                mHandler.postDelayed(UpdateSongTime, 100);
            } else {
                for (PlayerServiceListener listener : mListeners) {
                    listener.onError(new PermissionError());
                }
            }
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // A pause for a focus loss keeps the request, so the system calls back when focus
            // returns.
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (mAudioFocus != AUDIO_NO_FOCUS_NO_DUCK)
                am.abandonAudioFocus(this);

            // Position is read before pausing. The read can also report a listen milestone.
            Analytics.getInstance().pause(mPlayableView, getCurrentPosition());
            mMediaPlayer.pause();
            for (PlayerServiceListener listener : mListeners) {
                listener.onPausePlayable();
            }
            mHandler.removeCallbacks(UpdateSongTime);
        }
    }

    /**
     * The playable is stopped and the next will start.
     * If there's no more playable items, stop.
     */
    public void next() {
        // Position of the outgoing item, read before nextPlayable replaces mPlayableView. It needs
        // a non-null player and playable.
        Analytics.getInstance().next(mPlayableView, (int) getCurrentPosition());
        nextPlayable();
    }

    private void nextPlayable() {
        // Null means the list is exhausted, which stops the whole service.
        PlayableViewItem playableView = DataSource.nextPlayable(mPlayableView);
        if (playableView != null) {
            start(playableView);
        } else
            stop();
    }

    /**
     * Stops the player and the service
     */
    private void stop() {
        pause();
        // Abandoned here as well because pause() only abandons focus when something is playing.
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);

        for (PlayerServiceListener listener : mListeners) {
            listener.onStopPlayable();
        }
        mHandler.removeCallbacks(UpdateSongTime);

        //Forces to stop the service
        stopSelf();
        AlleRaApplication application = (AlleRaApplication) getApplicationContext();
        // Also stops the service class the application reports, which can differ from this class.
        stopService(new Intent(this, application.getServiceClass()));
        mHasPlayed = false;
        sHasStopped = true;
    }

    /**
     * @return if it's playing or not
     */
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * @return if it has played or not.
     * It's not the same if a user stops/starts.
     */
    public boolean hasPlayed() {
        return mHasPlayed;
    }


    public void seekTo(int newProgress) {
        boolean playing = isPlaying();
        // Pausing and then calling play() makes the resume request focus again and restart the
        // progress loop.
        pause();
        // Example: at 30000 ms seeking to 10000 gives -20000.
        double timeSkipped = newProgress - getCurrentPosition();
        Analytics.getInstance().seek(mPlayableView, getCurrentPosition(), newProgress, timeSkipped, false);
        seekPlayer(newProgress);
        if (playing) {
            play();
        }
    }

    /**
     * Seeks the player to the new desired position.
     *
     * @param newProgress progress in milliseconds
     */
    private void seekPlayer(int newProgress) {
        mCurrentPosition = mMediaPlayer.getCurrentPosition();
        mMediaPlayer.seekTo(newProgress);
    }

    /**
     * Sends the current playing position back in time.
     *
     * @param seconds in seconds
     */
    public void reverse(int seconds) {
        // Clamped at 0. Example: at 12000 ms with seconds = 15, newProgress is 0 and timeSkipped
        // is -12000. seekTo then logs its own seek event with the flag false.
        double newProgress = Math.max(getCurrentPosition() - (seconds * 1000), 0);
        double timeSkipped = newProgress - getCurrentPosition();
        Analytics.getInstance().seek(mPlayableView, getCurrentPosition(), newProgress, timeSkipped, true);
        seekTo((int) newProgress);
    }

    /**
     * @return current position of user, in milliseconds
     */
    public double getCurrentPosition() {
        int currentPosition = mMediaPlayer.getCurrentPosition();
        double duration = mPlayableView.getDuration();
        double currentPercentage = currentPosition / duration;
        if (currentPercentage > mHigherPercentage) {
            int percentage = 0;
            if (mHigherPercentage < .75 && currentPercentage > .75) {
                percentage = 75;
            } else if (mHigherPercentage < .5 && currentPercentage > .5) {
                percentage = 50;
            } else if (mHigherPercentage < .25 && currentPercentage > .25) {
                percentage = 25;
            }

            if (percentage > 0) {
                Analytics.getInstance().listenReach(mPlayableView, percentage);
            }
            mHigherPercentage = currentPercentage;
        }
        return currentPosition;
    }

    /**
     * Releases the mediaplayer
     */
    public void release() {
        if (mMediaPlayer != null) {
            // stop() is only called on a playing player; reset() and release() run in any state.
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Adds a new listener.
     *
     * @param listener listener to be notified of player events
     */
    public void addListener(PlayerServiceListener listener) {
        Log.d(sTag, "add listener");
        mListeners.add(listener);
    }

    /**
     * Listens for any error.
     * Notifies the listeners and skips to the next playable.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(PlayerService.class.getSimpleName(), String.format("What? - %d", what));
        for (PlayerServiceListener listener : mListeners) {
            listener.onError(new PermissionError());
        }
        // Returning false tells MediaPlayer the error was not handled, which per the platform also
        // leads it to call onCompletion.
        next();
        return false;
    }

    /**
     * Listen for whenever a new stream is ready to be played, then toggles the play.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mHasPrepared = true;
        // A freshly prepared player is not playing, so this resolves to play().
        togglePlay();
    }

    /**
     * Listens when a track is done playing. Then it skips to the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        pause();
        // Position at completion, read before nextPlayable replaces mPlayableView.
        Analytics.getInstance().autoNext(mPlayableView, getCurrentPosition());
        nextPlayable();
    }

    /**
     * Called when the audio focus of the system is updated.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(sTag, "onAudioFocusChange. focusChange=" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocus = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            // Any loss other than a transient duckable one is treated as "must pause".
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            // If we are playing, we need to reset media player by calling configMediaPlayerState
            // with mAudioFocus properly set.
            if (mState == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
                // If we don't have audio focus and can't duck, we save the information that
                // we were playing, so that we can resume playback once we get the focus back.
                mPlayOnFocusGain = true;
            }
        } else {
            Log.e(sTag, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        // Runs for every change, including ignored ones, so the volume and pause state always
        // follow mAudioFocus.
        configMediaPlayerState();
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings. If we have focus, it will
     * play normally; if we don't have focus, it will either pause the MediaPlayer or set it
     * to a low volume, depending on what is allowed by the current focus settings.
     */
    private void configMediaPlayerState() {
        Log.d(sTag, "configMediaPlayerState. mAudioFocus=" + mAudioFocus);
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck, we have to pause, remembering
            // whether we were playing so that we can resume once we get the focus back.
            mPlayOnFocusGain = isPlaying();
            pause();
        } else { // we have audio focus:
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if(mMediaPlayer != null)
                    mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK); // we'll be relatively quiet
            } else {
                if(mMediaPlayer != null)
                    mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud again
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    Log.d(sTag, "configMediaPlayerState startMediaPlayer. seeking to " +
                            mCurrentPosition);
                    // play() requests focus again and restarts the progress loop.
                    play();
                }
                mPlayOnFocusGain = false;
            }
        }
    }

    public boolean hasPrepared() {
        return mHasPrepared;
    }


    /**
     * Controlling update of timer
     */
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                for (PlayerServiceListener listener : mListeners) {
                    listener.onProgressChange((int) getCurrentPosition());
                }
            }
            // Reschedules itself even while paused; progress is only reported while playing.
            mHandler.postDelayed(this, 100);
        }
    };

    public interface Error {
        String getMessage();
    }

    /**
     * Inner class, so each instance keeps a reference to the service. It is sent for both focus
     * refusals and MediaPlayer errors.
     */
    public class PermissionError implements Error {

        @Override
        public String getMessage() {
            return "Permission not granted";
        }
    }
}
