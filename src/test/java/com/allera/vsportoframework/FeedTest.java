/*
 * Drives the feed screen under Robolectric against the host rule's server and checks what the list
 * shows, which requests it sends, and how it handles paging, pull-to-refresh, no network and a
 * stopped server. Each test launches MainActivity through the AppHost rule, then waits or idles
 * until the asynchronous load lands before asserting. Results are read from DataSource's static
 * feed list and from the server's request log, which count() filters by prefix. Tests that cut the
 * network or stop the server do so just before the step whose failure path they check.
 */
package com.allera.vsportoframework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.allera.vsportoframework.network.DataSource;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.fragments.FeedListFragment;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 to 5: the feed loads from the API server, pages, refreshes and reports its errors.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * JUnit creates a new test instance, and so a new AppHost, for each test method, and the rule
     * wraps every test; the server, launch and wait helpers all come from it.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Matches by prefix, so "GET /api/episodes/feed/" counts every page of that path. Adding
     * "?channel_id=1" counts only the first-page form, because page 2 is logged as
     * "?page=2&channel_id=1".
     */
    private long count(String request) {
        return mHost.server.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void feedShowsLivesThenEpisodesWithTheirLabels() throws Exception {
        MainActivity activity = mHost.launch();
        // At least three rows are needed because the checks below read children 0 to 2. The load
        // is asynchronous, so reading at once would see an empty list.
        AppHost.waitFor(() -> AppHost.rows(activity).getChildCount() >= 3);

        ViewGroup rows = AppHost.rows(activity);
        // Row 0 is the live item and rows 1 and 2 are episodes, so lives come before episodes;
        // only the live row shows the live icon.
        assertEquals("Tigers Live", AppHost.text(rows.getChildAt(0), R.id.playable_title_text_view));
        assertEquals("Tiger Sports Radio", AppHost.text(rows.getChildAt(0), R.id.show_name_text_view));
        assertTrue(rows.getChildAt(0).findViewById(R.id.playable_live_icon_view).isShown());
        assertEquals("Opening Night", AppHost.text(rows.getChildAt(1), R.id.playable_title_text_view));
        assertEquals("Tiger Talk", AppHost.text(rows.getChildAt(1), R.id.show_name_text_view));
        // Air date labels start with a space and a bullet; an episode from today reads "Today" and
        // an older one counts days, here 3d.
        assertEquals(" \u2022 Today", AppHost.text(rows.getChildAt(1), R.id.playable_air_date_text_view));
        assertEquals(" \u2022 3d", AppHost.text(rows.getChildAt(2), R.id.playable_air_date_text_view));
        assertFalse(rows.getChildAt(1).findViewById(R.id.playable_live_icon_view).isShown());
        // The progress wheel is hidden once the first load has been shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_wheel).getVisibility());
        // only this channel's items
        assertEquals(1, count("GET /api/live/?channel_id=1"));
        // Together with the single channel-filtered live request, this checks that ids 201 and 2
        // are kept out of the loaded feed.
        assertFalse(DataSource.getFeedPlayables().stream().anyMatch(p -> p.getItemId() == 201 || p.getItemId() == 2));
    }

    @Test
    public void theListsEndLoadsTheNextPageUntilThereIsNone() throws Exception {
        MainActivity activity = mHost.launch();
        // The whole first page fits on the screen, so its end is reached at once.
        AppHost.waitFor(() -> DataSource.getFeedPlayablesSize() == 6);
        // Exactly one page-2 request: reaching the end again while that page loads must not repeat
        // it.
        assertEquals(1, count("GET /api/episodes/feed/?page=2&channel_id=1"));
        assertEquals(105, DataSource.getFeedPlayablesAtPosition(5).getItemId());

        UltimateRecyclerView list = (UltimateRecyclerView) activity.findViewById(R.id.feed_recycler_view);
        // Scrolls to the last item, then calls loadMore directly with 6 items and position 5, as
        // the list itself would at its end.
        list.mRecyclerView.scrollToPosition(5);
        AppHost.idleFor(500);
        AppHost.fragment(activity.getSupportFragmentManager(), FeedListFragment.class).loadMore(6, 5);
        AppHost.idleFor(500);
        // Two feed requests in total (page 1 and page 2) show that the last call sent no request
        // for a further page, and the list stays at six.
        assertEquals(2, count("GET /api/episodes/feed/"));
        assertEquals(6, DataSource.getFeedPlayablesSize());
    }

    @Test
    public void pullToRefreshReloadsFromTheFirstPage() throws Exception {
        MainActivity activity = mHost.launch();
        AppHost.waitFor(() -> DataSource.getFeedPlayablesSize() == 6);
        FeedListFragment feed = AppHost.fragment(activity.getSupportFragmentManager(), FeedListFragment.class);
        UltimateRecyclerView list = (UltimateRecyclerView) activity.findViewById(R.id.feed_recycler_view);

        // onRefresh is called directly instead of by a swipe; the spinner must show at once,
        // before any response.
        feed.onRefresh();
        assertTrue(list.mSwipeRefreshLayout.isRefreshing());
        // Refresh starts again from the first page, so the first-page request count rises from 1
        // to 2, and the spinner is stopped when it completes.
        AppHost.waitFor(() -> count("GET /api/episodes/feed/?channel_id=1") == 2 && !list.mSwipeRefreshLayout.isRefreshing());
        // The live list is fetched again along with the episodes.
        assertEquals(2, count("GET /api/live/?channel_id=1"));
        assertEquals("Opening Night", DataSource.getFeedPlayablesAtPosition(1).getItemTitle());
    }

    @Test
    public void withoutNetworkTheFeedSaysSoAndAPullReloadsItOnceBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored later. Setting null makes the app's
        // connectivity check see no active network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = mHost.launch();
        // Gives the launch time to run its connectivity check and show the toast.
        AppHost.idleFor(100);

        assertEquals("No internet available", ShadowToast.getTextOfLatestToast());
        // Offline, the app sends nothing to the server.
        assertEquals(0, mHost.server.requests().size());
        UltimateRecyclerView list = (UltimateRecyclerView) activity.findViewById(R.id.feed_recycler_view);
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());

        // a finger pulls the empty list down
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Lets the pull's view animations run as they would on a device.
        ShadowView.setUseRealViewAnimations(true);
        View screen = activity.getWindow().getDecorView();
        // A simulated finger: down at y=100, then 16 moves 20 px apart down to y=420, idling 16 ms
        // between events. x stays at 160.
        for (int y = 100; y <= 420; y += 20) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 160, y, 0));
            AppHost.idleFor(16);
        }
        // Lifting the finger ends the pull, which starts the reload now that the network is back.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 440, MotionEvent.ACTION_UP, 160, 420, 0));
        // The reload must both fill the data and draw rows.
        AppHost.waitFor(() -> DataSource.getFeedPlayablesSize() == 6 && AppHost.rows(activity).getChildCount() >= 3);
    }

    @Test
    public void aFailingServerStopsTheRefreshWithAnError() throws Exception {
        MainActivity activity = mHost.launch();
        AppHost.waitFor(() -> DataSource.getFeedPlayablesSize() == 6);
        // The server stops only after the first load, so only the refresh meets a dead server.
        mHost.server.stop();
        FeedListFragment feed = AppHost.fragment(activity.getSupportFragmentManager(), FeedListFragment.class);
        UltimateRecyclerView list = (UltimateRecyclerView) activity.findViewById(R.id.feed_recycler_view);

        feed.onRefresh();
        // The error toast comes from the failed refresh response, so the test waits for it.
        AppHost.waitFor(() -> "Error loading content".equals(ShadowToast.getTextOfLatestToast()));
        // The failure path must also stop the spinner, and the toast is short.
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
