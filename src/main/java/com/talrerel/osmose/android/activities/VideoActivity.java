/*
 * Full-screen video player: start opens it with a fade, and onCreate asks VideoFragment for a
 * video URL and, only when one exists, shows it in the background view. When the fragment calls
 * dismiss, the help entry for this video is disabled and the activity closes with the same fade.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.video.VideoFragment;

/**
 * Programmatic video player.
 */
public class VideoActivity extends AppCompatActivity implements VideoFragment.VideoPlayerListener
{
    /**
     * Starts the activity.
     */
    public static void start(@NonNull final Activity activity)
    {
        activity.startActivity(new Intent(activity, VideoActivity.class));
        // Replaces the default window transition with a fade when the player opens.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected final void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);

        final Optional<String> url = VideoFragment.getVideoUrl(this);
        // With no URL, only the bare layout is shown and no video fragment is added.
        if (url.isPresent()) {
            VideoFragment.showVideo(getSupportFragmentManager(), findViewById(R.id.video_background), url.get());
        }
    }

    @Override
    public final void dismiss()
    {
        // The help id is disabled before finish, so the flag is set even though the activity is
        // closing.
        AppPreferences.disableHelp("AR_SCREEN_VIDEO_ID");
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
