/*
 * Follows the feed's automatic advance: a chosen item is seeked near its end so it finishes, and
 * the next item must start; finishing that one must make the service stop itself, hide the player
 * and clear the current item. Returning to the activity then restarts the service and the live
 * item.
 */
package com.allera.vsportoframework;

import android.widget.SeekBar;

import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.fragments.PlayerPageFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: a finished item is followed by the next; after the last one the service stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoNextTest {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void finishedItemsAreFollowedByTheNextUntilTheLast() throws Exception {
        MainActivity activity = mHost.launchAndPlay();
        PlayerPageFragment page = AppHost.fragment(activity.getSupportFragmentManager(), PlayerPageFragment.class);
        SeekBar seekBar = (SeekBar) page.getView().findViewById(R.id.episode_seek_bar);

        // Row 4 is Spring Training; AppHost's media player reports each item's feed duration, so
        // the item really ends.
        AppHost.click(AppHost.row(activity, 4));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        assertEquals("Spring Training", PlayerWrapper.getCurrentPlayable().getItemTitle());
        // Seeking to 118 s relies on the item ending within the 2.5 s that follow.
        page.onProgressChanged(seekBar, 118000, true);
        AppHost.idleFor(2500);
        AppHost.waitFor(PlayerWrapper::isPlaying);
        assertEquals("Signing Day", PlayerWrapper.getCurrentPlayable().getItemTitle());

        // Signing Day is the last item, so its end stops the service instead of advancing.
        page.onProgressChanged(seekBar, 148000, true);
        AppHost.idleFor(2500);
        assertTrue(shadowOf(mHost.serviceController.get()).isStoppedBySelf());
        // The app only asks to stop; AppHost destroys the service as Android would.
        mHost.stopServiceIfAsked();
        AppHost.idleFor(1000);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
        assertNull(PlayerWrapper.getCurrentPlayable());

        // back on the screen, the first item starts again, and the page shows it as live
        mHost.activityController.pause().resume();
        // Resuming makes the app request the service again, and AppHost creates it here.
        mHost.startRequestedService();
        AppHost.waitFor(PlayerWrapper::isPlaying);
        AppHost.idleFor(500);
        assertEquals("Tigers Live", PlayerWrapper.getCurrentPlayable().getItemTitle());
        assertEquals("LIVE", AppHost.text(page.getView(), R.id.total_time_text_view));
        assertFalse(page.getView().findViewById(R.id.reverse_image_button).isEnabled());
    }
}
