package com.elvovia.ad.internal.movie.partialcache;

/**
 * One compressed sample: size bytes of data from offset, presented at timeUs.
 */
public class MediaSample {
    public final byte[] data;
    public final int offset;
    public final int size;
    public final long timeUs;

    /**
     * data is stored, not copied; size bytes from offset must lie within it.
     */
    public MediaSample(byte[] data, int offset, int size, long timeUs) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
    }
}
