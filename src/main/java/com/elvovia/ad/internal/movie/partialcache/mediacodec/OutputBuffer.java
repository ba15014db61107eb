/*
 * Pairs a codec output buffer's index with the BufferInfo giving its offset, size, time and flags.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;

public class OutputBuffer {
    public final int index;
    public final MediaCodec.BufferInfo info;

    public OutputBuffer(int index, MediaCodec.BufferInfo info) {
        this.index = index;
        this.info = info;
    }
}
