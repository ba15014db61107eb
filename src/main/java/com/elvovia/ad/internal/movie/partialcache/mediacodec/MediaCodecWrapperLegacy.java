/*
 * Drives MediaCodec in synchronous mode by polling. configure starts the codec and posts poll.
 * Every RETRY_DELAY_MS, poll takes at most one new input buffer, offers the kept buffers to the
 * Callback, and drains every ready output buffer and format change. An IllegalStateException from
 * the codec is reported through onError and ends polling.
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
 * Runs the codec in synchronous mode (before API 21), polling it on the handler.
 */
public class MediaCodecWrapperLegacy extends MediaCodecWrapper {
    public final Runnable poll = new Runnable() {
        @Override
        public void run() {
            try {
                // A new buffer is dequeued only when none are kept, so at most one input buffer
                // waits for the Callback at a time.
                if (keptInputBuffers.isEmpty()) {
                    // A zero timeout returns a negative index at once when no input buffer is
                    // free.
                    int index = codec.dequeueInputBuffer(0);
                    if (index >= 0) {
                        keptInputBuffers.addLast(new InputBuffer(index, codec.getInputBuffers()[index]));
                    }
                }
                offerKeptInputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int index;
                // Drains until the codec has nothing ready; negative codes other than a format
                // change, such as output-buffers-changed, are skipped.
                while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        callback.onOutputFormatChanged(MediaCodecWrapperLegacy.this, codec.getOutputFormat());
                    } else if (index >= 0) {
                        callback.onOutputBufferAvailable(MediaCodecWrapperLegacy.this, new OutputBuffer(index, info));
                        // A fresh BufferInfo is used for each delivered buffer, because the
                        // OutputBuffer just passed on keeps a reference to the previous one.
                        info = new MediaCodec.BufferInfo();
                    }
                }
            } catch (IllegalStateException e) {
                callback.onError(MediaCodecWrapperLegacy.this, new ErrorInfo(
                        ErrorCode.MEDIA_CODEC_WRAPPER_LEGACY_ERROR, null, e, null));
                // Returning here skips the repost, so polling stops after an error.
                return;
            }
            handler.postDelayed(this, RETRY_DELAY_MS);
        }
    };

    public MediaCodecWrapperLegacy(MediaCodec codec, Callback callback, Looper looper) {
        super(codec, callback, looper);
    }

    @Override
    public void configure(MediaFormat format, Surface surface) {
        this.codec.configure(format, surface, null, 0);
        this.codec.start();
        this.handler.post(this.poll);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        return this.codec.getOutputBuffers()[index];
    }
}
