/*
 * Adapts a ResultCallback to a Runnable so it can be posted. When run, it passes the player's
 * partialCache to the callback, as used by MoviePlayerErrorTask.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.ResultCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;

/**
 * Runs a callback with the player's partialCache on the player's handler.
 */
public class MoviePlayerTask implements Runnable {
    public final PartialCacheMoviePlayer player;
    public final ResultCallback<PartialCacheMedia> callback;

    public MoviePlayerTask(PartialCacheMoviePlayer player, ResultCallback<PartialCacheMedia> callback) {
        this.player = player;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onResult(this.player.partialCache);
    }
}
