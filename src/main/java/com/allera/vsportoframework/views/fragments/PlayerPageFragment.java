/*
 * Full player page that mirrors the shared player's state and sends the user's commands back over
 * the event bus. Player state arrives through PlayerServiceListener callbacks for start, playing,
 * pause, stop and progress, while onActivityCreated replays the current state from PlayerWrapper
 * for a page created mid-playback. setupViews binds an item and configures the controls once per
 * item, guarded by mHasSetup, which onStartPlayable and onProgressChange clear when the item
 * changes. Button clicks and user seeks are posted as PlayerEvent messages, and the down action
 * and stop are passed to the PlayerPageListener.
 */
package com.allera.vsportoframework.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.models.Live;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.player.PlayerEvent;
import com.allera.vsportoframework.player.PlayerService;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.holders.PlayableViewHolder;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

public class PlayerPageFragment extends Fragment implements PlayerService.PlayerServiceListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public interface PlayerPageListener {
        public void onSelectDownAction();
        public void onStopPlaying();
    }

    /**
     * Item currently shown; onProgressChange compares it by reference with PlayerWrapper's current
     * playable to detect a change of item.
     */
    protected PlayableViewItem mPlayableView;
    protected PlayableViewHolder mPlayableViewHolder;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected ImageButton mReverseImageButton;
    protected ImageButton mPlayPauseImageButton;
    protected ImageButton mNextImageButton;
    protected SeekBar mProgressSeekBar;
    protected ImageButton mDownActionImageButton;
    protected ImageButton mShareActionImageButton;
    /**
     * True when the item is a Live; it disables seeking and rewinding and shows the live label in
     * place of a total time.
     */
    protected boolean mIsLiveStream = false;
    /**
     * Set by setupViews so the controls are configured once per item; cleared whenever a different
     * item is assigned.
     */
    protected boolean mHasSetup;

    /**
     * Fetched in onCreate, so clicks and seeks rely on onCreate having run first.
     */
    private EventBus mEventBus;
    /**
     * Receives the down action and stop notifications; PlayerFragment sets it to the host
     * activity.
     */
    private PlayerPageListener mListener;

    public void setListener(PlayerPageListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventBus = EventBus.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_page, container, false);
        mPlayableViewHolder = new PlayableViewHolder(view);
        mCurrentTimeTextView = (TextView) view.findViewById(R.id.current_time_text_view);
        mTotalTimeTextView = (TextView) view.findViewById(R.id.total_time_text_view);
        mReverseImageButton = (ImageButton) view.findViewById(R.id.reverse_image_button);
        mPlayPauseImageButton = (ImageButton) view.findViewById(R.id.play_pause_image_button);
        mNextImageButton = (ImageButton) view.findViewById(R.id.next_image_button);
        mProgressSeekBar = (SeekBar) view.findViewById(R.id.episode_seek_bar);
        mDownActionImageButton = (ImageButton) view.findViewById(R.id.down_action_image_button);
        mShareActionImageButton = (ImageButton) view.findViewById(R.id.more_image_button);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the down action is wired here; the other buttons get their click listener in
        // setupViews, so they do nothing until an item is bound.
        mDownActionImageButton.setOnClickListener(this);

        // Replays the player's state into a newly created page: bind the item, then apply either
        // the playing or the paused callback.
        PlayableViewItem currentPlayable = PlayerWrapper.getCurrentPlayable();
        if (currentPlayable != null) {
            onStartPlayable(currentPlayable);
            if (PlayerWrapper.isPlaying()) {
                onStartPlayingItem();
            }
            else {
                onPausePlayable();
            }
        }
    }

    private void setupViews () {
        // Does nothing until an item is set, and only once per item.
        if (mPlayableView != null && !mHasSetup ) {
            mHasSetup = true;
            mPlayableViewHolder.setContent(mPlayableView);
            mReverseImageButton.setOnClickListener(this);
            mPlayPauseImageButton.setOnClickListener(this);
            mNextImageButton.setOnClickListener(this);
            mShareActionImageButton.setOnClickListener(this);
            if (mIsLiveStream) {
                setLiveTextView();
                //disable seeking and rewinding
                mProgressSeekBar.getThumb().mutate().setAlpha(0);
                mProgressSeekBar.setEnabled(false);
                mReverseImageButton.setEnabled(false);
            }
            else {
                mReverseImageButton.setEnabled(true);
                //setup buttons
                setTotalTimeTextView();
                mProgressSeekBar.getThumb().mutate().setAlpha(255);
                // On-demand items start with seeking disabled; updatePlayButton or
                // onStartPlayingItem enable it once PlayerWrapper reports playback.
                mProgressSeekBar.setEnabled(false);
                updatePlayButton();
                //progress seek bar
                mProgressSeekBar.setMax((int) mPlayableView.getDuration());
                mProgressSeekBar.setProgress(0);
                mProgressSeekBar.setOnSeekBarChangeListener(this);
            }
        }
    }

    private void setTotalTimeTextView() {
        double milliseconds = mPlayableView.getDuration();
        // Seconds are the remainder after whole minutes: 125,000 ms gives 2 minutes and 125 − 120
        // = 5 seconds, so "02:05". Minutes do not wrap at an hour, so 3,900,000 ms shows "65:00".
        String totalTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) milliseconds),
                TimeUnit.MILLISECONDS.toSeconds((long) milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) milliseconds)));
        mTotalTimeTextView.setText(totalTime);
    }

    private void setLiveTextView () {
        mTotalTimeTextView.setText(R.string.label_live);
    }

    private void setCurrentTimeTextView(double milliseconds) {
        String currentTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) milliseconds),
                TimeUnit.MILLISECONDS.toSeconds((long) milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) milliseconds)));
        mCurrentTimeTextView.setText(currentTime);
    }

    /**
     * Switches the icon to match the player; it can enable seeking when playing but never disables
     * it when paused.
     */
    private void updatePlayButton() {
        if (PlayerWrapper.isPlaying()) {
            if (!mIsLiveStream) mProgressSeekBar.setEnabled(true);
            mPlayPauseImageButton.setImageResource(R.drawable.ic_av_pause);
        }
        else {
            mPlayPauseImageButton.setImageResource(R.drawable.ic_av_play_arrow);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.reverse_image_button) {
            // The rewind request carries 15 and is also logged to analytics against the current
            // item.
            mEventBus.post(PlayerEvent.Reverse(15));
            Analytics.getInstance().sendEvent(mPlayableView, 1, "Rewind");
        }
        else if (id == R.id.play_pause_image_button) {
            // The icon is not changed here; it updates when the player answers with
            // onStartPlayingItem or onPausePlayable.
            mEventBus.post(PlayerEvent.TogglePlay());
        }
        else if (id == R.id.next_image_button) {
            mEventBus.post(PlayerEvent.Next());
        }
        else if (id == R.id.down_action_image_button) {
            if (mListener != null) {
                mListener.onSelectDownAction();
            }
        }
        else if (id == R.id.more_image_button) {
            // Opens the system share chooser with the item's title as subject and its share URL as
            // the text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mPlayableView.getItemTitle());
            intent.putExtra(Intent.EXTRA_TEXT, mPlayableView.getShareUrl());
            startActivity(intent);
        }
    }

    @Override
    public void onStartPlayable(PlayableViewItem playableView) {
        // Play/pause stays disabled until onStartPlayingItem reports that the new item is actually
        // playing, or onPausePlayable that it is prepared.
        mPlayPauseImageButton.setEnabled(false);
        mPlayableView = playableView;
        mIsLiveStream = mPlayableView instanceof Live;
        // Clearing the flag makes setupViews rebind even if the previous item had been set up.
        mHasSetup = false;
        setupViews();
    }

    @Override
    public void onStartPlayingItem() {
        mPlayPauseImageButton.setEnabled(true);
        if (!mIsLiveStream) mProgressSeekBar.setEnabled(true);
        updatePlayButton();
    }

    @Override
    public void onPausePlayable() {
        // A paused item can be resumed once it is prepared, also when the page is recreated.
        mPlayPauseImageButton.setEnabled(PlayerWrapper.hasPrepared());
        updatePlayButton();
    }

    @Override
    public void onStopPlayable() {
        // Forwards the stop to the host, which hides the panel in SlidingUpFragment.
        mListener.onStopPlaying();
    }

    @Override
    public void onProgressChange(int progress) {
        // Live streams keep the seek bar still but still update the elapsed time.
        if (!mIsLiveStream)  mProgressSeekBar.setProgress(progress);
        setCurrentTimeTextView(progress);
        // Catches an item change that arrived without onStartPlayable and rebinds the views to
        // PlayerWrapper's current playable.
        if (mPlayableView == null || mPlayableView != PlayerWrapper.getCurrentPlayable()) {
            mHasSetup = false;
            mPlayableView = PlayerWrapper.getCurrentPlayable();
            mIsLiveStream = mPlayableView instanceof Live;
            setupViews();
        }
    }

    @Override
    public void onError(PlayerService.Error error) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags post a Seek; the setProgress calls from onProgressChange arrive with
        // fromUser false, so player updates are not sent back as seeks.
        if (fromUser) {
            mEventBus.post(PlayerEvent.Seek(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
