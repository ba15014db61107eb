/*
 * Completes an audio start on the renderer thread once the decoder has produced its first output.
 * It marks the renderer PLAYING_ENABLED and notifies the player host.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.handler.ResultCallback;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;

public class RendererStateCallback implements ResultCallback<PartialCacheMedia> {
    public final AudioRenderer renderer;

    public RendererStateCallback(AudioRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onResult(PartialCacheMedia partialCache) {
        // PREPARING_ENABLED reports both ready and started, while PREPARING_UNMUTE reports only
        // ready. Every other state is left unchanged, so a start that arrives after a reset has no
        // effect.
        switch (this.renderer.state) {
            case PREPARING_ENABLED:
                this.renderer.state = AudioRenderer.RendererState.PLAYING_ENABLED;
                ((PartialCacheMoviePlayer) this.renderer.host).onAudioReady();
                ((PartialCacheMoviePlayer) this.renderer.host).onAudioStarted();
                break;
            case PREPARING_UNMUTE:
                this.renderer.state = AudioRenderer.RendererState.PLAYING_ENABLED;
                ((PartialCacheMoviePlayer) this.renderer.host).onAudioReady();
                break;
            default:
                break;
        }
    }
}
