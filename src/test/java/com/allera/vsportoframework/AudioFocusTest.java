/*
 * Exercises the player's audio-focus handling by calling, in the system's place, the listener the
 * app last passed to AudioManager, reading play state from PlayerWrapper and volume from the
 * shadow media player; a second case makes the focus request fail before launch.
 */
package com.allera.vsportoframework;

import android.content.Context;
import android.media.AudioManager;

import com.allera.vsportoframework.player.PlayerWrapper;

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
 * Job 12: the player follows the system's audio focus.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {

    @Rule
    public final AppHost mHost = new AppHost();

    @Test
    public void lossPausesRegainResumesAndDuckingLowersTheVolume() throws Exception {
        mHost.launchAndPlay();
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener from the app's latest focus request, called here in place of the system's
        // callbacks.
        AudioManager.OnAudioFocusChangeListener system = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlayerWrapper.isPlaying());
        // the request stays, so the system can give focus back
        assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlayerWrapper.isPlaying());

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(PlayerWrapper.isPlaying());
        // Ducking keeps playback going but sets the volume to 0.2.
        assertEquals(0.2f, shadowOf(mHost.player).getLeftVolume(), 0.001);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(mHost.player).getLeftVolume(), 0.001);
    }

    @Test
    public void aServiceRefusedFocusPlaysNothingAndStopsCleanly() throws Exception {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Set before launch so the first focus request the app makes is refused.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        mHost.launch();
        // 1.5 s covers the one-second delay before the first item would start by itself.
        AppHost.idleFor(1500);
        assertNull(mHost.serviceController.get().getPlayable());
        // Destroying the service must complete without error even though it never played anything.
        mHost.serviceController.destroy();
    }
}
