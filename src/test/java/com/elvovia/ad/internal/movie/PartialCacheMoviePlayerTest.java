/*
 * Robolectric tests of PartialCacheMoviePlayer on the main looper with shadow AudioTracks. Each
 * test queues raw PCM samples whose bytes equal their index, so the bytes the shadow track
 * receives can be checked exactly with expected. The helpers queue, start and idle set up each
 * case. idle runs the main looper, then the track's looper, then the main looper again, because
 * work passes between them. The tests cover write-ahead, format changes, pause and resume, mute
 * and unmute, release, error reporting, and the legacy codec path chosen by lowering SDK_INT.
 */
package com.elvovia.ad.internal.movie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioRenderer.RendererState;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioStartRunnable;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PartialCacheMoviePlayerTest {
    // 20 ms of 16-bit mono PCM at 8 kHz
    static final int SAMPLE_BYTES = 320;
    /**
     * 8 kHz mono: 20 ms is 160 frames, which at 2 bytes each gives SAMPLE_BYTES.
     */
    static final MediaFormat MONO = MediaFormat.createAudioFormat("audio/raw", 8000, 1);

    /**
     * Saved so that restoreSdk can undo tests that set SDK_INT to KITKAT.
     */
    final int sdk = Build.VERSION.SDK_INT;
    final PartialCacheMedia media = new PartialCacheMedia();
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final List<Integer> writeChannelCounts = new CopyOnWriteArrayList<>();
    PartialCacheMoviePlayer player;

    @Before
    public void setUp() {
        // Records every byte written and the channel count of each write, so tests can check order
        // and the point where the format changes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            received.write(data, 0, data.length);
            writeChannelCounts.add(format.getChannelCount());
        });
    }

    @After
    public void restoreSdk() {
        // Puts back the SDK_INT that the legacy-codec tests change through reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    // queues the samples from..to-1, sample i at i * 20 ms and filled with byte i
    void queue(int from, int to) {
        for (int i = from; i < to; i++) {
            byte[] data = new byte[SAMPLE_BYTES];
            Arrays.fill(data, (byte) i);
            media.audioSampleQueue.available.addLast(new MediaSample(data, 0, SAMPLE_BYTES, i * 20000L));
        }
    }

    static byte[] expected(int from, int to) {
        // Builds the bytes that queue(from, to) produces: (to - from) samples of SAMPLE_BYTES
        // each, with sample i filled with byte i.
        byte[] bytes = new byte[(to - from) * SAMPLE_BYTES];
        for (int i = from; i < to; i++) {
            Arrays.fill(bytes, (i - from) * SAMPLE_BYTES, (i - from + 1) * SAMPLE_BYTES, (byte) i);
        }
        return bytes;
    }

    void start(boolean muted) {
        player = new PartialCacheMoviePlayer(Looper.getMainLooper(), media, MONO, muted);
        player.start();
        // idle(0) runs the startup work that is already due without moving the clock.
        idle(0);
    }

    AudioTrackWrapper track() {
        return (AudioTrackWrapper) media.audioDecoder.track;
    }

    // runs the player's looper for ms, then the track thread, then what the track posted back
    void idle(long ms) {
        // Advances the main looper's clock by ms, which runs the player clock's ticks for that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        if (media.audioDecoder != null && media.audioDecoder.track != null) {
            shadowOf(track().handler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playWritesDecodedSamplesInOrderUpToOneSecondAhead() {
        queue(0, 50);
        start(false);
        assertEquals(RendererState.PLAYING_ENABLED, player.audioRenderer.state);
        // At position 0 the write-ahead reaches 1000000 us, so samples 0 to 49 (up to 980000 us)
        // are written.
        assertArrayEquals(expected(0, 50), received.toByteArray());

        // samples queued after start are still decoded, and written as the clock moves
        queue(50, 100);
        idle(500);
        // 500 ms of ticks from base 0 gives positionUs 500000.
        assertEquals(500000, media.positionUs);
        // The window now reaches 1500000 us, so samples 0 to 74 are written; sample 75, at exactly
        // 1500000 us, is not yet written.
        assertArrayEquals(expected(0, 75), received.toByteArray());
        assertNull(player.error);
    }

    @Test
    public void formatChangeWaitsBehindPendingBuffers() {
        queue(0, 100);
        start(false);
        AudioDecoder decoder = media.audioDecoder;
        // Calls the decoder's format callback directly to switch to stereo while decoded buffers
        // are still pending.
        decoder.onOutputFormatChanged(decoder.codec, MediaFormat.createAudioFormat("audio/raw", 8000, 2));
        // The change itself takes one pending entry, so the rest counts the buffers queued ahead
        // of it.
        int buffersAhead = decoder.pendingOutputs.size() - 1;

        idle(0);
        // Right after the change the track is still mono, because the change waits behind the
        // pending buffers.
        assertEquals(1, track().audioTrack.getChannelCount());
        idle(1000);
        // A second of clock moves the write window past the buffers ahead, so the stereo format
        // has taken effect.
        assertEquals(2, track().audioTrack.getChannelCount());
        assertArrayEquals(expected(0, 100), received.toByteArray());
        // one write a sample: the 50 due at start and the buffers ahead of the change stay mono
        assertEquals(50 + buffersAhead, writeChannelCounts.indexOf(2));
    }

    @Test
    public void pauseReleasesCodecAndTrackAndStartResumesFromPosition() throws InterruptedException {
        queue(0, 3);
        start(false);
        AudioTrackWrapper track = track();
        HandlerThread thread = track.thread;

        player.pause();
        // Waits up to one second for the track's thread to end after pause.
        thread.join(1000);
        assertEquals(RendererState.INIT_ENABLED, player.audioRenderer.state);
        assertNull(media.audioDecoder.codec);
        assertNull(media.audioDecoder.track);
        assertNull(track.audioTrack);
        assertFalse(thread.isAlive());

        // delivered 0, 20000 and 40000 us: from 25000 the 40000 sample plays again
        media.positionUs = 25000;
        received.reset();
        player.start();
        idle(0);
        assertEquals(RendererState.PLAYING_ENABLED, player.audioRenderer.state);
        // The clock base is the time of the first sample played, not the requested 25000.
        assertEquals(40000, player.audioSyncState.basePositionUs);
        assertArrayEquals(expected(2, 3), received.toByteArray());
    }

    @Test
    public void mutedClockRunsWithoutCodecAndUnmuteDecodesFromPosition() {
        start(true);
        idle(100);
        assertEquals(RendererState.PLAYING_DISABLED, player.audioRenderer.state);
        // Muted, the clock runs without audio: 100 ms from base 0 gives 100000 us.
        assertEquals(100000, media.positionUs);
        assertNull(media.audioDecoder.codec);

        // Samples 5 to 54 span 100000 to 1080000 us, which all fall inside the window that ends at
        // 100000 plus one second.
        queue(5, 55);
        player.unmute();
        assertEquals(RendererState.PREPARING_UNMUTE, player.audioRenderer.state);
        idle(0);
        assertEquals(RendererState.PLAYING_ENABLED, player.audioRenderer.state);
        assertArrayEquals(expected(5, 55), received.toByteArray());
        // Decoding resumes from the muted clock's position, which becomes the new base.
        assertEquals(100000, player.audioSyncState.basePositionUs);
    }

    @Test
    public void releaseDropsTheDecoder() {
        queue(0, 3);
        start(false);
        player.release();
        // Unlike pause, which keeps the decoder with its codec and track cleared, release drops
        // the decoder entirely.
        assertNull(media.audioDecoder);
        assertEquals(RendererState.INIT_SOUND_TRACK_LESS, player.audioRenderer.state);

        // A player built without an audio format has no decoder and stays sound-track-less through
        // start and release.
        player = new PartialCacheMoviePlayer(Looper.getMainLooper(), media, null, false);
        player.start();
        player.release();
        assertEquals(RendererState.INIT_SOUND_TRACK_LESS, player.audioRenderer.state);
    }

    @Test
    public void trackFailureEndsInPlayerErrorAndOnlyTheFirstIsKept() {
        // Makes the shadow AudioTrack throw when play is called, so starting audio fails.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        queue(0, 3);
        start(false);
        assertEquals(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_PLAY_FAILED, player.error.code);
        assertEquals(RendererState.INIT_SOUND_TRACK_LESS, player.audioRenderer.state);
        assertNull(media.audioDecoder);

        // A later error reported through the renderer must not replace the first one kept.
        player.audioRenderer.reportError(new ErrorInfo(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR));
        idle(0);
        assertEquals(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_PLAY_FAILED, player.error.code);
    }

    @Test
    public void codecErrorArrivesWrappedWithTheCodecErrorAsCause() {
        // KITKAT makes the player use the polling, synchronous codec wrapper.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        queue(0, 3);
        start(false);
        idle(50);
        // after a flush the codec refuses the input buffer that the wrapper kept
        media.audioDecoder.codec.codec.flush();
        queue(3, 4);
        idle(10);
        assertEquals(ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR, player.error.code);
        // The renderer's error keeps the legacy wrapper's error as its cause.
        assertEquals(ErrorCode.MEDIA_CODEC_WRAPPER_LEGACY_ERROR, player.error.cause.code);
        assertNull(media.audioDecoder);
    }

    @Test
    public void exceptionFromStartCallbackIsReported() {
        start(true);
        // Runs a start callback that throws, to check that the exception is turned into the
        // player's error.
        new AudioStartRunnable(player.audioRenderer, partialCache -> {
            throw new IllegalStateException();
        }).run();
        idle(0);
        assertEquals(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_AUDIO_PLAYER_UNCAUGHT_EXCEPTION, player.error.code);
    }

    @Test
    public void legacyCodecPlaysTheSameBytesBeforeLollipop() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        queue(0, 10);
        start(false);
        // Polling every 10 ms for 200 ms decodes all ten samples, which must match the
        // asynchronous path byte for byte.
        idle(200);
        assertEquals(RendererState.PLAYING_ENABLED, player.audioRenderer.state);
        assertArrayEquals(expected(0, 10), received.toByteArray());
    }
}
