/*
 * Playback service the application starts; all of its behaviour is inherited from PlayerService.
 */
package com.allera.tigersportsradio;

import com.allera.vsportoframework.player.PlayerService;

public class TigersportsradioService extends PlayerService {
}
