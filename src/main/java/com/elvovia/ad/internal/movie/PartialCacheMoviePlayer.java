/*
 * Drives playback of a partially cached movie on one looper. The constructor builds the audio
 * renderer and, when an audio format is given, an audio decoder. start, unmute, pause and release
 * then move the renderer through its states. A clock runnable reposts itself every CLOCK_PERIOD_MS
 * and derives partialCache.positionUs from audioSyncState. While audio plays, each tick asks the
 * decoder to write outputs up to WRITE_AHEAD_US past that position. With audio enabled the clock
 * starts from onAudioStarted; otherwise startClockWithoutAudio starts it.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.partialcache.AudioSyncState;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioRenderer;

/**
 * Creates and drives the audio renderer, and runs the playback clock on its looper.
 */
public class PartialCacheMoviePlayer implements AudioRenderer.RendererHost {
    public static final long CLOCK_PERIOD_MS = 10;
    // decoded audio is written this far ahead of the clock
    public static final long WRITE_AHEAD_US = 1000000L;

    public final Handler handler;
    public final PartialCacheMedia partialCache;
    public final AudioRenderer audioRenderer;
    public final AudioSyncState audioSyncState = new AudioSyncState();
    // the first error, or null
    public ErrorInfo error;
    public long clockStartMs;

    public final Runnable clock = new Runnable() {
        @Override
        public void run() {
            long nowMs = SystemClock.uptimeMillis();
            // A new base position was set, so elapsed time restarts from this tick. Example: base
            // 40000 us and 30 ms later gives elapsedUs 30000 and positionUs 70000.
            if (audioSyncState.updated) {
                audioSyncState.updated = false;
                clockStartMs = nowMs;
            }
            // Uptime milliseconds are converted to microseconds to match the position units.
            audioSyncState.elapsedUs = (nowMs - clockStartMs) * 1000;
            partialCache.positionUs = audioSyncState.basePositionUs + audioSyncState.elapsedUs;
            if (audioRenderer.state == AudioRenderer.RendererState.PLAYING_ENABLED) {
                // Writes decoded outputs timed up to one second past the current position, so the
                // track stays fed ahead of playback.
                partialCache.audioDecoder.writePendingOutputs(partialCache.positionUs + WRITE_AHEAD_US);
            }
            // Reposting keeps the clock ticking until stopClock removes it from the handler.
            handler.postDelayed(this, CLOCK_PERIOD_MS);
        }
    };

    public PartialCacheMoviePlayer(
            Looper looper,
            PartialCacheMedia partialCache,
            MediaFormat audioFormat,
            boolean muted) {
        this.handler = new Handler(looper);
        this.partialCache = partialCache;
        this.audioRenderer = new AudioRenderer(looper, partialCache, this);
        // With no audio format, no decoder is created and the renderer keeps the state its
        // constructor gave it.
        if (audioFormat != null) {
            partialCache.audioDecoder = new AudioDecoder(audioFormat, looper, this.audioRenderer);
            this.audioRenderer.state = muted
                    ? AudioRenderer.RendererState.INIT_DISABLED
                    : AudioRenderer.RendererState.INIT_ENABLED;
        }
    }

    /**
     * Starts playing from partialCache.positionUs. With audio enabled the clock starts once the
     * first audio is decoded.
     */
    public void start() {
        // Only the three INIT states start playback; in any other state start does nothing.
        switch (this.audioRenderer.state) {
            case INIT_ENABLED:
                this.audioRenderer.state = AudioRenderer.RendererState.PREPARING_ENABLED;
                // With audio enabled the clock is not started here; it waits for onAudioStarted
                // once decoding has produced audio.
                this.audioRenderer.startDecoding(this.partialCache);
                break;
            case INIT_DISABLED:
                this.audioRenderer.state = AudioRenderer.RendererState.PLAYING_DISABLED;
                startClockWithoutAudio();
                break;
            case INIT_SOUND_TRACK_LESS:
                this.audioRenderer.state = AudioRenderer.RendererState.PLAYING_SOUND_TRACK_LESS;
                startClockWithoutAudio();
                break;
            default:
                break;
        }
    }

    public void unmute() {
        // Unmuting while playing muted starts decoding from the current position. Before start,
        // unmuting only switches the initial state so that start will decode. Other states are
        // left unchanged.
        switch (this.audioRenderer.state) {
            case PLAYING_DISABLED:
                this.audioRenderer.state = AudioRenderer.RendererState.PREPARING_UNMUTE;
                this.audioRenderer.startDecoding(this.partialCache);
                break;
            case INIT_DISABLED:
                this.audioRenderer.state = AudioRenderer.RendererState.INIT_ENABLED;
                break;
            default:
                break;
        }
    }

    public void pause() {
        // The clock is stopped first, so positionUs stays at the paused position.
        stopClock();
        this.audioRenderer.updateState(this.partialCache);
    }

    public void release() {
        stopClock();
        this.audioRenderer.reset(this.partialCache);
    }

    // writes the audio that is due now
    public void onAudioReady() {
        // Uses the same position the clock last computed, basePositionUs plus elapsedUs, plus
        // WRITE_AHEAD_US.
        this.partialCache.audioDecoder.writePendingOutputs(
                this.audioSyncState.basePositionUs + this.audioSyncState.elapsedUs + WRITE_AHEAD_US);
    }

    public void onAudioStarted() {
        startClock();
    }

    public void startClockWithoutAudio() {
        // The base is the current position, and setting updated makes the next tick restart
        // elapsed time from zero.
        this.audioSyncState.hasAudio = false;
        this.audioSyncState.basePositionUs = this.partialCache.positionUs;
        this.audioSyncState.elapsedUs = 0L;
        this.audioSyncState.updated = true;
        startClock();
    }

    public void startClock() {
        // Removing first leaves at most one clock chain on the handler, so repeated starts do not
        // make it tick faster.
        this.handler.removeCallbacks(this.clock);
        this.handler.post(this.clock);
    }

    public void stopClock() {
        this.handler.removeCallbacks(this.clock);
    }
}
