/*
 * An example test that plays a 3 second 440 Hz tone through the player under Robolectric. It fills
 * the media's audio sample queue with 150 PCM samples of 20 ms each and counts the bytes the
 * shadow AudioTrack receives. It then starts, pauses, restarts and releases the player while
 * advancing the main looper. After each step it prints the renderer state, position and bytes
 * written, and at the end the player's error.
 */
package com.elvovia.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.MediaSample;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheMedia;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The calling app's part: queue a 3 s tone, play it, pause, resume and release.
 * Run with: mvn -B test -Dtest=AudioPlaybackExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackExample {
    static final int SAMPLE_RATE = 8000;
    /**
     * 8000 / 50 = 160 frames per sample; at 16 bits mono that is 320 bytes.
     */
    static final int FRAMES_PER_SAMPLE = SAMPLE_RATE / 50;  // 20 ms

    final AtomicLong received = new AtomicLong();
    PartialCacheMoviePlayer player;

    @Test
    public void play() {
        // the downloader's part: 16-bit mono PCM, 440 Hz, in 20 ms samples
        PartialCacheMedia media = new PartialCacheMedia();
        for (int i = 0; i < 150; i++) {
            byte[] data = new byte[FRAMES_PER_SAMPLE * 2];
            for (int f = 0; f < FRAMES_PER_SAMPLE; f++) {
                int frame = i * FRAMES_PER_SAMPLE + f;
                // The frame index runs across samples, so the sine continues smoothly from one
                // sample to the next. Amplitude 8000 fits well inside the 16-bit range.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / SAMPLE_RATE));
                // Little-endian 16-bit PCM: low byte first, then high byte.
                data[2 * f] = (byte) value;
                data[2 * f + 1] = (byte) (value >> 8);
            }
            // Sample i is presented at i * 20000 us, so the 150 samples span 0 to 2980000 us.
            media.audioSampleQueue.available.addLast(
                    new MediaSample(data, 0, data.length, i * 20000L));
        }
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> received.addAndGet(data.length));

        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", SAMPLE_RATE, 1);
        player = new PartialCacheMoviePlayer(Looper.getMainLooper(), media, format, false);
        player.start();
        run(Duration.ofSeconds(1));
        player.pause();
        // A zero duration runs only the tasks already due, showing the state right after pause.
        run(Duration.ZERO);
        player.start();
        run(Duration.ofSeconds(3));
        player.release();
        System.out.println("error: " + player.error);
    }

    void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        AudioDecoder decoder = player.partialCache.audioDecoder;
        if (decoder != null && decoder.track != null) {
            // the track writes on its own thread
            shadowOf(((AudioTrackWrapper) decoder.track).handler.getLooper()).idle();
        }
        System.out.println("state: " + player.audioRenderer.state
                + ", positionUs: " + player.partialCache.positionUs
                + ", bytes written: " + received);
    }
}
