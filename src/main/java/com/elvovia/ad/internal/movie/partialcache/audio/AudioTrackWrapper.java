/*
 * Holds one AudioTrack, the HandlerThread and handler it is used on, and a state checked by the
 * start, write and release tasks posted to that thread. The decoder owns the wrapper and posts
 * those tasks. Errors pass through handleError so that only the first one reaches the decoder.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

public class AudioTrackWrapper implements
    AudioSink {
    public enum TrackState {
        INIT,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    public static final AudioTrack.OnPlaybackPositionUpdateListener NO_OP_LISTENER =
            new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                }
            };

    /**
     * The identity hash makes the name differ between instances; it names the track thread.
     */
    public final String name = AudioTrackWrapper.class.getName() + System.identityHashCode(this);
    public final AudioSink.Listener listener;
    public TrackState state;
    public HandlerThread thread;
    public Handler handler;
    public AudioTrack audioTrack;

    public AudioTrackWrapper(AudioSink.Listener listener) {
        this.listener = listener;
        this.state = TrackState.INIT;
    }

    /**
     * Reuses the start task, so the track is rebuilt with the new format on the track thread after
     * any writes already queued.
     */
    public void updateFormat(MediaFormat format) {
        this.handler.post(new AudioTrackStartTask(this, format));
    }

    public static void handleError(AudioTrackWrapper wrapper, ErrorInfo error) {
        // Only the first error moves the state and notifies the decoder; the decoder also ignores
        // errors once it is in an error state.
        if (wrapper.state != TrackState.ERROR && wrapper.state != TrackState.ERROR_RELEASED) {
            wrapper.state = TrackState.ERROR;
            ((AudioDecoder) wrapper.listener).notifyError(wrapper, error);
        }
    }

    /**
     * A failed stop is reported, but release still runs and the field is cleared, so the track is
     * freed either way.
     */
    public static void stopAndRelease(AudioTrackWrapper wrapper) {
        if (wrapper.audioTrack != null) {
            try {
                wrapper.audioTrack.stop();
            } catch (Exception e) {
                ((AudioDecoder) wrapper.listener).notifyError(wrapper, new ErrorInfo(
                        ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_STOP_FAILED,
                        null, e, null));
            }
            wrapper.audioTrack.release();
            wrapper.audioTrack = null;
        }
    }

}
