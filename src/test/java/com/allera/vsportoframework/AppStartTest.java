/*
 * Launches the app through AppHost as the launcher would and checks the state right after start:
 * the application class, both analytics singletons, the started player service, a visible home
 * menu and feed, and a hidden player panel, then waits for feed rows to appear.
 */
package com.allera.vsportoframework;

import android.view.View;

import com.allera.vsportoframework.analytics.Analytics;
import com.allera.vsportoframework.analytics.MixPanel;
import com.allera.vsportoframework.views.MainActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.allera.tigersportsradio.TigersportsradioApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the app starts in its host with its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void startShowsMenuFeedAndHiddenPlayer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TigersportsradioApplication);
        MainActivity activity = mHost.launch();
        assertNotNull(Analytics.getInstance());
        assertNotNull(MixPanel.getInstance());
        // serviceController is set only when the app asked for a service during launch.
        assertNotNull("the service was started", mHost.serviceController);

        assertTrue(activity.findViewById(R.id.menu_item_home_view).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feed_recycler_view).getVisibility());
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // Checked before any idle time passes, so before the one-second automatic start of the
        // first item.
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
        AppHost.waitFor(() -> AppHost.rows(activity).getChildCount() > 0);
    }
}
