package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Hands the codec's events to the Callback on the given looper. Input buffers that the Callback
 * does not take are kept in order and offered again later.
 */
public abstract class MediaCodecWrapper {
    /**
     * Kept input buffers and the legacy poll are retried every 10 ms.
     */
    public static final long RETRY_DELAY_MS = 10;

    public interface Callback {
        // returns false when the buffer was not used, so that it is offered again
        boolean onInputBufferAvailable(MediaCodecWrapper codec, InputBuffer buffer);

        void onOutputBufferAvailable(MediaCodecWrapper codec, OutputBuffer buffer);

        void onOutputFormatChanged(MediaCodecWrapper codec, MediaFormat format);

        void onError(MediaCodecWrapper codec, ErrorInfo error);
    }

    public final MediaCodec codec;
    public final Callback callback;
    public final Handler handler;
    public final ArrayDeque<InputBuffer> keptInputBuffers = new ArrayDeque<>();

    public MediaCodecWrapper(MediaCodec codec, Callback callback, Looper looper) {
        this.codec = codec;
        this.callback = callback;
        this.handler = new Handler(looper);
    }

    /**
     * Configures and starts the codec.
     */
    public abstract void configure(MediaFormat format, Surface surface);

    public abstract ByteBuffer getOutputBuffer(int index);

    public void queueInputBuffer(InputBuffer buffer, MediaSample sample, int size) {
        // Data always starts at offset 0 of the codec buffer and the flags are 0, so no end of
        // stream is signalled here.
        this.codec.queueInputBuffer(buffer.index, 0, size, sample.timeUs, 0);
    }

    public void releaseOutputBuffer(OutputBuffer buffer, boolean render) {
        this.codec.releaseOutputBuffer(buffer.index, render);
    }

    public void release() {
        // Removing queued runnables first stops a retry or poll from reaching the codec after it
        // is released.
        this.handler.removeCallbacksAndMessages(null);
        this.keptInputBuffers.clear();
        this.codec.release();
    }

    /**
     * Offers the kept input buffers in order until one is not taken.
     */
    public void offerKeptInputBuffers() {
        // Stops at the first refused buffer so later buffers never overtake it; it stays at the
        // head for the next try.
        while (!this.keptInputBuffers.isEmpty() &&
                this.callback.onInputBufferAvailable(this, this.keptInputBuffers.peekFirst())) {
            // Removed only after the callback took it.
            this.keptInputBuffers.pollFirst();
        }
    }
}
