package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.SampleQueue;

/**
 * The partially cached movie: its audio samples, the playback position and the audio decoder.
 */
public class PartialCacheMedia {
    public final SampleQueue audioSampleQueue = new SampleQueue();
    // the playback position
    public long positionUs;
    /**
     * Null when the player was built without an audio format.
     */
    public AudioDecoder audioDecoder;
}
