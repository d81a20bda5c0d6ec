/*
 * Puts off the reset of the control layouts until an animation ends. When the animator it listens
 * to finishes, it empties and reconfigures the four layouts for the stored mode, then runs the
 * stored callback.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

final class ControlsAnimationListener extends AnimatorListenerAdapter {
    final VisualizationControls.LayoutGroup layoutGroup;
    final Mode3d mode;
    final Runnable callback;

    ControlsAnimationListener(
            final VisualizationControls.LayoutGroup layoutGroup,
            final Mode3d mode,
            final Runnable callback
    ) {
        this.layoutGroup = layoutGroup;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        // The reset runs before the callback, so the callback sees layouts that are already
        // emptied and set up for the new mode.
        VisualizationControls.resetLayouts(layoutGroup, mode);
        callback.run();
    }
}
