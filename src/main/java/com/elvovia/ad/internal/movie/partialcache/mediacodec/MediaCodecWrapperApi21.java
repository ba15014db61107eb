/*
 * Runs MediaCodec in asynchronous callback mode. configure registers a MediaCodec.Callback, then
 * configures and starts the codec. Output buffers, format changes and errors go straight to the
 * wrapper's Callback. Input buffers are appended to keptInputBuffers and offered in order. While
 * any buffer is refused, retryInput reposts itself every RETRY_DELAY_MS on the handler to offer
 * the kept buffers again.
 */
package com.elvovia.ad.internal.movie.partialcache.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

import java.nio.ByteBuffer;

/**
 * Runs the codec in asynchronous mode (API 21 and later).
 */
public class MediaCodecWrapperApi21 extends MediaCodecWrapper {
    /**
     * Offers the kept buffers and schedules another try only while some remain, so the chain ends
     * once all are taken.
     */
    public final Runnable retryInput = new Runnable() {
        @Override
        public void run() {
            offerKeptInputBuffers();
            if (!keptInputBuffers.isEmpty()) {
                handler.postDelayed(this, RETRY_DELAY_MS);
            }
        }
    };

    public MediaCodecWrapperApi21(MediaCodec codec, Callback callback, Looper looper) {
        super(codec, callback, looper);
    }

    @Override
    public void configure(MediaFormat format, Surface surface) {
        // In asynchronous mode MediaCodec needs the callback set before configure.
        this.codec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                // If buffers are already kept, a retry chain is already scheduled. The new buffer
                // just queues behind them, and running retryInput again would start a second
                // chain.
                boolean retrying = !keptInputBuffers.isEmpty();
                keptInputBuffers.addLast(new InputBuffer(index, mediaCodec.getInputBuffer(index)));
                if (!retrying) {
                    retryInput.run();
                }
            }

            @Override
            public void onOutputBufferAvailable(
                    MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
                callback.onOutputBufferAvailable(MediaCodecWrapperApi21.this, new OutputBuffer(index, info));
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {
                callback.onOutputFormatChanged(MediaCodecWrapperApi21.this, format);
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                callback.onError(MediaCodecWrapperApi21.this, new ErrorInfo(
                        ErrorCode.MEDIA_CODEC_WRAPPER_API21_ON_ERROR, null, e, null));
            }
        });
        this.codec.configure(format, surface, null, 0);
        this.codec.start();
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        return this.codec.getOutputBuffer(index);
    }
}
