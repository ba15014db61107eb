/*
 * Drives the audio side of partial-cache playback. A state machine records whether a sound track
 * exists, whether it is enabled, and whether it is preparing or playing. startDecoding rewinds the
 * shared SampleQueue to the player position and resets the host's AudioSyncState. If the decoder
 * is idle, it then creates the codec and an AudioTrackWrapper on its own HandlerThread.
 * updateState stops decoding but keeps the decoder; reset discards it. Errors go to the player's
 * handler ahead of other queued tasks.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.MoviePlayerErrorTask;
import com.elvovia.ad.internal.movie.MoviePlayerTask;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.AudioSyncState;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapperApi21;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.MediaCodecWrapperLegacy;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class AudioRenderer implements AudioDecoder.DecoderListener {
    /**
     * PREPARING_ENABLED and PREPARING_UNMUTE both become PLAYING_ENABLED in RendererStateCallback;
     * only PREPARING_ENABLED also reports audio started.
     */
    public enum RendererState {
        INIT_SOUND_TRACK_LESS,  // sound track does not exist
        PLAYING_SOUND_TRACK_LESS,  // sound track does not exist
        INIT_ENABLED,
        PREPARING_ENABLED,
        PREPARING_UNMUTE,
        PLAYING_ENABLED,
        INIT_DISABLED,
        PLAYING_DISABLED,
    }

    /**
     * Empty marker; the host is cast to PartialCacheMoviePlayer wherever it is used.
     */
    public interface RendererHost { }

    /**
     * AudioDecoder posts AudioStartRunnable here, so the state callbacks run on this looper.
     */
    public final Handler handler;
    public final PartialCacheMedia partialCache;
    public final RendererHost host;
    public RendererState state = RendererState.INIT_SOUND_TRACK_LESS;

    public AudioRenderer(
            Looper looper,
            PartialCacheMedia partialCache,
            RendererHost host) {
        this.handler = new Handler(looper);
        this.partialCache = partialCache;
        this.host = host;
    }

    /**
     * Moves playing or preparing states back to their INIT form. Enabled states also release the
     * decoder but keep the object, so startDecoding can reuse it; INIT states stay as they are.
     */
    public void updateState(PartialCacheMedia partialCache) {
        switch (this.state) {
            case PLAYING_SOUND_TRACK_LESS:
                this.state = RendererState.INIT_SOUND_TRACK_LESS;
                break;
            case PREPARING_ENABLED:
            case PREPARING_UNMUTE:
            case PLAYING_ENABLED:
                partialCache.audioDecoder.release();
                this.state = RendererState.INIT_ENABLED;
                break;
            case PLAYING_DISABLED:
                this.state = RendererState.INIT_DISABLED;
                break;
            default:
                break;
        }
    }

    /**
     * Discards the decoder entirely and returns to INIT_SOUND_TRACK_LESS from any state that has
     * audio.
     */
    public void reset(PartialCacheMedia partialCache) {
        switch (this.state) {
            case PREPARING_ENABLED:
            case PREPARING_UNMUTE:
            case PLAYING_ENABLED:
            case PLAYING_DISABLED:
            case INIT_ENABLED:
            case INIT_DISABLED:
                partialCache.audioDecoder.release();
                partialCache.audioDecoder = null;
                this.state = RendererState.INIT_SOUND_TRACK_LESS;
                break;
            case PLAYING_SOUND_TRACK_LESS:
                this.state = RendererState.INIT_SOUND_TRACK_LESS;
                break;
            default:
                break;
        }
    }

    /**
     * Restarts audio from partialCache.positionUs. The sample queue and sync state are reset on
     * every call, but a new codec and track are built only if the decoder is in INIT.
     */
    public final void startDecoding(
            final PartialCacheMedia partialCache) {
        SampleQueue sampleQueue = partialCache.audioSampleQueue;
        long positionUs = partialCache.positionUs;
        // move delivered samples at or after the position back to the available queue
        while (!sampleQueue.delivered.isEmpty() && positionUs <= sampleQueue.delivered.peekLast().timeUs) {
            sampleQueue.available.addFirst(sampleQueue.delivered.pollLast());
        }
        sampleQueue.delivered.clear();
        // The audio clock starts at the first sample to be decoded, or at the player position if
        // none is queued.
        long startPositionUs = !sampleQueue.available.isEmpty()
                ? sampleQueue.available.peekFirst().timeUs
                : positionUs;

        AudioSyncState syncState = ((PartialCacheMoviePlayer) this.host).audioSyncState;
        syncState.hasAudio = true;
        syncState.basePositionUs = startPositionUs;
        syncState.elapsedUs = 0L;
        syncState.updated = true;

        AudioDecoder decoder = partialCache.audioDecoder;
        // A decoder that is already running keeps its codec; only the queue and sync state above
        // were reset.
        if (decoder.state != AudioDecoder.DecoderState.INIT) {
            return;
        }
        decoder.state = AudioDecoder.DecoderState.PREPARING;
        // Zero makes every output with a non-negative timestamp wait in pendingOutputs until
        // writePendingOutputs advances the position.
        decoder.writePositionUs = 0;
        decoder.pendingOutputs.clear();

        String mime = decoder.format.getString(MediaFormat.KEY_MIME);
        MediaCodec codecObject;
        try {
            codecObject = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            ((AudioRenderer) decoder.listener).reportError(new ErrorInfo(
                    ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                    null, e, null));
            return;
        }
        // Lollipop and later use the API 21 wrapper; older releases use the legacy one. Both
        // deliver callbacks on the decoder's looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decoder.codec = new MediaCodecWrapperApi21(
                    codecObject,
                    decoder,
                    decoder.looper);
        } else {
            decoder.codec = new MediaCodecWrapperLegacy(
                    codecObject,
                    decoder,
                    decoder.looper);
        }
        decoder.codec.configure(decoder.format, null);

        AudioTrackWrapper track = new AudioTrackWrapper(decoder);
        decoder.track = track;
        // start the audio track on its own thread
        if (track.state == AudioTrackWrapper.TrackState.INIT) {
            // Each wrapper gets its own thread, named by its unique name. The state is set to
            // PLAYING before the start task is posted so the task's guard passes.
            track.thread = new HandlerThread(track.name);
            track.thread.start();
            track.handler = new Handler(track.thread.getLooper());
            track.state = AudioTrackWrapper.TrackState.PLAYING;
            track.handler.post(new AudioTrackStartTask(track, decoder.format));
        }
    }

    /**
     * Posted at the front so the player handles the error before other tasks already queued.
     */
    public void reportError(ErrorInfo error) {
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) this.host;
        MoviePlayerErrorTask errorTask = new MoviePlayerErrorTask(player, error);
        player.handler.postAtFrontOfQueue(new MoviePlayerTask(player, errorTask));
    }

}
