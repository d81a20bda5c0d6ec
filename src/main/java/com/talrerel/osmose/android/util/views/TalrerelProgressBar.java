/*
 * A progress bar that animates changes to its primary and secondary progress instead of jumping.
 * Unless animation is disabled, each setter animates from the current value to the new one with a
 * shared accelerate-decelerate interpolator, reusing one ValueAnimator per value. The static
 * forwarders take an animator's current value and apply it through private setters that call the
 * plain ProgressBar setters. Detaching finishes any running animation and discards both animators,
 * so the next setter call builds fresh ones.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

public class TalrerelProgressBar extends ProgressBar
{
	private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean animationDisabled;
	private ValueAnimator progressAnimator;
	private ValueAnimator secondaryProgressAnimator;

	public TalrerelProgressBar( Context context )
	{
		super( context );
	}

	public TalrerelProgressBar( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public TalrerelProgressBar( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
	}

	/**
	 * Disabling cancels running animations, which stops them at their current value; after that
	 * the setters apply values directly.
	 */
	public synchronized final void setAnimationEnabled( boolean animationEnabled )
	{
		this.animationDisabled = !animationEnabled;
		if( animationDisabled )
			cancelAnimations();
	}

	@Override
	public synchronized void setProgress( int newProgress )
	{
		if( animationDisabled )
			super.setProgress( newProgress );
		else
		{
			// Cancelling first makes the new run start from wherever the bar was drawn, e.g. a run
			// from 20 to 60 stopped at 40 restarts as 40 to 90 for a new target of 90.
			if( progressAnimator != null )
				progressAnimator.cancel();

			if( progressAnimator == null )
			{
				progressAnimator = ValueAnimator.ofInt( getProgress(), newProgress ).setDuration( 500 );
				progressAnimator.setInterpolator( interpolator );
				progressAnimator.addUpdateListener( ProgressBarUpdateListener.create( this ) );
			}
			else
				progressAnimator.setIntValues( getProgress(), newProgress );

			progressAnimator.start();
		}
	}
	@Override
	public synchronized void setSecondaryProgress( int newSecondaryProgress )
	{
		if( animationDisabled )
			super.setSecondaryProgress( newSecondaryProgress );
		else
		{
			if( secondaryProgressAnimator != null )
				secondaryProgressAnimator.cancel();

			if( secondaryProgressAnimator == null )
			{
				secondaryProgressAnimator = ValueAnimator.ofInt( getSecondaryProgress(), newSecondaryProgress );
				secondaryProgressAnimator.setInterpolator( interpolator );
				secondaryProgressAnimator.addUpdateListener( ProgressBarRefreshListener.create( this ) );
			}
			else
				secondaryProgressAnimator.setIntValues( getSecondaryProgress(), newSecondaryProgress );

			secondaryProgressAnimator.start();
		}
	}

	/**
	 * Reads the animator's current integer value and applies it without starting another
	 * animation.
	 */
	static void updateProgress( final TalrerelProgressBar bar, final ValueAnimator animation )
	{
		bar.setAnimatedProgress( (Integer) animation.getAnimatedValue() );
	}

	static void refreshProgress( final TalrerelProgressBar bar, final ValueAnimator animation )
	{
		bar.setAnimatedSecondaryProgress( (Integer) animation.getAnimatedValue() );
	}

	/**
	 * Calls the superclass directly; going through the overridden setProgress would start a new
	 * animation for every frame.
	 */
	private void setAnimatedProgress( final int progress )
	{
		super.setProgress( progress );
	}

	private void setAnimatedSecondaryProgress( final int progress )
	{
		super.setSecondaryProgress( progress );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Running animations are finished at their targets, then the animators are dropped so a
		// reattached bar builds new ones.
		if( progressAnimator != null && progressAnimator.isStarted() )
			progressAnimator.end();
		if( secondaryProgressAnimator != null && secondaryProgressAnimator.isStarted() )
			secondaryProgressAnimator.end();
		progressAnimator = null;
		secondaryProgressAnimator = null;
	}

	private void cancelAnimations()
	{
		if( progressAnimator != null )
			progressAnimator.cancel();
		if( secondaryProgressAnimator != null )
			secondaryProgressAnimator.cancel();
	}
}
