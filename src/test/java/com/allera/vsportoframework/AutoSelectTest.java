/*
 * Records every PlayerEvent.Start posted on the default EventBus during launch, to show that
 * nothing starts while the feed loads and that, after one second of idle time, only the first feed
 * item, Tigers Live, is started.
 */
package com.allera.vsportoframework;

import com.allera.vsportoframework.network.DataSource;
import com.allera.vsportoframework.player.PlayerEvent;
import com.allera.vsportoframework.player.PlayerWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: after the first load, with nothing played, the first item starts after one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSelectTest {

    @Rule
    public final AppHost mHost = new AppHost();
    private final List<PlayerEvent.Start> mStarts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registered before launch so no Start event is missed; unregistered after each test so
        // the shared default bus does not keep this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus finds subscriber methods by the name onEvent and the parameter type.
     */
    public void onEvent(PlayerEvent.Start start) {
        mStarts.add(start);
    }

    @Test
    public void theFirstItemStartsAfterOneSecond() throws Exception {
        mHost.launch();
        AppHost.waitFor(() -> DataSource.getFeedPlayablesSize() >= 4);
        assertTrue(mStarts.isEmpty());

        AppHost.idleFor(1100);
        assertTrue(mStarts.size() > 0);
        for (PlayerEvent.Start start : mStarts) {
            assertEquals("Tigers Live", start.getPlayable().getItemTitle());
        }
        AppHost.waitFor(PlayerWrapper::isPlaying);
        assertEquals("Tigers Live", PlayerWrapper.getCurrentPlayable().getItemTitle());
    }
}
