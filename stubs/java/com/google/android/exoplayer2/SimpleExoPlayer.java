/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which Maven Central does not serve.
 * SimpleExoPlayer: plays a media source. The stand-in decodes nothing: prepare() reads the
 * duration and video size of the source with MediaMetadataRetriever and the player becomes ready;
 * playWhenReady, the position and the end are kept and reported to the listeners.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Context context;
    private final List<EventListener> listeners = new ArrayList<>();
    private VideoListener videoListener;
    private SurfaceView surfaceView;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long position;
    private long duration;

    SimpleExoPlayer(final Context context) {
        this.context = context;
    }

    public void addListener(final EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(final VideoListener listener) {
        this.videoListener = listener;
    }

    public void setVideoSurfaceView(final SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * In this stub, prepare decodes nothing. On the calling thread it reads only duration and
     * video size from metadata, then goes straight to STATE_READY and reports the first frame.
     * ExoPlayer instead prepares asynchronously, passing through buffering.
     */
    public void prepare(final ExtractorMediaSource mediaSource) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, mediaSource.getUri());
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            final int width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            final int height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (videoListener != null) {
                videoListener.onVideoSizeChanged(width, height, 0, 1f);
            }
        } catch (final RuntimeException e) {
            for (final EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerError(new ExoPlaybackException(e));
            }
            return;
        } finally {
            try {
                retriever.release();
            } catch (final java.io.IOException ignored) {
            }
        }
        setState(STATE_READY);
        if (videoListener != null) {
            videoListener.onRenderedFirstFrame();
        }
    }

    private static long parse(final String value) {
        return value == null ? 0 : Long.parseLong(value);
    }

    /** A change only is reported: the listeners hear of no state that is already theirs. */
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(final long positionMs) {
        position = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        if (playbackState == STATE_ENDED) {
            playbackState = STATE_READY;
        }
        for (final EventListener listener : new ArrayList<>(listeners)) {
            listener.onSeekProcessed();
        }
        if (duration > 0 && position == duration) {
            setState(STATE_ENDED);
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return position;
    }

    /**
     * This stub reports 0 while idle and 100 otherwise, unlike ExoPlayer, which reports how much
     * is actually buffered.
     */
    public int getBufferedPercentage() {
        return playbackState == STATE_IDLE ? 0 : 100;
    }

    public int getPlaybackState() {
        return playbackState;
    }



    public void release() {
        listeners.clear();
        videoListener = null;
        playbackState = STATE_IDLE;
    }

    private void setState(final int state) {
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        for (final EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
