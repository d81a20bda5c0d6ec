/*
 * An AppCompat image view that tints its image by view state and can fill itself from a Glide
 * request once it has a size. A drawable tint from the Tintable methods is stored and applied in
 * drawableStateChanged as a multiply color filter. A background tint is stored for both background
 * setters to read. A request builder passed to set loads at once if the view already has a nonzero
 * size, otherwise on the next size change; detaching clears it.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewAnimations;

public class TalrerelImageView extends android.support.v7.widget.AppCompatImageView implements Tintable
{
	private com.bumptech.glide.RequestBuilder glideManager;
	private ColorStateList drawableTint;
	private ColorStateList backgroundTint;

	public TalrerelImageView( Context context )
	{
		super( context );
		ViewAnimations.applyButtonAttributes( this, null );
	}

	public TalrerelImageView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		ViewAnimations.applyButtonAttributes( this, attrs );
	}

	public TalrerelImageView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		ViewAnimations.applyButtonAttributes( this, attrs );
	}

	/**
	 * Runs on every state change, so pressed or focused states pick their own color from the list;
	 * with no tint the current color filter is left as it was.
	 */
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		//Tinting
		if( drawableTint != null )
		{
			if( drawableTint.isStateful() )
				applyTint( drawableTint.getColorForState( getDrawableState(), drawableTint.getDefaultColor() ) );
			else
				applyTint( drawableTint.getDefaultColor() );
		}
	}

	@Override
	public void setBackgroundDrawable( Drawable background )
	{
		super.setBackgroundDrawable( ViewAnimations.tintDrawable( background, backgroundTint, false ) );
	}
	@TargetApi(16)
	@Override
	public void setBackground( Drawable background )
	{
		super.setBackground( ViewAnimations.tintDrawable( background, backgroundTint, false ) );
	}

	//Tintable
	@Override
	public void setDrawableTint( ColorStateList tint )
	{
		drawableTint = tint;
		// Triggers drawableStateChanged, which applies the new tint for the current state.
		refreshDrawableState();
	}
	@Override
	public void setBackgroundTint( ColorStateList backgroundTint )
	{
		this.backgroundTint = backgroundTint;
		if( this.backgroundTint != null )
		{
			ViewAnimations.setBackgroundKeepPadding( this, getBackground() );
		}
	}
	@Override
	public final boolean isTintable()
	{
		return false;
	}

	@Override
	public void setTopColor( ColorStateList topColor )
	{
		//Do nothing;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Dropping the request means later size changes no longer start a load.
		glideManager = null;
	}

	public void set( com.bumptech.glide.RequestBuilder glManager )
	{
		this.glideManager = glManager;
		reload();
	}

	private void applyTint( int drawableTint )
	{
		// MULTIPLY scales each image channel by the color, so white leaves the image unchanged and
		// black blacks it out.
		setColorFilter( drawableTint, PorterDuff.Mode.MULTIPLY );
	}

	private void reload()
	{
		if( glideManager != null )
		{
			final int width = getWidth(), height = getHeight();
			// A zero width or height means layout hasn't happened yet; onSizeChanged calls reload
			// again once it has.
			if( width > 0 && height > 0 )
				glideManager.into( this );
		}
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );
		reload();
	}
}
