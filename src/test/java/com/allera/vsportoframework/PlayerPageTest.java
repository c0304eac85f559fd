/*
 * Walks the expanded player page through a live item and then an episode, checking which controls
 * are enabled, the time labels, seeking and skipping, and how the page works with the menu pane
 * and the feed beneath. Expanding the panel locks the sliding menu, which menuEnabled reads
 * through the private mIsEnabled field, and collapsing it unlocks the menu. Back collapses an
 * expanded panel and finishes the activity once the panel is collapsed. The last part recreates
 * the paused activity, as a rotation would, and uses reflection on the old FeedAdapter to confirm
 * its UpdateSelection runnable was taken off its handler.
 */
package com.allera.vsportoframework;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;
import com.allera.vsportoframework.views.adapters.FeedAdapter;
import com.allera.vsportoframework.views.customs.DisableSlidingPaneLayout;
import com.allera.vsportoframework.views.fragments.PlayerBarFragment;
import com.allera.vsportoframework.views.fragments.PlayerPageFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: the player page's controls, for a live item and an episode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPageTest {

    /**
     * JUnit makes a new AppHost per test; it supplies launch, recreate and the player.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Reads the pane's private flag by name through reflection, so renaming mIsEnabled breaks this
     * helper at run time.
     */
    private static boolean menuEnabled(MainActivity activity) throws Exception {
        Field enabled = DisableSlidingPaneLayout.class.getDeclaredField("mIsEnabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(activity.findViewById(R.id.sliding_pane_layout));
    }

    @Test
    public void thePageControlsPlayback() throws Exception {
        MainActivity activity = mHost.launchAndPlay();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        PlayerPageFragment pageFragment = AppHost.fragment(activity.getSupportFragmentManager(), PlayerPageFragment.class);
        View page = pageFragment.getView();
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.episode_seek_bar);

        // a live item
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        AppHost.idleFor(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // An expanded page locks the menu.
        assertFalse(menuEnabled(activity));
        // a swipe that no child takes does not drag the locked menu open either
        DisableSlidingPaneLayout pane = (DisableSlidingPaneLayout) activity.findViewById(R.id.sliding_pane_layout);
        // Raw events go straight to the pane's onTouchEvent: down near the left edge at x=10, then
        // a drag to x=500, as a swipe that opens the pane would.
        pane.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 250, 0));
        pane.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 250, 0));
        pane.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 500, 250, 0));
        pane.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 500, 250, 0));
        AppHost.idleFor(1000);
        assertFalse(pane.isOpen());
        // A live item has no length, so the total reads LIVE and both seeking and reverse are
        // disabled.
        assertEquals("LIVE", AppHost.text(page, R.id.total_time_text_view));
        assertFalse(seekBar.isEnabled());
        assertFalse(page.findViewById(R.id.reverse_image_button).isEnabled());
        // a tap on the open page's empty part does not reach the feed row beneath it
        View screen = activity.getWindow().getDecorView();
        // A tap at x=20, y=250 on the open page's empty area.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 250, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 250, 0));
        AppHost.idleFor(500);
        // The live item still plays, so the tap did not start a feed row.
        assertEquals("Tigers Live", PlayerWrapper.getCurrentPlayable().getItemTitle());

        // Back only collapses the expanded panel; the activity stays and the menu unlocks.
        activity.onBackPressed();
        AppHost.idleFor(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertFalse(activity.isFinishing());
        assertTrue(menuEnabled(activity));

        // an episode of 2 minutes
        AppHost.click(AppHost.row(activity, 1));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        AppHost.idleFor(1000);
        // The 2-minute episode's length is shown as mm:ss.
        assertEquals("02:00", AppHost.text(page, R.id.total_time_text_view));
        assertEquals("Opening Night", AppHost.text(page, R.id.playable_title_text_view));

        // The page's button toggles pause and play at once.
        AppHost.click(page.findViewById(R.id.play_pause_image_button));
        assertFalse(PlayerWrapper.isPlaying());
        AppHost.click(page.findViewById(R.id.play_pause_image_button));
        assertTrue(PlayerWrapper.isPlaying());

        // After 20 s of play the current time reads 00:2x.
        AppHost.idleFor(20000);
        assertTrue(AppHost.text(page, R.id.current_time_text_view).matches("00:2\\d"));
        int before = mHost.player.getCurrentPosition();
        AppHost.click(page.findViewById(R.id.reverse_image_button));
        // Reverse moves back 15000 ms, within 200 ms.
        assertEquals(before - 15000, mHost.player.getCurrentPosition(), 200);
        AppHost.click(page.findViewById(R.id.reverse_image_button));
        // From about 5 s a second reverse would go below zero, so the position is clamped at 0.
        assertEquals(0, mHost.player.getCurrentPosition(), 200);

        // Calls the seek listener as a user drag (fromUser true) to 90000 ms. After 200 ms more of
        // play, the player is near 90200 and the label reads 01:30.
        pageFragment.onProgressChanged(seekBar, 90000, true);
        AppHost.idleFor(200);
        assertEquals(90200, mHost.player.getCurrentPosition(), 200);
        assertEquals("01:30", AppHost.text(page, R.id.current_time_text_view));

        // Next starts the following row, Match Day.
        AppHost.click(page.findViewById(R.id.next_image_button));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        assertEquals("Match Day", PlayerWrapper.getCurrentPlayable().getItemTitle());

        // The down action collapses the page, as back does.
        AppHost.click(page.findViewById(R.id.down_action_image_button));
        AppHost.idleFor(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());

        // recreated while paused, as on a rotation, the screen can resume, and the old feed stops
        // polling the player
        FeedAdapter oldFeed = (FeedAdapter) ((RecyclerView) AppHost.rows(activity)).getAdapter();
        // Pauses through the bar, so the recreate happens while paused.
        AppHost.click(AppHost.fragment(activity.getSupportFragmentManager(), PlayerBarFragment.class)
                .getView().findViewById(R.id.play_pause_image_button));
        assertFalse(PlayerWrapper.isPlaying());
        // recreate hands back the new activity; views read earlier belong to the old one.
        activity = mHost.recreate();
        AppHost.idleFor(500);
        // The old adapter's handler must no longer hold its UpdateSelection runnable. Both private
        // fields are read by name.
        assertFalse(((Handler) ReflectionHelpers.getField(oldFeed, "mHandler"))
                .hasCallbacks(ReflectionHelpers.<Runnable>getField(oldFeed, "UpdateSelection")));
        page = AppHost.fragment(activity.getSupportFragmentManager(), PlayerPageFragment.class).getView();
        // The new page's play button is enabled, so playback can be resumed from it.
        assertTrue(page.findViewById(R.id.play_pause_image_button).isEnabled());
        // Resuming keeps the same item, Match Day.
        AppHost.click(AppHost.fragment(activity.getSupportFragmentManager(), PlayerBarFragment.class)
                .getView().findViewById(R.id.play_pause_image_button));
        assertTrue(PlayerWrapper.isPlaying());
        assertEquals("Match Day", PlayerWrapper.getCurrentPlayable().getItemTitle());

        // With the panel collapsed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
