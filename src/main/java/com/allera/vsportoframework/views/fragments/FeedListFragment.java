/*
 * Shows the feed of playable items as a single-column pull-to-refresh list with infinite scroll,
 * filled from the static DataSource and highlighting whichever item the player is on. loadContent
 * starts the lives and episodes fetches, and DataSource calls back through onContentLoaded or
 * onContentFailed. Those callbacks attach the adapter, restore the selection and stop the refresh
 * spinner. A tap, or an automatic pick of the first item when nothing has played yet, goes to the
 * hosting activity through OnFragmentInteractionListener. While resumed, the fragment is
 * registered with the player over EventBus and with a download-complete broadcast, and both only
 * redraw the adapter.
 */
package com.allera.vsportoframework.views.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.allera.vsportoframework.R;
import com.allera.vsportoframework.AlleRaApplication;
import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.models.PlayableViewItem;
import com.allera.vsportoframework.network.DataSource;
import com.allera.vsportoframework.player.PlayerEvent;
import com.allera.vsportoframework.player.PlayerService;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.adapters.FeedAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class FeedListFragment extends Fragment implements FeedAdapter.FeedItemClickListener, UltimateRecyclerView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener, DataSource.ContentLoadedListener, PlayerService.PlayerServiceListener {
    private static final String sTag = FeedListFragment.class.getSimpleName();
    /**
     * The broadcast receiver registered in onResume listens for this action and only redraws the
     * list.
     */
    public static final String ON_COMPLETE_DOWNLOAD_ACTION = AlleRaApplication.PACKAGE_NAME + ".ON_DOWNLOAD_COMPLETE";

    protected UltimateRecyclerView mRecyclerView;
    protected ImageView mToggleMenuView;
    protected ProgressWheel mProgressWheel;
    protected GridLayoutManager mLayoutManager;
    protected FeedAdapter mAdapter;

    protected OnFragmentInteractionListener mListener;
    protected MainActivityFragment.OnToggleMenuListener mMenuListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is built at attach time, before any content callback can arrive;
        // setRecyclerAdapter builds one again only if this field is null.
        mAdapter = new FeedAdapter(activity, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set in onCreate so it is in place before onActivityCreated calls
        // loadContent, which makes DataSource call back into this fragment.
        DataSource.setOnLoadContentListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode_list, container, false);

        mRecyclerView = (UltimateRecyclerView) view.findViewById(R.id.feed_recycler_view);
        mProgressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

        setupRecyclerView();

        mToggleMenuView = (ImageView) view.findViewById(R.id.toggle_menu_view);
        mToggleMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMenuListener != null)
                {
                    mMenuListener.toggle();
                }
            }
        });

        return view;
    }

    private void setupRecyclerView() {
        mRecyclerView.setDefaultOnRefreshListener(this);
        mRecyclerView.enableLoadmore();
        // loadMore is called on scroll once load-more is enabled, and it fetches only while
        // DataSource still holds next-page params.
        mRecyclerView.setOnLoadMoreListener(this);
        mRecyclerView.mSwipeRefreshLayout.setColorSchemeResources(R.color.primary_team_color, R.color.secondary_team_color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A span count of 1 makes the grid a plain one-column list.
        mLayoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);

        configureActionBar();

        // Content is requested before the listeners below are cast; results come back
        // asynchronously, and selectedPlayable checks mListener for null anyway.
        loadContent();

        try {
            mListener = (OnFragmentInteractionListener) getActivity();
            mMenuListener = (MainActivityFragment.OnToggleMenuListener) getActivity();
        } catch (ClassCastException e) {
            // The cast fails unless the activity implements both interfaces, and the new exception
            // names both of them.
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener and MainActivityFragment.OnToggleMenuListener");
        }
    }


    private void configureActionBar() {
        // getView is non-null here because onCreateView has already returned the inflated layout.
        View view = getView();
        if (view != null) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().post(PlayerEvent.AddListener(this));
        // Registered on resume and unregistered in onPause, so the two calls stay paired across
        // each foreground period.
        getActivity().registerReceiver(onComplete, new IntentFilter(ON_COMPLETE_DOWNLOAD_ACTION)) ;

        if(mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(onComplete);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // The adapter is told to stop updating when the fragment leaves its activity.
        mAdapter.stopUpdating();
    }

    public void fetchedContent(final ArrayList<PlayableViewItem> content) {

        // After every load, the item the player currently holds is highlighted again at its new
        // position in the feed.
        PlayableViewItem playableView = PlayerWrapper.getCurrentPlayable();
        if (playableView != null) {
            int index = DataSource.getFeedPlayablesIndexOf(playableView);
            mAdapter.setSelected(index);
        }

        mAdapter.notifyDataSetChanged();

        // Autoplay example: three items loaded and nothing played yet, so after 1000 ms
        // content.get(0) is selected and sent to the listener; a later refresh after playback
        // skips this.
        if (content.size() > 0 && !PlayerWrapper.hasPlayed()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedPlayable(content.get(0));
                }
            }, 1000);
        }
    }

    private void loadContent() {
        // Clearing the next-page params makes fetchEpisodes start again from the first page and
        // resets what loadMore will follow.
        DataSource.setNextParams(null);
        DataSource.fetchLives();
        DataSource.fetchEpisodes();
    }

    @Override
    public void onItemClickListener(PlayableViewItem playableView) {
        if (mListener != null) {
            selectedPlayable(playableView);
        }
    }

    private void selectedPlayable(PlayableViewItem playableViewItem) {
        // The adapter highlight uses the item's index in DataSource's feed list, not the position
        // of the view that was tapped.
        int index = DataSource.getFeedPlayablesIndexOf(playableViewItem);
        mAdapter.setSelected(index);

        if (mListener != null) {
            mListener.onPlayableSelected(playableViewItem);
        }
    }


    @Override
    public void loadMore(int itemsCount, int maxLastVisiblePosition) {
        Log.v(sTag, String.format("loadMore itemCount: %d maxLastItem: %d", itemsCount, maxLastVisiblePosition));
        Log.v(sTag, String.format("Num: %d", mRecyclerView.showLoadMoreItemNum));
        // Null next params mean there is no further page to request, so scrolling to the end does
        // nothing.
        if (DataSource.getNextParams() != null) {

            Analytics.getInstance().trackEvent("Infinite Scroll");

            DataSource.fetchEpisodes();
        }
    }

    @Override
    public void onRefresh() {
        mRecyclerView.mSwipeRefreshLayout.setRefreshing(true);
        Analytics.getInstance().trackEvent("Reload Data");
        loadContent();
    }

    @Override
    public void onContentLoaded() {
        // The callback can run once per finished fetch; while DataSource still reports a request
        // running, the call is ignored, so the list updates only after the lives and episodes
        // fetches both settle.
        if (!DataSource.hasRequestRunning()) {
            setRecyclerAdapter();
            fetchedContent(DataSource.getFeedPlayables());
            stopRefreshing();
        }
    }

    private void setRecyclerAdapter() {
        // The adapter is attached only on the first load, and if it was never built, it is created
        // here when an activity is still available.
        if (mRecyclerView.getAdapter() == null && mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        } else if (mAdapter == null && getActivity() != null) {
            mAdapter = new FeedAdapter(getActivity(), this);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void stopRefreshing() {
        // The progress wheel is hidden for good after the first load or failure, while the swipe
        // spinner is reset on each load.
        if (mProgressWheel.getVisibility() == View.VISIBLE) {
            mProgressWheel.setVisibility(View.GONE);
        }

        mRecyclerView.mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onContentFailed(com.allera.vsportoframework.network.erros.Error error) {
        // The toast is skipped when detached, but refreshing always stops so the spinner does not
        // hang. The adapter is attached even so, since a list without one passes no pull on.
        setRecyclerAdapter();
        Context context = getActivity();
        if (context != null) {
            Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
        stopRefreshing();
    }

    public static interface OnFragmentInteractionListener {
        public void onPlayableSelected(PlayableViewItem playableView);
    }

    @Override
    public void onStartPlayable(PlayableViewItem episode) {
        // The highlight is moved only when the started item is in the feed; for any other item the
        // old highlight stays.
        int index = DataSource.getFeedPlayablesIndexOf(episode);
        if(index >= 0) {
            mAdapter.setSelected(index);
        }
    }

    @Override
    public void onStartPlayingItem() {

    }

    @Override
    public void onPausePlayable() {

    }

    @Override
    public void onStopPlayable() {

    }

    @Override
    public void onProgressChange(int newProgress) {

    }

    @Override
    public void onError(PlayerService.Error error) {
        Context context = getActivity();
        if(context != null)
        {
            Toast.makeText(context, "Something when wrong, try again later", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The broadcast carries no data that is read; any completed download just makes the adapter
     * redraw its rows.
     */
    private BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            mAdapter.notifyDataSetChanged();
        }
    };
}
