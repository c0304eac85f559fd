/*
 * Shows the mini player bar for the current item: artwork, details, a seek bar and a play/pause
 * button that posts TogglePlay on EventBus. Player callbacks update it, and PlayerWrapper is read
 * for the current item, whether it is playing and whether it is prepared. setupViews fills the
 * views once per item, guarded by mHasSetup, which onStartPlayable and a change of item seen in
 * onProgressChange reset. When created, the bar copies the state that PlayerWrapper already holds,
 * so it is correct even if it missed earlier callbacks.
 */
package com.allera.vsportoframework.views.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.player.PlayerEvent;
import com.allera.vsportoframework.player.PlayerService;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.holders.PlayableViewHolder;

import de.greenrobot.event.EventBus;

public class PlayerBarFragment extends Fragment implements PlayerService.PlayerServiceListener {
    private final static String sTag = PlayerBarFragment.class.getSimpleName();

    protected EventBus mEventBus;

    protected PlayableViewHolder mEpisodeViewHolder;
    protected ImageButton mPlayPauseImageButton;
    protected SeekBar mProgressSeekBar;
    protected SimpleDraweeView mBlurringBackgroundImageView;

    protected PlayableViewItem mPlayableView;
    /**
     * Set once setupViews has filled the views for mPlayableView, and cleared whenever a new item
     * should be drawn.
     */
    protected boolean mHasSetup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEventBus = EventBus.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_bar, container, false);

        mEpisodeViewHolder = new PlayableViewHolder(view);
        mPlayPauseImageButton = (ImageButton) view.findViewById(R.id.play_pause_image_button);
        mProgressSeekBar = (SeekBar) view.findViewById(R.id.episode_seek_bar);
        mBlurringBackgroundImageView = (SimpleDraweeView) view.findViewById(R.id.blurring_background_image_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Replays the missed callbacks from PlayerWrapper's current state, so a recreated bar
        // shows the right item and button.
        PlayableViewItem playable = PlayerWrapper.getCurrentPlayable();
        if(playable != null)
        {
            onStartPlayable(playable);
            if(PlayerWrapper.isPlaying())
            {
                onStartPlayingItem();
            }
            else
            {
                onPausePlayable();
            }
        }

        mPlayPauseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does not change the icon itself; the icon changes when
                // onStartPlayingItem or onPausePlayable comes back.
                mEventBus.post(PlayerEvent.TogglePlay());
            }
        });
    }

    private void setupViews() {
        if(mPlayableView != null && !mHasSetup)
        {
            mHasSetup = true;
            mEpisodeViewHolder.setContent(mPlayableView);
            mProgressSeekBar.setProgress(0);
            // Progress values are read against the item's duration, cast to int for the seek bar's
            // maximum.
            mProgressSeekBar.setMax((int) mPlayableView.getDuration());
            updatePlayButton();

            Uri blurUrl = null;
            if(mPlayableView.getItemImage() != null)
            {
                blurUrl = mPlayableView.getItemImage().getBlurUrl();
            }
            // Without an item image, the URI stays null and the background is given no blur
            // picture.
            mBlurringBackgroundImageView.setImageURI(blurUrl);
        }
    }

    private void updatePlayButton() {
        if(PlayerWrapper.isPlaying())
        {
            mPlayPauseImageButton.setImageResource(R.drawable.ic_pause_white_36dp);
        }
        else
        {
            mPlayPauseImageButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
    }

    @Override
    public void onStartPlayable(PlayableViewItem playableView) {
        // The button stays disabled from the start of loading until onStartPlayingItem, or a pause
        // once prepared, so toggles are not sent too early.
        mPlayPauseImageButton.setEnabled(false);
        mPlayableView = playableView;
        // Clearing the flag before setupViews forces a redraw even when the same item is started
        // again.
        mHasSetup = false;
        setupViews();
    }

    @Override
    public void onStartPlayingItem() {
        mPlayPauseImageButton.setEnabled(true);
        updatePlayButton();
    }

    @Override
    public void onPausePlayable() {
        // A paused item can be resumed once it is prepared, also when the bar is recreated.
        mPlayPauseImageButton.setEnabled(PlayerWrapper.hasPrepared());
        updatePlayButton();
    }

    @Override
    public void onStopPlayable() {

    }

    @Override
    public void onProgressChange(int newProgress) {
        mProgressSeekBar.setProgress(newProgress);

        // A change of item is detected by reference: if the player's current item is not the one
        // drawn, the views are refilled for it, which covers a missed onStartPlayable.
        if(mPlayableView == null || mPlayableView != PlayerWrapper.getCurrentPlayable()) {
            mHasSetup = false;
            mPlayableView = PlayerWrapper.getCurrentPlayable();
            setupViews();
        }
    }



    @Override
    public void onError(PlayerService.Error error) {

    }
}
