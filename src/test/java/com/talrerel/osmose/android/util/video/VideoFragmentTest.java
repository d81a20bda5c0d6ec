/*
 * Checks VideoFragment's player controls on a FragmentActivity host that also implements the
 * dismiss listener. Robolectric's metadata shadow is given a 60-second duration for the video
 * address before the host is built, so the fragment has a duration to scale the seek bar against.
 * The fragment is added into the host's container. The test then toggles play and pause, drags the
 * seek bar, saves the fragment's state while the screen is paused, and taps skip, which must call
 * dismiss on the host.
 */
package com.talrerel.osmose.android.util.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    /**
     * Used both as the key of the shadowed metadata and as the address passed to showVideo, so the
     * two must match.
     */
    private static final String VIDEO = "https://example.com/tutorial.mp4";

    /** A screen showing the tutorial, told when the video is dismissed. */
    public static class Host extends FragmentActivity implements VideoFragment.VideoPlayerListener {
        boolean dismissed;
        FrameLayout container;

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            container = new FrameLayout(this);
            // Gives the container android.R.id.custom so the fragment added into it can be found
            // with findFragmentById below.
            container.setId(android.R.id.custom);
            setContentView(container);
        }

        @Override
        public void dismiss() {
            dismissed = true;
        }
    }

    @Test
    public void opensPlaysPausesSeeksAndSkipsTheVideo() {
        // The DataSource is built from an activity that is not set up, only to key the 60000 ms
        // duration to the video address.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                Robolectric.buildActivity(Host.class).get(), Uri.parse(VIDEO)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        final ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        final Host host = controller.get();
        AppPreferences.initialize(host);
        AppPreferences.setBooleanPreference(host, "STORE_MODE", false);

        VideoFragment.showVideo(host.getSupportFragmentManager(), host.container, VIDEO);
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment fragment = host.getSupportFragmentManager().findFragmentById(android.R.id.custom);
        final Button playPause = host.findViewById(R.id.video_fragment_playpause);
        // The player starts paused, so the button offers play; each click toggles between the play
        // and pause labels.
        assertEquals(host.getString(R.string.video_player_play), playPause.getText().toString());

        playPause.performClick();
        assertEquals(host.getString(R.string.video_player_pause), playPause.getText().toString());
        playPause.performClick();
        assertEquals(host.getString(R.string.video_player_play), playPause.getText().toString());

        // Dragging the bar to its middle seeks to 30 s; pausing the screen keeps that position.
        final SeekBar seekBar = host.findViewById(R.id.video_fragment_seekbar);
        final SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start and stop tracking around a change with fromUser true reproduce a user drag.
        listener.onStartTrackingTouch(seekBar);
        // 500 is the middle of the bar, so it maps to half of the 60000 ms duration: the 30000 ms
        // saved below.
        listener.onProgressChanged(seekBar, 500, true);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(500, seekBar.getProgress());
        // The state is saved while the screen is paused, so the check covers the position kept
        // across a pause; resume then restores the screen.
        controller.pause();
        final Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        assertEquals(30000L, state.getLong("VideoFragmentSavedPositionKey"));
        controller.resume();

        host.findViewById(R.id.video_fragment_skip).performClick();
        assertTrue(host.dismissed);
    }
}
