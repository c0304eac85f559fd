/*
 * Plays the second row of the main list through AppHost, waits until PlayerWrapper reports
 * playback, expands the sliding panel, then taps the more button of the PlayerPageFragment. It
 * checks that the tap starts a send intent whose subject is the item's title and whose text is its
 * page address on the local server.
 */
package com.allera.vsportoframework;

import android.content.Intent;

import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.fragments.PlayerPageFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the player page shares the item's title and page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void shareSendsTheTitleAndPage() throws Exception {
        MainActivity activity = mHost.launchAndPlay();
        AppHost.click(AppHost.row(activity, 1));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        AppHost.idleFor(1000);

        AppHost.click(AppHost.fragment(activity.getSupportFragmentManager(), PlayerPageFragment.class)
                .getView().findViewById(R.id.more_image_button));
        // Robolectric's getNextStartedActivity gives null when nothing was started, so a tap that
        // starts no activity fails on the next line with a NullPointerException instead of on an
        // assertion.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Opening Night", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://127.0.0.1:8765/episode/101/opening-night", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
