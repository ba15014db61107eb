/*
 * Holds the audio samples for one stream. Samples move from available to delivered when fed to the
 * codec, and startDecoding moves them back when playback restarts.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.movie.partialcache.MediaSample;

import java.util.ArrayDeque;

public class SampleQueue {
    public final ArrayDeque<MediaSample> available = new ArrayDeque<>();
    public final ArrayDeque<MediaSample> delivered = new ArrayDeque<>();
    public boolean endOfStream = false;
    @SuppressWarnings("WeakerAccess")
    public long positionUs = 0;
    public boolean needsSync = true;

    /**
     * Whether the queue is ready for time "t".
     */
    public boolean isReady(long t) {
        // Example: with needsSync true, endOfStream false and positionUs 900, isReady(1000) is
        // false and isReady(900) is true.
        return !this.needsSync ||
                this.endOfStream ||
                this.positionUs >= t;
    }
}
