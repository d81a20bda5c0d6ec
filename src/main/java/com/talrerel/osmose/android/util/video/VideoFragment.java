package com.talrerel.osmose.android.util.video;

import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.FADE_IN;
import static com.talrerel.osmose.android.util.ViewAnimations.AnimationType.FADE_OUT;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.StoreModeScreen;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationBuilder;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache3.DataLayerFactory;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment used to present tutorial videos.
 */
public final class VideoFragment extends BaseFragment implements
        SurfaceHolder.Callback,
        Player.EventListener, SimpleExoPlayer.VideoListener,
        VideoControls.OnSkipListener {
    /**
     * Key used to retrieve the video from the Arguments, with a VideoSource.
     */
    @NonNull
    private static final String VIDEO_KEY = "VideoFragmentVideoKey";
    /**
     * Key used to retrieve the back press behavior on press.
     */
    private static final String BACK_PRESS_BEHAVIOR_KEY = "VideoFragmentBackPressBehaviorKey";
    /**
     * Key used to save and restore video position.
     */
    private static final String SAVED_POSITION_KEY = "VideoFragmentSavedPositionKey";
    /**
     * Key used to save and restore play/pause state.
     */
    private static final String SAVED_PLAY_STATE_KEY = "VideoFragmentSavedPlayStateKey";
    /**
     * Key used to save and restore start/stop state.
     */
    private static final String SAVED_FIRST_PLAY_STATE_KEY = "VideoFragmentSavedFirstPlayStateKey";
    /**
     * Tag used to identify this fragment within a page.
     */
    @NonNull
    private static final String VIDEO_TAG = "VideoFragmentTag";
    /**
     * Bandwidth meter.
     */
    @NonNull
    private final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(new Handler());
    /**
     * VideoSource that will be played. May either be a remote network url or a absolute path to in
     * external storage, hence the usage of a string instead of an {@link java.io.File}.
     */
    private VideoSource videoSource;
    /**
     * Whether the back press should close the fragment, or delegate to other fragments.
     */
    private boolean interceptBackPress = true;
    /**
     * Video view data.
     */
    final VideoViews views = new VideoViews();
    /**
     * VideoPlayer listener.
     */
    @Nullable
    private VideoPlayerListener listener;
    /**
     * Saved position of the playhead in the video.
     */
    private long savedPosition;
    /**
     * Whether to start playing as soon as we start the video, or wait for the user to click on the
     * "Play" button.
     */
    private boolean wasPlaying;
    /**
     * Manages controls / input / UI.
     */
    @Nullable
    private VideoControls controls;
    /**
     * Video player instance, used to pause / resume playback.
     */
    @Nullable
    private SimpleExoPlayer player;
    /**
     * Whether video playback has already been started at least once.
     */
    private boolean firstPlayState;
    /**
     * Whether we should set the video source on the media player.
     */
    private boolean needsSource;

    /**
     * Fetch parameters and context to resolve the Video URL.
     * The video may either be located in the local storage (/DCIM), or accessed online, via the
     * url described in the DataLocation.
     *
     * @param context the global {@link Context} instance.
     */
    public static Optional<String> getVideoUrl(final Context context) {
        // Returns a value only when the AR tutorial flag is set.
        return resolveVideoUrl(context, true);
    }

    /**
     * Returns a value only when the AR tutorial flag is not set.
     */
    public static Optional<String> getLocalVideoUrl(final Context context) {
        return resolveVideoUrl(context, false);
    }

    private static Optional<String> resolveVideoUrl(final Context context, final boolean remote) {
        final boolean displayAsArTutorial = context.getResources().getBoolean(R.bool.display_video_as_ar_tutorial);
        String videoUrl = null;
        // The URL is resolved only when the AR tutorial flag equals remote; otherwise it stays
        // null and the result is absent.
        if (displayAsArTutorial && remote || !displayAsArTutorial && !remote) {
            videoUrl = DataLayerFactory.version().loadVersion().videoUrl;
            // In store mode, an existing DCIM file named by local_video_name replaces the
            // configured URL. The swap is only attempted when a URL is configured.
            if (!videoUrl.isEmpty() && AppPreferences.getBooleanPreference(context, "STORE_MODE")) {
                final String fileName = context.getString(R.string.local_video_name);
                if (fileName != null && !fileName.isEmpty()) {
                    final File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (directory != null) {
                        final File videoFile = new File(directory, fileName);
                        if (videoFile.exists()) {
                            videoUrl = videoFile.getAbsolutePath();
                        }
                    }
                }
            }
        }
        // Both null and empty URLs become absent.
        return videoUrl == null || videoUrl.isEmpty() ? Optional.<String>absent() : Optional.of(videoUrl);
    }

    /**
     * Static method to add the video to a page, hiding the boilerplate from call sites.
     *
     * @param fragmentManager Fragment manager used to add the video fragment.
     * @param fragmentHost View of the fragment where the video will be displayed.
     * @param videoUrl Url or path of the video to play.
     */
    public static void showVideo(
            final FragmentManager fragmentManager,
            final @NonNull View fragmentHost,
            final @NonNull String videoUrl

    ) {
        // Adds at most one video fragment per manager, but the fade-in below runs every time, so a
        // repeated call shows the host again.
        if (fragmentManager.findFragmentByTag(VIDEO_TAG) == null) {
            @NonNull final Fragment videoFragment = new VideoFragment();
            @NonNull final Bundle argumentBundle = new Bundle();
            argumentBundle.putSerializable(VIDEO_KEY, new VideoSource(videoUrl));
            // Fragments added here leave back presses to the default handling.
            argumentBundle.putBoolean(BACK_PRESS_BEHAVIOR_KEY, false);
            videoFragment.setArguments(argumentBundle);
            fragmentManager.beginTransaction()
                    .add(fragmentHost.getId(), videoFragment, VIDEO_TAG)
                    .commit();
        }
        AnimationBuilder.of(fragmentHost, FADE_IN).start();
    }

    /**
     * Verify that the host {@link android.app.Activity} implements the
     * {@link VideoPlayerListener} interface.
     * @param context A {@link android.app.Activity} instance.
     */
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host context must implement VideoPlayerListener; otherwise attaching fails with
            // a message that names the activity.
            listener = (VideoPlayerListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement " +
                    "VideoPlayerListener");
        }
    }

    /**
     * Read arguments and restore instance state.
     * @param savedInstanceState a {@link Bundle} instance, generated using onSaveInstanceState()
     *                           during the previous lifecycle of this instance, or null if there
     *                           was none.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoSource = (VideoSource) getArguments().getSerializable(VIDEO_KEY);
        interceptBackPress = getArguments().getBoolean(BACK_PRESS_BEHAVIOR_KEY, true);
        // Local-video mode autoplays by default; saved state below overrides this.
        wasPlaying = isLocalVideoMode();
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getLong(SAVED_POSITION_KEY, 0);
            wasPlaying = savedInstanceState.getBoolean(SAVED_PLAY_STATE_KEY, false);
            // With a saved Bundle that lacks the key, the default is true; without a Bundle,
            // firstPlayState stays false.
            firstPlayState = savedInstanceState.getBoolean(SAVED_FIRST_PLAY_STATE_KEY, true);
        }
    }

    /**
     * Create the view, and initialize the {@link VideoViews} presenter instance and the
     * {@link VideoControls} controller.
     */
    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        // Makes sure the container is visible so the inflated video can be seen.
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        @NonNull final View fragmentView = inflater.inflate(R.layout.video_fragment, container, false);
        views.attach(fragmentView, savedInstanceState);
        views.surfaceView.getHolder().addCallback(this);
        controls = new VideoControls(fragmentView, this, firstPlayState);
        return fragmentView;
    }

    /**
     * Stop progress updates and release the player.
     */
    @Override
    public final void onPause() {
        super.onPause();
        // In store mode the screen stays on even while paused.
        if (!AppPreferences.getBooleanPreference(getContext(), "STORE_MODE")) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The timer is discarded here, and onResume creates a new one.
        controls.progressTimer.cancel();
        controls.progressTimer.purge();
        controls.progressTimer = null;
        // Stores the playhead in savedPosition so the next onResume can seek back to it.
        releasePlayer();
        StoreModeScreen.onActivityPaused(getActivity());
    }

    /**
     * Save the playback position and play states, and forward to super class.
     */
    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the position captured by the last releasePlayer call, not a live reading.
        bundle.putLong(SAVED_POSITION_KEY, savedPosition);
        bundle.putBoolean(SAVED_PLAY_STATE_KEY, player != null ? player.getPlayWhenReady() : wasPlaying);
        bundle.putBoolean(SAVED_FIRST_PLAY_STATE_KEY, controls != null && controls.started);
    }

    /**
     * Restore surface and ExoPlayer instance, if needed.
     * @see #onPause()
     */
    @Override
    public final void onResume() {
        super.onResume();

        StoreModeScreen.onActivityResumed(getActivity());
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A player only exists here if onResume ran without an onPause in between.
        if (player == null) {
            boolean pre = wasPlaying;

            if (player == null) {
                @NonNull final AdaptiveTrackSelection.Factory videoTrackSelectionFactory
                        = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                @NonNull final DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                // In ExoPlayer these are milliseconds: 20 s minimum buffer, 60 s maximum, and 10 s
                // needed before playback starts and after a rebuffer.
                @NonNull final DefaultLoadControl loadControl = new DefaultLoadControl(
                        new DefaultAllocator(),
                        20000, 60000, 10000, 10000
                );
                player = ExoPlayerFactory.newSimpleInstance(
                        new DefaultRenderersFactory(getContext()),
                        trackSelector,
                        loadControl
                );
                player.addListener((Player.EventListener) this);
                player.setVideoListener((SimpleExoPlayer.VideoListener) this);
                // The seek is applied before the source is prepared, so playback resumes where the
                // released player stopped.
                player.seekTo(savedPosition);
                // Each new player needs the media source again.
                needsSource = true;
                controls.player = player;
                controls.updatePlayPauseButton();
                controls.updateColors();
            }
            if (needsSource) {
                // A bare absolute path parses to a Uri with no scheme, which the default data
                // source reads as a local file.
                @NonNull final ExtractorMediaSource videoSource = new ExtractorMediaSource(
                        Uri.parse(this.videoSource.url),
                        new DefaultDataSourceFactory(
                                getContext(),
                                "Android-ExoPlayer",
                                bandwidthMeter
                        ),
                        new DefaultExtractorsFactory()
                );
                player.prepare(videoSource);
                needsSource = false;
            }
            player.setVideoSurfaceView(views.surfaceView);
            player.setPlayWhenReady(pre);
        }

        // This is an assignment as well as a test. In local-video mode playback loops at the end,
        // and the controls start in the started look.
        if (controls.startPlaying = isLocalVideoMode()) {
            controls.started = true;
            controls.updateColors();
        }

        @NonNull final VideoControls timerControls = controls;
        // The task runs on the Timer's own thread, starting at once and repeating every 500 ms.
        controls.progressTimer = new Timer();
        controls.progressTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                timerControls.updateProgress();
            }
        }, 0, 500);
        // The warning also appears when the source is a local file.
        if (!ConnectivityUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), getString(R.string.video_player_no_connection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void surfaceChanged(
            final SurfaceHolder surfaceHolder,
            final int format,
            final int width,
            final int height
    ) {
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
    }

    /**
     * Detach the views and drop the controls.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        views.detach();
        // Dropped with the views; any later callback must check controls for null.
        controls = null;
    }

    @Override
    public final void onRepeatModeChanged(final int repeatMode) {
    }

    @Override
    public final void onDestroy() {
        // Does nothing if onPause already released the player.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public final void onLoadingChanged(final boolean isLoading) {
    }

    @Override
    public final void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        if (views.attached) {
            // The surface stays hidden until the first ready state, so no empty surface is shown.
            if (views.surfaceView.getVisibility() != View.VISIBLE && playbackState == Player.STATE_READY) {
                views.surfaceView.setVisibility(View.VISIBLE);
            }
        }
        // Each ready state is reported to the store-mode screen as a resume.
        if (playbackState == Player.STATE_READY) {
            StoreModeScreen.onActivityResumed(getActivity());
        }

        final boolean displayProgressBar;
        switch (playbackState) {
            case Player.STATE_IDLE:
            case Player.STATE_READY:
                displayProgressBar = false;
                break;
            case Player.STATE_ENDED:
                // At the end the video rewinds, and it plays again only in local-video mode.
                controls.restart(controls.startPlaying);
                final Context context = controls.skipButton.getContext();
                // After the video ends, the skip button gets the neutral colors and the skip
                // label.
                controls.skipButton.setBackgroundTint(TextUtils2.getColorStateList(context, R.color.buttons_themable_neutral_background));
                controls.skipButton.setDrawableTint(TextUtils2.getColorStateList(context, R.color.button_themable_neutral_top_color));
                controls.skipButton.setTopColor(TextUtils2.getColorStateList(context, R.color.button_themable_neutral_top_color));
                controls.skipButton.setText(context.getString(R.string.video_player_skip));
                displayProgressBar = false;
                break;
            // Any other state (buffering) shows the loading view.
            default:
                displayProgressBar = true;
                break;
        }
        controls.updatePlayPauseButton();
        // Cancels running fades first so a fade-in and a fade-out never overlap on the loading
        // view.
        AnimatorManager.cancelAll(controls.loadingView);
        AnimationBuilder.of(
                controls.loadingView,
                displayProgressBar ? FADE_IN : FADE_OUT
        ).start();
    }

    @Override
    public final void onPositionDiscontinuity(final int reason) {
    }

    @Override
    public final void onPlayerError(final ExoPlaybackException error) {
        @NonNull final StringBuilder noteBuilder = new StringBuilder(50)
                .append("Error during video playback, ");
        if (videoSource == null) {
            noteBuilder.append("video was null");
        } else {
            noteBuilder.append("url : ").append(Uri.parse(videoSource.url));
        }
        if (controls != null) {
            noteBuilder.append(controls.started ? ", play has been clicked" : ", play was not " +
                    "clicked yet");
        }
        @NonNull final ReportBuilder.Report report = ReportBuilder.error(error.getCause())
                .withNote(noteBuilder.toString())
                .report;
        // Uses the inherited reporter when there is one; otherwise the report is sent directly.
        if (productListView != null) {
            productListView.onReport(report);
        } else {
            report.send();
        }
    }

    @Override
    public final void onSeekProcessed() {
    }

    @Override
    public final void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelSizeRatio) {
        if (views.attached) {
            // Example: 1920x1080 with ratio 1.0 gives about 1.78; a zero height falls back to 1.
            views.frameLayout.setAspectRatio(height == 0 ? 1 : (width * pixelSizeRatio) / height);
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
    }

    /**
     * Release media player, saving the current playback position.
     */
    private void releasePlayer() {
        if (player != null) {
            // Kept so onResume can seek back to this point.
            savedPosition = player.getCurrentPosition();
            wasPlaying = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    private static final class VideoViews extends ViewPresenter {
        @Nullable
        private AspectRatioFrameLayout frameLayout;
        @Nullable
        private SurfaceView surfaceView;

        @Override
        public final void onAttach(final View host, final Bundle savedInstanceState) {
            frameLayout = (AspectRatioFrameLayout) host.findViewById(R.id.video_fragment_frame);
            surfaceView = (SurfaceView) host.findViewById(R.id.video_fragment_surface_view);
        }

        @Override
        public final void onDetach() {
            frameLayout = null;
            surfaceView = null;
        }
    }

    public interface VideoPlayerListener {
        /**
         * Called when the video is dismissed.
         */
        void dismiss();
    }

    @Override
    public final boolean isSelected() {
        boolean handled;
        // When true, the back press closes the video and is consumed; otherwise the superclass
        // decides.
        if (interceptBackPress) {
            dismiss();
            handled = true;
        } else {
            handled = super.isSelected();
        }
        return handled;
    }

    /**
     * @return Whether the video should start playing without waiting for the user.
     */
    private boolean isLocalVideoMode() {
        // Store mode or AR-tutorial display means playback starts without waiting for the user.
        return AppPreferences.getBooleanPreference(getContext(), "STORE_MODE") || getResources().getBoolean(R.bool.display_video_as_ar_tutorial);
    }

    /**
     * Fade out the parent view, notify the listener if needed and remove from fragment manager
     * once faded out.
     */
    private void dismiss() {
        AnimationBuilder builder = AnimationBuilder.of((ViewGroup) getView().getParent(), FADE_OUT);
        // The fragment is removed only after the parent has faded out.
        builder.endAction = new Runnable() {
            @Override
            public void run() {
                removeFragment();
            }
        };
        builder.start();
        // The listener is notified right away, without waiting for the fade to end.
        if (listener != null) {
            listener.dismiss();
        }
    }

    /**
     * Removes the fragment from its fragment manager, if its views are attached.
     */
    private void removeFragment() {
        // The views may already be destroyed when the fade ends; in that case nothing is removed.
        if (views.attached) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction()
                        .remove(this)
                        .commit();
            }
        }
    }

    @Override
    public final void onSkip() {
        dismiss();
    }
}
