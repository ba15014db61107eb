/*
 * Runs a ResultCallback with the renderer's partial cache on the handler it is posted to. Any
 * Throwable from the callback is reported to the renderer as an uncaught audio-player error rather
 * than escaping the handler thread. AudioDecoder posts it after the first decoded output.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.handler.ResultCallback;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;

public class AudioStartRunnable implements Runnable {
    public final ResultCallback<PartialCacheMedia> callback;
    public final AudioRenderer renderer;

    public AudioStartRunnable(
            AudioRenderer renderer,
            ResultCallback<PartialCacheMedia> callback) {
        this.renderer = renderer;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            this.callback.onResult(this.renderer.partialCache);
        } catch (Throwable throwable) {
            this.renderer.reportError(
                    new ErrorInfo(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_AUDIO_PLAYER_UNCAUGHT_EXCEPTION, null, throwable, null)
            );
        }
    }
}
