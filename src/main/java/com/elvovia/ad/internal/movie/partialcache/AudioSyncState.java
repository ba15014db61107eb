package com.elvovia.ad.internal.movie.partialcache;

/**
 * The playback clock: basePositionUs plus elapsedUs. updated asks the clock to restart counting.
 */
public class AudioSyncState {
    /**
     * Cleared when the clock starts without audio.
     */
    public boolean hasAudio;
    public long basePositionUs;
    public long elapsedUs;
    public boolean updated;
}
