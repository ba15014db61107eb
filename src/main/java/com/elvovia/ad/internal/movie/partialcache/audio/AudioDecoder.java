/*
 * Decodes audio samples and hands the PCM to an AudioTrackWrapper. On each input callback it takes
 * the next sample from the renderer's SampleQueue, records it as delivered and queues it into the
 * codec. On each output callback it copies the decoded bytes and posts a write to the track
 * thread, but only when the buffer is earlier than writePositionUs and nothing is waiting.
 * Otherwise the buffer, and any later format change, waits in pendingOutputs until
 * writePendingOutputs moves the position forward. The renderer's startDecoding moves the state
 * from INIT to PREPARING, and the first decoded output moves it to READY.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapper;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

 // paired with AudioTrackWrapper

public class AudioDecoder implements
        MediaCodecWrapper.Callback,
        AudioSink.Listener {
    /**
     * Read by startDecoding to choose the decoder by MIME type, configure it, and build the first
     * AudioTrack.
     */
    public MediaFormat format;
    /**
     * Null until startDecoding and again after release; each callback compares its codec argument
     * with this field and ignores callbacks from any other codec.
     */
    public MediaCodecWrapper codec;
    /**
     * Created by startDecoding; every use here casts it to AudioTrackWrapper and posts work to its
     * handler.
     */
    public AudioSink track;
    /**
     * Callbacks do nothing in INIT, ERROR or ERROR_RELEASED, so a released or failed decoder
     * ignores late codec events.
     */
    public DecoderState state;

    /**
     * One deferred output; buffer is set only for OUTPUT_BUFFER and format only for
     * OUTPUT_FORMAT_CHANGE.
     */
    public class OutputEvent {
        public OutputEventType type;
        public OutputBuffer buffer;
        public MediaFormat format;

        public OutputEvent(OutputEventType type, OutputBuffer buffer, MediaFormat format) {
            this.type = type;
            this.buffer = buffer;
            this.format = format;
        }
    }

    public enum OutputEventType {
        OUTPUT_BUFFER,
        OUTPUT_FORMAT_CHANGE;
    }

    /**
     * FIFO of outputs not yet written, kept in arrival order. Once it is non-empty, every later
     * buffer and format change joins the tail, so a format change always takes effect between the
     * buffers decoded before it and after it.
     */
    public final Deque<OutputEvent> pendingOutputs;
    // the media time for the next sample buffer to write to the output.
    public long writePositionUs;

    /**
     * Passed to the codec wrapper in startDecoding as the looper for its callbacks.
     */
    public final Looper looper;
    /**
     * Wherever it is used in these files, it is cast to AudioRenderer.
     */
    public final DecoderListener listener;

    /**
     * Empty marker type; the decoder reaches the renderer only by casting.
     */
    public interface DecoderListener {
    }

    public enum DecoderState {
        INIT,
        PREPARING,
        READY,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    /**
     * Starts in INIT with codec and track null; startDecoding fills them in.
     */
    public AudioDecoder(
            MediaFormat format,
            Looper looper,
            DecoderListener listener) {
        this.format = format;
        this.state = DecoderState.INIT;
        this.looper = looper;
        this.listener = listener;

        this.pendingOutputs = new ArrayDeque<>();
    }

    /**
     * Reads info.size bytes from info.offset, then returns the buffer to the codec without
     * rendering, so the OutputBuffer must not be used again. Example: offset 0 and size 4096 give
     * a 4096-byte array.
     */
    public final byte[] copyOutputBytes(OutputBuffer buffer) {
        int index = buffer.index;
        MediaCodec.BufferInfo info = buffer.info;
        ByteBuffer byteBuffer = this.codec.getOutputBuffer(index);
        byteBuffer.position(info.offset);
        byte[] outputBytes = new byte[info.size];
        byteBuffer.get(outputBytes, 0, info.size);
        this.codec.releaseOutputBuffer(buffer, false);
        return outputBytes;
    }

    /**
     * Moves the write position and drains pendingOutputs in arrival order: buffers before it are
     * written and format changes applied, up to the first buffer at or past it.
     */
    public void writePendingOutputs(long writePositionUs) {
        // Before a codec exists, or after an error, there is nothing to drain.
        if (this.state == DecoderState.INIT ||
                this.state == DecoderState.ERROR ||
                this.state == DecoderState.ERROR_RELEASED) {
            return;
        }
        this.writePositionUs = writePositionUs;
        AudioTrackWrapper wrapper = (AudioTrackWrapper) this.track;
        while (!this.pendingOutputs.isEmpty()) {
            OutputEvent event = this.pendingOutputs.peekFirst();
            if (event.type == OutputEventType.OUTPUT_FORMAT_CHANGE) {
                wrapper.updateFormat(event.format);
            } else if (event.buffer.info.presentationTimeUs < writePositionUs) {
                wrapper.handler.post(new AudioTrackWriteTask(wrapper, copyOutputBytes(event.buffer)));
            } else {
                // Stopping at the first late buffer keeps every event behind it queued, even
                // earlier ones, so output order is preserved.
                break;
            }
            // The head is removed only after it is handled; a break leaves it in place for the
            // next call.
            this.pendingOutputs.pollFirst();
        }
    }

    /**
     * Tears down the codec and track and drops pending outputs. A second call, or a call in INIT,
     * does nothing.
     */
    public void release() {
        if (this.state != DecoderState.INIT &&
                this.state != DecoderState.ERROR_RELEASED) {
            // ERROR becomes ERROR_RELEASED so later errors are still suppressed. Every other state
            // returns to INIT, which lets startDecoding build a new codec.
            if (this.state == DecoderState.ERROR) {
                this.state = DecoderState.ERROR_RELEASED;
            } else {
                this.state = DecoderState.INIT;
            }
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
            if (this.track != null) {
                AudioTrackWrapper wrapper = (AudioTrackWrapper) this.track;
                Handler trackHandler = wrapper.handler;
                if (trackHandler != null) {
                    // Front of the queue, so the release runs before any queued start or write
                    // tasks; those then see a state other than PLAYING and return.
                    trackHandler.postAtFrontOfQueue(new AudioTrackReleaseTask(wrapper));
                }
                this.track = null;
            }
            this.pendingOutputs.clear();
        }
    }

    /**
     * Called by the track wrapper. Only the first error is reported, and it moves the decoder to
     * ERROR.
     */
    public void notifyError(AudioSink track, ErrorInfo error) {
        if (this.state != DecoderState.ERROR && this.state != DecoderState.ERROR_RELEASED) {
            this.state = DecoderState.ERROR;
            ((AudioRenderer) this.listener).reportError(error);
        }
    }

    // implements MediaCodecWrapper.Callback
    @Override
    public boolean onInputBufferAvailable(MediaCodecWrapper codec, InputBuffer buffer) {
        if (this.state == DecoderState.INIT ||
                this.state == DecoderState.ERROR ||
                this.state == DecoderState.ERROR_RELEASED) {
            return false;
        }

        // if the codec is already released, do not use	it.
        if (this.codec != codec) {
            return false;
        }

        // This queue is shared with the renderer, which moves delivered samples back to available
        // when decoding restarts.
        SampleQueue sampleQueue =
                ((AudioRenderer) this.listener).partialCache.audioSampleQueue;
        // attempt to get a sample buffer to feed into the codec.
        MediaSample sampleBuffer = sampleQueue.available.pollFirst();
        if (sampleBuffer != null) {
            sampleQueue.delivered.addLast(sampleBuffer);
        }
        if (sampleBuffer == null) {
            // Returning false means no input was queued; an empty queue is not treated as an
            // error.
            return false;
        }

        ByteBuffer byteBuffer = buffer.buffer;
        // Rewinding before put writes the sample at offset 0; rewinding after lets the codec read
        // from the start, and the size is passed separately.
        byteBuffer.rewind();
        byteBuffer.put(sampleBuffer.data, sampleBuffer.offset, sampleBuffer.size);
        byteBuffer.rewind();
        codec.queueInputBuffer(buffer, sampleBuffer, sampleBuffer.size);
        return true;
    }

    // implements MediaCodecWrapper.Callback
    @Override
    public void onOutputBufferAvailable(MediaCodecWrapper codec, OutputBuffer buffer) {
        if (this.state == DecoderState.INIT ||
                this.state == DecoderState.ERROR ||
                this.state == DecoderState.ERROR_RELEASED) {
            return;
        }

        // if the codec is already released, do not use	it.
        if (this.codec != codec) {
            return;
        }

        // An empty output buffer is taken as end of stream.
        boolean isEndOfStream = (buffer.info.size == 0);
        if (isEndOfStream) {
            // end of stream is just ignored.
            return;
        }

        boolean firstDecodingDone = false;
        // Only the first non-empty output after startDecoding makes this change, so the start
        // notice below is posted once for each start.
        if (this.state == DecoderState.PREPARING) {
            firstDecodingDone = true;
            this.state = DecoderState.READY;
        }

        // Writes now only if nothing is queued ahead, which keeps order, and the buffer is before
        // the write position. Otherwise the OutputBuffer is kept unreleased until
        // writePendingOutputs copies it.
        if (this.pendingOutputs.isEmpty() &&
            buffer.info.presentationTimeUs < this.writePositionUs) {
            // asynchronously write the output data to the audio track.
            AudioTrackWrapper wrapper = (AudioTrackWrapper) this.track;
            byte[] outputBytes = copyOutputBytes(buffer);
            wrapper.handler.post(new AudioTrackWriteTask(wrapper, outputBytes));
        } else {
            // postpone releasing the output
            this.pendingOutputs.addLast(new OutputEvent(OutputEventType.OUTPUT_BUFFER, buffer, null));
        }

        if (firstDecodingDone) {
            // indicate that the first decoding was done if this was the first decoding.
            // subsequent "decode event output buffers available" will skip this
            AudioRenderer renderer = ((AudioRenderer) this.listener);
            // Posted to the renderer's handler, so RendererStateCallback changes renderer state on
            // the renderer's own thread.
            renderer.handler.post(new AudioStartRunnable(
                    renderer, new RendererStateCallback(renderer)));
        }
    }

    // implements MediaCodecWrapper.Callback
    @Override
    public void onOutputFormatChanged(MediaCodecWrapper codec, MediaFormat format) {
        if (this.state == DecoderState.INIT ||
                this.state == DecoderState.ERROR ||
                this.state == DecoderState.ERROR_RELEASED) {
            return;
        }

        // if the codec is already released, do not use	it.
        if (this.codec != codec) {
            return;
        }

        // A format change with nothing queued is applied at once, which rebuilds the track on its
        // thread after any writes already posted.
        if (pendingOutputs.isEmpty()) {
            // update the output format right away
            ((AudioTrackWrapper) this.track).updateFormat(format);
        } else {
            // postpone updating the format
            pendingOutputs.addLast(new OutputEvent(OutputEventType.OUTPUT_FORMAT_CHANGE, null, format));
        }
    }

    // implements MediaCodecWrapper.Callback
    @Override
    public void onError(MediaCodecWrapper codec, ErrorInfo error) {
        // Only the first codec error is reported; it is wrapped with its own code and the codec's
        // error as the cause.
        if (this.state == DecoderState.ERROR || this.state == DecoderState.ERROR_RELEASED) {
            return;
        }
        this.state = DecoderState.ERROR;
        ((AudioRenderer) this.listener).reportError(new ErrorInfo(
                ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR,
                null, null, error));
    }
}
