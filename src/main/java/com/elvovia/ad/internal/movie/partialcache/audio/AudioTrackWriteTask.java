/*
 * Writes one decoded chunk to the AudioTrack on the track thread. It does nothing if the wrapper
 * is no longer PLAYING, or if no AudioTrack exists, which is the case when the start task has not
 * created one or has failed.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioTrack;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

public class AudioTrackWriteTask implements Runnable {
    public final byte[] data;
    public final AudioTrackWrapper track;

    public AudioTrackWriteTask(AudioTrackWrapper track, byte[] data) {
        this.track = track;
        this.data = data;
    }

    @Override
    public void run() {
        // in case the track was released before this task ran
        if (this.track.state != AudioTrackWrapper.TrackState.PLAYING) {
            return;
        }
        if (this.track.audioTrack == null) {
            return;
        }
        int n = this.track.audioTrack.write(this.data, 0, this.data.length);
        // A result of zero or more is the number of bytes written and needs no action. Each
        // negative platform code maps to its own ErrorCode through handleError.
        switch (n) {
            // positive case
            default:
                break;
            case AudioTrack.ERROR_BAD_VALUE:
                AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                        ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_BAD_VALUE));
                break;
            case AudioTrack.ERROR_INVALID_OPERATION:
                AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                        ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_INVALID_OPERATION));
                break;
            case AudioTrack.ERROR_DEAD_OBJECT:
                AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                        ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_DEAD_OBJECT));
                break;
            case AudioTrack.ERROR:
                AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                        ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR));
                break;
        }
    }
}
