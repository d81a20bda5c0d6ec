/*
 * Prepares four 200 ms animations from the sliding view's height, as measured at construction. Two
 * are view Animations that raise or lower the bottom margin of view. The other two are
 * ObjectAnimators that move slidingView's translationY between its full height and 0. A caller
 * starts a margin animation together with the matching slide animator so both views move in step.
 */
package com.talrerel.osmose.android.util;

import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * A helper class to link two overlapping views to make them slide together.
 */
public final class SlidingViewAnimations
{
    public final View view;
    private final View slidingView;
    public Animation showAnimation;
    public Animation hideAnimation;

    public ObjectAnimator showSlideAnimator;
    public ObjectAnimator hideSlideAnimator;

    /**
     * Construct only after slidingView has been laid out. Its height is read once here, and a
     * height of 0 makes every animation move nothing.
     */
    public SlidingViewAnimations(final View view, final View slidingView)
    {
        this.view = view;
        this.slidingView = slidingView;
        // The show animation adds the height to the bottom margin and the hide animation subtracts
        // it. A view shown and then hidden therefore ends on its starting margin.
        showAnimation = new PushFromBottomAnimation(view, this.slidingView.getHeight());
        showAnimation.setDuration(200);
        hideAnimation = new PushFromBottomAnimation(view, -this.slidingView.getHeight());
        hideAnimation.setDuration(200);

        // Slides in from one full height below its laid-out position to 0, and the hide animator
        // reverses that.
        showSlideAnimator = ObjectAnimator.ofFloat(this.slidingView, "translationY",
                this.slidingView.getHeight(), 0)
                .setDuration(200);

        hideSlideAnimator = ObjectAnimator.ofFloat(this.slidingView, "translationY", 0,
                this.slidingView.getHeight())
                .setDuration(200);
    }

    /**
     * View Animation that shifts a RelativeLayout child's bottom margin by targetHeight, relative
     * to the margin it had when the run started.
     */
    private static final class PushFromBottomAnimation extends Animation
    {
        private final View view;
        private final int targetHeight;
        private RelativeLayout.LayoutParams layoutParams;
        private int initialBottomMargin;

        private PushFromBottomAnimation(final View view, final int targetHeight)
        {
            this.view = view;
            this.targetHeight = targetHeight;
            try
            {
                this.layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            }
            catch (final ClassCastException e)
            {
                Log.e("PushFromBottomAnimation",
                        "The top view must have a RelativeLayout as a parent. This will trigger an excetpion if the animation is run.",
                        e);
            }
        }

        @Override
        protected final void applyTransformation(final float interpolatedTime, final Transformation t)
        {
            // The parameters are re-read each frame. For a margin of 10 at start, a targetHeight
            // of 120 and interpolatedTime 0.5, the margin becomes 10 + 60 = 70.
            this.layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            this.layoutParams.bottomMargin =
                    this.initialBottomMargin + (int) (this.targetHeight * interpolatedTime);
            view.setLayoutParams(this.layoutParams);
        }

        @Override
        public final void initialize(final int width, final int height, final int parentWidth,
                                     final int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            // Captured at every start, so repeated runs build on the margin current at that moment
            // rather than the margin at construction.
            this.initialBottomMargin =
                    ((RelativeLayout.LayoutParams) this.view.getLayoutParams()).bottomMargin;
        }

        @Override
        public final boolean willChangeBounds()
        {
            // Tells the framework that layout bounds change during the animation.
            return true;
        }
    }
}
