/*
 * Checks the media notification posted while MainActivity is paused during playback: it appears on
 * pause, goes away on resume, shows the current item, and its buttons drive the shared player.
 * shown() fetches the posted notification, asserts it is ongoing and inflates its big content
 * view, so clicks go through the same views a user would press. press() clicks one button and
 * idles while it is handled. The host rule supplies the launch, the activity and service
 * controllers and the player, while PlayerWrapper's static state reports the result.
 */
package com.allera.vsportoframework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.allera.vsportoframework.player.PlayerWrapper;
import com.allera.vsportoframework.views.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the media notification while the main screen is away, and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Rule
    public final AppHost mHost = new AppHost();
    /**
     * Robolectric's shadow of this manager records posted notifications, so tests can read them
     * back by id.
     */
    private final NotificationManager mManager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The expanded notification as the system shows it.
     */
    private View shown() {
        // Returns null when nothing is posted under 432, which the resume and collapse checks rely
        // on.
        Notification notification = shadowOf(mManager).getNotification(432);
        // An ongoing notification cannot be swiped away while playback runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return notification.bigContentView.apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private void press(int button) {
        AppHost.click(shown().findViewById(button));
        // 200 ms lets the button's action reach the player and the notification update.
        AppHost.idleFor(200);
    }

    @Test
    public void theNotificationShowsWhileAwayAndItsButtonsReachThePlayer() throws Exception {
        // Launch leaves the live item playing.
        MainActivity activity = mHost.launchAndPlay();
        mHost.activityController.pause();
        // While a live item plays, the previous (skip back) button is hidden; for the episode
        // below it is shown.
        assertEquals(View.GONE, shown().findViewById(R.id.notification_expanded_base_previous).getVisibility());
        mHost.activityController.resume();
        // Coming back to the activity removes the notification.
        assertNull(shadowOf(mManager).getNotification(432));

        AppHost.click(AppHost.row(activity, 1));
        AppHost.waitFor(PlayerWrapper::isPlaying);
        // Twenty seconds of play leaves room for the 15-second skip back to stay above zero.
        AppHost.idleFor(20000);
        mHost.activityController.pause();
        View notification = shown();
        assertEquals("Opening Night", AppHost.text(notification, R.id.notification_expanded_base_line_one));
        assertEquals("The coaches on the season ahead", AppHost.text(notification, R.id.notification_expanded_base_line_two));
        assertEquals("Tiger Talk", AppHost.text(notification, R.id.notification_expanded_base_line_three));
        assertEquals(View.VISIBLE, notification.findViewById(R.id.notification_expanded_base_previous).getVisibility());

        press(R.id.notification_expanded_base_play);
        assertFalse(PlayerWrapper.isPlaying());
        press(R.id.notification_expanded_base_play);
        assertTrue(PlayerWrapper.isPlaying());
        int before = mHost.player.getCurrentPosition();
        press(R.id.notification_expanded_base_previous);
        // Previous moves back 15000 ms, with 300 ms allowed for time spent idling.
        assertEquals(before - 15000, mHost.player.getCurrentPosition(), 300);
        press(R.id.notification_expanded_base_next);
        // Next moves to the following row, Match Day, and the notification's first line follows.
        assertEquals("Match Day", PlayerWrapper.getCurrentPlayable().getItemTitle());
        assertEquals("Match Day", AppHost.text(shown(), R.id.notification_expanded_base_line_one));

        // Collapse stops the service itself and removes the notification.
        press(R.id.notification_expanded_base_collapse);
        assertTrue(shadowOf(mHost.serviceController.get()).isStoppedBySelf());
        assertNull(shadowOf(mManager).getNotification(432));
    }
}
