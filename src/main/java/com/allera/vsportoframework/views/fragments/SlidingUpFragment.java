/*
 * Hosts the feed list as main content and the player in a sliding-up panel, and decides when that
 * panel appears. onCreateView finds the panel layout; onActivityCreated adds both children, starts
 * the panel HIDDEN and connects the PlayerFragment as slide listener and holder of the layout.
 * While resumed, a Handler polls PlayerWrapper every 500 ms and brings the panel up collapsed once
 * there is something to play. Picking a feed item posts a Start event, the page's down action
 * collapses the panel and a stop hides it.
 */
package com.allera.vsportoframework.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.player.PlayerEvent;
import com.allera.vsportoframework.player.PlayerWrapper;

import de.greenrobot.event.EventBus;

public class SlidingUpFragment extends Fragment implements FeedListFragment.OnFragmentInteractionListener, PlayerPageFragment.PlayerPageListener {

    protected SlidingUpPanelLayout mSlidingLayout;
    protected FeedListFragment mFeedListFragment;
    protected PlayerFragment mPlayerFragment;
    /**
     * Created anew in each onResume; onPause removes the polling runnable from it.
     */
    protected Handler mHandler;

    /**
     * Reschedules itself every 500 ms whether or not there is a current playable, so polling lasts
     * until onPause removes it.
     */
    private Runnable UpdateSlidingPanel = new Runnable() {
        @Override
        public void run() {
            if (PlayerWrapper.getCurrentPlayable() != null) {
                controlSlidingPanel();
            }
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFeedListFragment = new FeedListFragment();
        mPlayerFragment = new PlayerFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main_container, mFeedListFragment);
        fragmentTransaction.commit();
        replacePlayerFragment();
        // The panel stays hidden until controlSlidingPanel finds something to show.
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        mSlidingLayout.setPanelSlideListener(mPlayerFragment);
        // The child transaction commits asynchronously, so the layout is set before the
        // PlayerFragment's own onResume reads its panel state.
        mPlayerFragment.setSlidingLayout(mSlidingLayout);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sliding_up, container, false);
        mSlidingLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler = new Handler();
        mHandler.postDelayed(UpdateSlidingPanel,100);
        // Each resume resets dragging to the bar's touch view.
        mSlidingLayout.setDragView(R.id.sliding_up_touch_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(UpdateSlidingPanel); //stop handler when fragment is paused
    }

    protected void replacePlayerFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.sliding_container, mPlayerFragment);
        fragmentTransaction.commit();
    }

    /**
     * Returns true only when it collapsed an expanded panel; otherwise the caller handles back as
     * usual.
     */
    public boolean collapseOnBackPressed()
    {
        boolean willHandleBackPressed = false;
        if (mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) { //if panel is expanded
            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            willHandleBackPressed = true;
        }
        return willHandleBackPressed;
    }

    private void controlSlidingPanel() {
        // Before anything has played, the panel is shown collapsed only while playing and not
        // already expanded; afterwards a hidden panel is shown collapsed whenever there is a
        // current item or playback.
        if (!PlayerWrapper.hasPlayed()) {
            if (PlayerWrapper.isPlaying() && mSlidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else if ((PlayerWrapper.getCurrentPlayable() != null || PlayerWrapper.isPlaying()) && mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onPlayableSelected(PlayableViewItem playableView) {
        // Playback starts over the event bus; the panel itself appears on a later poll of
        // controlSlidingPanel.
        EventBus.getDefault().post(PlayerEvent.Start(playableView));
    }

    @Override
    public void onSelectDownAction() {
        // The page's down button collapses the panel back to the bar.
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onStopPlaying() {
        // Hidden when playback stops; polling can bring it back collapsed if PlayerWrapper still
        // reports an item.
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

}
