/*
 * Stops and releases the AudioTrack, then quits the track's thread. It runs on that thread at the
 * front of its queue.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.os.HandlerThread;

public class AudioTrackReleaseTask implements Runnable {
    public final AudioTrackWrapper track;

    public AudioTrackReleaseTask(AudioTrackWrapper track) {
        this.track = track;
    }

    @Override
    public void run() {
        // PLAYING goes to INIT and ERROR goes to ERROR_RELEASED. INIT and ERROR_RELEASED return at
        // once, so a repeated release does nothing.
        switch (this.track.state) {
            case INIT:
                return;
            case PLAYING:
                this.track.state = AudioTrackWrapper.TrackState.INIT;
                break;
            case ERROR:
                this.track.state = AudioTrackWrapper.TrackState.ERROR_RELEASED;
                break;
            case ERROR_RELEASED: {
                return;
            }
        }
        AudioTrackWrapper.stopAndRelease(this.track);
        HandlerThread thread = this.track.thread;
        if (thread == null) {
            // the track thread was never started
            return;
        }
        // Quits only after the AudioTrack is released, since this task is running on that thread;
        // clearing handler and thread marks the wrapper as having no thread.
        thread.quit();
        this.track.thread = null;
        this.track.handler = null;
    }
}
