/*
 * Binds the video screen's buttons, tappable video area and seek bar to an ExoPlayer and keeps
 * their look in step with playback. The owner assigns player and progressTimer after construction,
 * and a timer calls updateProgress every half second to move the seek bar. The seek bar uses a
 * 0–1000 scale, so positions are per-mille of the duration. The started flag switches the play
 * button from neutral colors to opaque ones, and isSeeking stops timer updates while the user
 * drags.
 */
package com.talrerel.osmose.android.util.video;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.views.TalrerelButton;

import java.util.Timer;

/**
 * Manages video controls input and UI.
 */

final class VideoControls {
    @NonNull
    private final TalrerelButton playPauseButton;
    @NonNull
    final TalrerelButton skipButton;
    @NonNull
    private final TalrerelButton restartButton;
    @NonNull
    final SeekBar seekBar;
    @NonNull
    final View loadingView;
    /**
     * Receives skip-button clicks through onSkip().
     */
    @NonNull
    final OnSkipListener videoSource;
    /**
     * Null until the owner assigns one; togglePlayPause and updateProgress do nothing while it is
     * null.
     */
    @Nullable
    SimpleExoPlayer player;
    /**
     * Not set here; the owner creates, schedules and cancels it.
     */
    @NonNull
    Timer progressTimer;
    /**
     * Whether playback resumes automatically after the video is restarted at its end.
     */
    boolean startPlaying;
    /**
     * Whether video playback has started at least once (not started => controls in "neutral mode").
     */
    boolean started;
    /**
     * Whether the user has grabbed the seek bar, signaling that the app needs to stop updating its
     * position.
     */
    boolean isSeeking;

    /**
     * The started argument lets a restored instance show the right colors and restart-button state
     * from the first frame.
     */
    VideoControls(
            @NonNull final View fragmentView,
            @NonNull final OnSkipListener videoSource,
            final boolean started
    ) {
        this.videoSource = videoSource;
        this.started = started;
        restartButton = (TalrerelButton) fragmentView.findViewById(R.id.video_fragment_restart);
        playPauseButton = (TalrerelButton) fragmentView.findViewById(R.id.video_fragment_playpause);
        // The play/pause button and a tap on the video container both toggle playback.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                togglePlayPause();
            }
        });
        fragmentView.findViewById(R.id.video_fragment_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                restart(true);
            }
        });
        /*
         * Skip button simply forwards to the onSkip() method implemented by VideoFragment.
         */
        @NonNull final View skipView = fragmentView.findViewById(R.id.video_fragment_skip);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                videoSource.onSkip();
            }
        });
        skipButton = (TalrerelButton) skipView;
        fragmentView.findViewById(R.id.video_fragment_video_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                togglePlayPause();
            }
        });
        loadingView = fragmentView.findViewById(R.id.video_fragment_loadingview);
        seekBar = (SeekBar) fragmentView.findViewById(R.id.video_fragment_seekbar);
        // 1000 steps give per-mille precision. For example, with a 120000 ms duration, progress
        // 250 seeks to 30000 ms.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onStartTrackingTouch(final SeekBar seekBar) {
                // Stops updateProgress from moving the thumb under the user's finger.
                isSeeking = true;
            }

            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The fromUser check keeps updateProgress's own setProgress calls from seeking
                // again. A duration of zero or less (unknown) is ignored.
                if (fromUser && player.getDuration() > 0) {
                    final long newPosition = (player.getDuration() * progress) / 1000;
                    player.seekTo((int) newPosition);
                }
            }

            public final void onStopTrackingTouch(final SeekBar seekBar) {
                // Refresh at once so the thumb matches the player instead of waiting for the next
                // timer tick.
                isSeeking = false;
                updateProgress();
            }
        });
        // Applies the neutral or started colors that match the initial started value.
        updateColors();
    }

    /**
     * Restart the video, optionally pausing or playing it after that.
     */
    final void restart(final boolean andPlay) {
        // Pausing before the seek keeps the video from continuing to play from the start. Play is
        // only requested after the seek completes.
        if (!andPlay) {
            player.setPlayWhenReady(false);
        }
        player.seekTo(0);

        if (andPlay) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Toggle play/pause.
     */
    final void togglePlayPause() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
                // The first play leaves neutral mode; nothing in this class sets started back to
                // false.
                if (!started) {
                    started = true;
                    updateColors();
                }
            }
            updatePlayPauseButton();
        }
    }

    final void updateColors() {
        @NonNull final Context context = playPauseButton.getContext();
        // Restart is only enabled once playback has started.
        restartButton.setEnabled(started);
        if (started) {
            playPauseButton.setBackgroundTint(TextUtils2.getColorStateList(context, R.color.buttons_background_opaque));
            playPauseButton.setDrawableTint(TextUtils2.getColorStateList(context, R.color.buttons_background_opaque_top_color));
            playPauseButton.setTopColor(TextUtils2.getColorStateList(context, R.color.buttons_background_opaque_top_color));
        } else {
            final ColorStateList baseColor = TextUtils2.getColorStateList(context, R.color.buttons_themable_neutral_background);
            final ColorStateList topColor = TextUtils2.getColorStateList(context, R.color.button_themable_neutral_top_color);
            playPauseButton.setBackgroundTint(baseColor);
            playPauseButton.setDrawableTint(topColor);
            playPauseButton.setTopColor(topColor);
        }
    }

    final void updatePlayPauseButton() {
        // A null player counts as not playing, so the play icon and label are shown.
        final boolean isPlaying = player != null && player.getPlayWhenReady();
        @NonNull final Context context = skipButton.getContext();
        // The icon goes on the left; 0 means no drawable for the other positions.
        playPauseButton.setCompoundDrawablesWithIntrinsicBounds(
            isPlaying ? R.drawable.ic_action_pause : R.drawable.ic_action_play,
            0, 0, 0
        );
        playPauseButton.setText(context.getString(isPlaying
                ? R.string.video_player_pause
                : R.string.video_player_play
        ));
    }

    /**
     * Update progress / seekBar position.
     */
    void updateProgress() {
        if (player != null && !isSeeking) {
            final long position = player.getCurrentPosition();
            final long duration = player.getDuration();
            if (seekBar != null) {
                if (duration > 0) {
                    // Multiplying in long before dividing keeps precision: position 30000 and
                    // duration 120000 give 1000·30000/120000 = 250.
                    long pos = 1000L * position / duration;
                    seekBar.setProgress((int) pos);
                }
                int percent = player.getBufferedPercentage();
                // The buffered percentage (0–100) is scaled to the 0–1000 range, so 45% becomes
                // 450.
                seekBar.setSecondaryProgress(percent * 10);
            }
        }
    }

    /**
     * Called when the skip button is clicked.
     */
    interface OnSkipListener {
        void onSkip();
    }
}
