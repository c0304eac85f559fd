/*
 * Hosts the mini player bar and the full player page as child fragments inside a sliding-up panel,
 * and cross-fades between them as the panel slides. The enclosing fragment must pass in the layout
 * with setSlidingLayout and register this fragment as the panel's slide listener.
 * onActivityCreated adds both children and wires the host activity as their listener and as the
 * collapse listener. onResume restores the views for the current panel state and then registers
 * both children with the player over the event bus. Panel callbacks move the drag handle, switch
 * the activity's own sliding on or off through OnDisableSlidingPaneLayout, and log analytics
 * events.
 */
package com.allera.vsportoframework.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.player.PlayerEvent;

import de.greenrobot.event.EventBus;

public class PlayerFragment extends Fragment implements SlidingUpPanelLayout.PanelSlideListener {

    protected PlayerBarFragment mPlayerBarFragment;
    protected PlayerPageFragment mPlayerPageFragment;
    protected SlidingUpPanelLayout mSlidingLayout;
    /**
     * Host activity callback, set in onActivityCreated: its sliding is enabled when the panel
     * collapses and disabled when it expands.
     */
    protected OnDisableSlidingPaneLayout mCollapseListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupFragments();
        try {
            // The host activity must implement both PlayerPageListener and
            // OnDisableSlidingPaneLayout; a failed cast is rethrown as a ClassCastException naming
            // the activity.
            mPlayerPageFragment.setListener((PlayerPageFragment.PlayerPageListener) getActivity());
            mCollapseListener = (OnDisableSlidingPaneLayout) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Must be called before onResume, because setFragmentPreviousState reads the panel state from
     * this layout.
     */
    public void setSlidingLayout (SlidingUpPanelLayout slidingLayout) {
        mSlidingLayout = slidingLayout;
    }

    /**
     * Fresh child instances are created on each call and replace whatever the two containers hold.
     * The commit is asynchronous, so the children's views may not exist right after this returns.
     */
    private void setupFragments() {
        mPlayerBarFragment = new PlayerBarFragment();
        mPlayerPageFragment = new PlayerPageFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.player_bar_container, mPlayerBarFragment);
        fragmentTransaction.replace(R.id.player_page_container, mPlayerPageFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setFragmentPreviousState();
        // Registration is posted 100 ms later on this thread's Handler, so it runs after onResume
        // has returned rather than inside it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setPlayerListeners();
            }
        }, 100);

    }

    /**
     * Each child is handed to the player in an AddListener event. This runs on every resume, so
     * the player receives repeated adds for the same two fragments.
     */
    private void setPlayerListeners () {
        if (EventBus.getDefault() != null) {
            Log.d("PlayerFragment","add listener");
            EventBus.getDefault().post(PlayerEvent.AddListener(mPlayerBarFragment));
            EventBus.getDefault().post(PlayerEvent.AddListener(mPlayerPageFragment));
        }
    }

    /**
     * Only COLLAPSED and EXPANDED change anything; other states leave the views as they are.
     * Collapsed makes the bar opaque and visible, expanded hides the bar and shows the page, and
     * the drag view matches what onPanelCollapsed and onPanelExpanded set.
     */
    public void setFragmentPreviousState () {
        View playerBarFragmentView = mPlayerBarFragment.getView();
        View playerPageFragmentView = mPlayerPageFragment.getView();
        if (mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playerBarFragmentView.setAlpha(1);
            playerBarFragmentView.setVisibility(View.VISIBLE);
            if (mSlidingLayout != null) {
                mSlidingLayout.setDragView(R.id.sliding_up_touch_view);
            }
        }
        else if (mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playerBarFragmentView.setAlpha(0f);
            playerBarFragmentView.setVisibility(View.GONE);
            playerPageFragmentView.setAlpha(1);
            playerPageFragmentView.setVisibility(View.VISIBLE);
            if (mSlidingLayout != null) {
                mSlidingLayout.setDragView(R.id.player_page_touch_view);
            }
        }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        View playerBarFragmentView = mPlayerBarFragment.getView();
        if (playerBarFragmentView != null) {
            if (playerBarFragmentView.getVisibility() == View.GONE) {
                playerBarFragmentView.setVisibility(View.VISIBLE);
            }
            playerBarFragmentView.setAlpha(1-slideOffset);
        }
        View playerPageFragmentView = mPlayerPageFragment.getView();
        if (playerPageFragmentView != null) {
            playerPageFragmentView.setAlpha(slideOffset);
        }
    }

    @Override
    public void onPanelCollapsed(View view) {
        Analytics.getInstance().trackEvent("Player Minimized");
        if (mSlidingLayout != null) {
            mSlidingLayout.setDragView(R.id.sliding_up_touch_view);
        }
        if (mCollapseListener != null) {
            mCollapseListener.setEnabled(true);
        }
    }

    @Override
    public void onPanelExpanded(View view) {
        View playerBarFragmentView = mPlayerBarFragment.getView();
        if (playerBarFragmentView != null) {
            playerBarFragmentView.setVisibility(View.GONE);
        }
        if (mSlidingLayout != null) {
            mSlidingLayout.setDragView(R.id.player_page_touch_view);
        }
        if (mCollapseListener != null) {
            mCollapseListener.setEnabled(false);
        }
        Analytics.getInstance().trackEvent("Player Maximized");
    }

    @Override
    public void onPanelAnchored(View view) {

    }

    @Override
    public void onPanelHidden(View view) {

    }

    /**
     * Implemented by the host activity; it receives false while the panel is expanded and true
     * once it collapses.
     */
    public interface OnDisableSlidingPaneLayout {
        void setEnabled(boolean enabled);
    }
}
