/*
 * A support Toolbar whose background tint, once set, is applied by both background setters through
 * ViewAnimations; drawable tint and top color are ignored and isTintable always reports false.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewAnimations;

public class TalrerelToolbar extends Toolbar implements Tintable
{
	private ColorStateList backgroundTint;

	public TalrerelToolbar( Context context )
	{
		super( context );
		// Each constructor passes the XML attributes, or null when built in code, to
		// ViewAnimations.applyButtonAttributes.
		ViewAnimations.applyButtonAttributes( this, null );
	}

	public TalrerelToolbar( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		ViewAnimations.applyButtonAttributes( this, attrs );
	}

	public TalrerelToolbar( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		ViewAnimations.applyButtonAttributes( this, attrs );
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

	@Override
	public void setDrawableTint( ColorStateList tint )
	{
		//Not supported
	}
	@Override
	public void setBackgroundTint( ColorStateList backgroundTint )
	{
		this.backgroundTint = backgroundTint;
		// Runs even when the tint is null, so clearing the tint also hands the current background
		// back to ViewAnimations; the field is stored first because the background setters read
		// it.
		ViewAnimations.setBackgroundKeepPadding( this, getBackground() );
	}
	@Override
	public final boolean isTintable()
	{
		return false;
	}

	@Override
	public void setTopColor( ColorStateList topColor )
	{
		//Not supported
	}
}
