/*
 * Hosts the app's main screen: a sliding pane with a menu and a sliding-up player area, each
 * placed as a child fragment. Selections from the feed become a PlayerEvent.Start on EventBus, and
 * player-page callbacks are passed on to the sliding-up fragment. The activity uses toggle,
 * collapseSlidingUpPanel and setSlidingPaneLayoutEnabled to drive the pane, and userHasChanged to
 * refresh the views that depend on login.
 */
package com.allera.vsportoframework.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allera.vsportoframework.R;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.player.PlayerEvent;
import com.allera.vsportoframework.views.customs.DisableSlidingPaneLayout;

import de.greenrobot.event.EventBus;

public class MainActivityFragment extends Fragment implements FeedListFragment.OnFragmentInteractionListener, PlayerPageFragment.PlayerPageListener {

    protected DisableSlidingPaneLayout mSlidingPane;
    protected SlidingUpFragment mSlidingUpFragment;
    protected MenuFragment mMenuFragment;

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_activity, container, false);

        mSlidingPane = (DisableSlidingPaneLayout) view.findViewById(R.id.sliding_pane_layout);
        // A transparent fade colour keeps the content visible instead of dimming it while the pane
        // slides.
        mSlidingPane.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The children are created in onActivityCreated, so mSlidingUpFragment and mMenuFragment
        // stay null until then, and the methods below rely on them.
        mSlidingUpFragment = new SlidingUpFragment();
        mMenuFragment = new MenuFragment();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.sliding_container, mSlidingUpFragment);
        fragmentTransaction.replace(R.id.menu_container, mMenuFragment);
        fragmentTransaction.commit();
    }


    @Override
    public void onPlayableSelected(PlayableViewItem playableView) {
        // Playback is requested only through the event bus; this fragment keeps no player state.
        EventBus.getDefault().post(PlayerEvent.Start(playableView));
    }

    @Override
    public void onSelectDownAction() {
        mSlidingUpFragment.onSelectDownAction();
    }

    @Override
    public void onStopPlaying() {
        mSlidingUpFragment.onStopPlaying();
    }

    public void toggle() {
        // Opens the menu pane when it is closed and closes it when it is open.
        if (mSlidingPane.isOpen()) {
            mSlidingPane.closePane();
        } else {
            mSlidingPane.openPane();
        }
    }

    public boolean collapseSlidingUpPanel() {
       return mSlidingUpFragment.collapseOnBackPressed();
    }

    public void setSlidingPaneLayoutEnabled(boolean on)
    {
        mSlidingPane.setEnabled(on);
    }


    public static interface OnToggleMenuListener {
        public void toggle();
    }

    public void userHasChanged() {
        mMenuFragment.toggleUserLoginView();
        // Login changes can alter how feed rows look, so the feed adapter, reached through the
        // sliding-up fragment's field, is redrawn along with the menu.
        mSlidingUpFragment.mFeedListFragment.mAdapter.notifyDataSetChanged();
    }
}
