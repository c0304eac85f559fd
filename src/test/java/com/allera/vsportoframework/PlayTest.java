/*
 * Checks that tapping a feed row plays its audio, highlights that row and shows the player bar in
 * the collapsed panel, and that a row whose audio fails to open is skipped. Launch starts the live
 * item by itself. After each tap the test waits on PlayerWrapper's static playing state, and
 * playsFrom on the host rule is asked which URL was played. Robolectric's ShadowMediaPlayer is
 * primed with an IOException for one source so the failure path runs.
 */
package com.allera.vsportoframework;

import android.widget.ImageButton;
import android.widget.TextView;

import com.allera.vsportoframework.config.Setup;
import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.fragments.PlayerBarFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: a tapped row is highlighted and plays, and the panel shows the player bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * JUnit makes a new AppHost per test; it launches the app and records the player's sources.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void aTappedRowPlaysInTheCollapsedPanel() throws Exception {
        MainActivity activity = mHost.launchAndPlay();
        // the live item started by itself, from its stream
        assertTrue(mHost.playsFrom("http://127.0.0.1:8765/core/streams/1"));

        // Row 2 is Match Day. Its audio URL is the episode audio base plus the id 102 and a slash.
        AppHost.click(AppHost.row(activity, 2));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        assertTrue(mHost.playsFrom(Setup.getEpisodeAudio() + "102/"));
        assertEquals("Match Day", PlayerWrapper.getCurrentPlayable().getItemTitle());
        // Lets the feed refresh its highlight before the colors are read.
        AppHost.idleFor(600);

        // Only the playing row's title gets the team color; the live row at 0 loses it.
        int highlight = activity.getResources().getColor(R.color.primary_team_color);
        assertEquals(highlight, ((TextView) AppHost.row(activity, 2)
                .findViewById(R.id.playable_title_text_view)).getCurrentTextColor());
        assertTrue(highlight != ((TextView) AppHost.row(activity, 0)
                .findViewById(R.id.playable_title_text_view)).getCurrentTextColor());
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // Playing opens the panel only as far as collapsed, which shows the bar.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        android.view.View bar = AppHost.fragment(activity.getSupportFragmentManager(), PlayerBarFragment.class).getView();
        assertTrue(bar.isShown());
        assertEquals("Match Day", AppHost.text(bar, R.id.playable_title_text_view));
        assertEquals("Game Day", AppHost.text(bar, R.id.show_name_text_view));
        // The bar shows the pause icon while audio plays.
        assertEquals(R.drawable.ic_pause_white_36dp,
                shadowOf(((ImageButton) bar.findViewById(R.id.play_pause_image_button)).getDrawable()).getCreatedFromResId());

        // a row whose audio can't be opened is passed over for the next one
        ShadowMediaPlayer.addException(DataSource.toDataSource(Setup.getEpisodeAudio() + "103/"), new IOException("unreachable"));
        // Row 3's audio throws on open, so the player moves on to the next row, Spring Training,
        // and the bar follows.
        AppHost.click(AppHost.row(activity, 3));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        assertEquals("Spring Training", PlayerWrapper.getCurrentPlayable().getItemTitle());
        assertEquals("Spring Training", AppHost.text(bar, R.id.playable_title_text_view));
    }
}
