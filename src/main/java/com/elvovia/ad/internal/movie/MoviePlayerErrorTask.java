/*
 * Records an error on the player as a callback that receives the player's media. Only the first
 * error is kept; recording it stops the clock and resets the audio renderer.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.handler.ResultCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;

/**
 * Keeps the player's first error and stops its audio. Later errors are ignored.
 */
public class MoviePlayerErrorTask implements ResultCallback<PartialCacheMedia> {
    public final PartialCacheMoviePlayer player;
    public final ErrorInfo error;

    public MoviePlayerErrorTask(PartialCacheMoviePlayer player, ErrorInfo error) {
        this.player = player;
        this.error = error;
    }

    @Override
    public void onResult(PartialCacheMedia partialCache) {
        // A non-null error means an earlier error was already kept, so this call changes nothing.
        if (this.player.error != null) {
            return;
        }
        this.player.error = this.error;
        this.player.stopClock();
        this.player.audioRenderer.reset(partialCache);
    }
}
