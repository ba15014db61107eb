/*
 * Builds and starts a streaming AudioTrack on the track thread from a MediaFormat. It serves for
 * the first start and for each format change, so it first releases any existing track. Every
 * failure goes to AudioTrackWrapper.handleError, which marks the wrapper ERROR and notifies the
 * decoder; the task then returns with no track playing.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ErrorInfo;

public class AudioTrackStartTask implements Runnable {
    public final AudioTrackWrapper track;
    public final MediaFormat format;

    public AudioTrackStartTask(AudioTrackWrapper track, MediaFormat format) {
        this.track = track;
        this.format = format;
    }

    @Override
    public void run() {
        // in case the track was released before this task ran
        if (track.state != AudioTrackWrapper.TrackState.PLAYING) {
            return;
        }
        // On a format change this replaces the old track, so writes that follow use the new
        // format.
        AudioTrackWrapper.stopAndRelease(track);

        // 16-bit PCM unless the device is Android N or later and the format names an encoding.
        int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                pcmEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
            }
        }
        final int channelConfig;
        final int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Only one and two channels are mapped directly; for example, a 6-channel format is played
        // with the mono configuration.
        switch (channelCount) {
            case 1: {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            }
            case 2: {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            }
            default: {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }
        }

        // The minimum buffer size returns negative error codes instead of throwing; both are
        // checked before it is used as a size.
        int sampleRateInHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int bufferSizeInBytes =
                AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, pcmEncoding);
        if (bufferSizeInBytes == AudioTrack.ERROR_BAD_VALUE) {
            AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_GET_MIN_BUFFER_SIZE_ERROR_BAD_VALUE));
            return;
        }
        if (bufferSizeInBytes == AudioTrack.ERROR) {
            AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_GET_MIN_BUFFER_SIZE_ERROR));
            return;
        }

        try {
            this.track.audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRateInHz,
                    channelConfig,
                    pcmEncoding,
                    bufferSizeInBytes,
                    AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_CREATE_FAILED, null, e, null));
            return;
        }

        // set the notification frequency to once per second
        int nativeError = this.track.audioTrack.setPositionNotificationPeriod(sampleRateInHz);
        if (nativeError == AudioTrack.ERROR_INVALID_OPERATION) {
            AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_SET_POSITION_NOTIFICATION_PERIOD_ERROR_INVALID_OPERATION));
            return;
        }

        // The listener does nothing.
        this.track.audioTrack.setPlaybackPositionUpdateListener(AudioTrackWrapper.NO_OP_LISTENER);

        try {
            // play can throw if the track failed to initialize; that case is reported like a
            // failed creation.
            this.track.audioTrack.play();
        } catch (Exception e) {
            AudioTrackWrapper.handleError(this.track, new ErrorInfo(
                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_PLAY_FAILED, null, e, null));
            return;
        }
    }
}
