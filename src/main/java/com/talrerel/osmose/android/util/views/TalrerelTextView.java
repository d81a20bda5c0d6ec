/*
 * A text view that, depending on XML attributes, swaps placeholder words for resource strings,
 * turns HTML and email addresses into clickable links, reads sizes as pixels and applies a default
 * font. init reads the flags after the superclass constructor has already set the XML text, then
 * sets that text again so the setText override processes it. Compound drawables and the background
 * pass through ViewAnimations tinting using the tints stored by the Tintable methods.
 * setDrawableTint re-applies the current drawables so a new tint takes effect.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.Labels;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.core.util.Pair;

import java.io.File;

public class TalrerelTextView extends AppCompatTextView implements Tintable
{
	private boolean linkify, forSymbols;
	private boolean replaceCompany, replaceSiteEndpoint, replaceWebsiteLink;
	private ColorStateList drawableTint;
	private ColorStateList backgroundTint;

	public TalrerelTextView( Context context )
	{
		super( context );
		init( null );
	}

	public TalrerelTextView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init( attrs );
	}

	public TalrerelTextView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		init( attrs );
	}

	private void init( AttributeSet attrs )
	{
		ViewAnimations.applyButtonAttributes( this, attrs );
		int attributeIds = 0;
		if( attrs != null )
		{
			final TypedArray a = getContext().obtainStyledAttributes(
				attrs,
				R.styleable.TalrerelTextView
			);
			// Reads three values by index from the TalrerelTextView styleable: two flags and an
			// integer bit mask.
			linkify = a.getBoolean( 0, false );
			forSymbols = a.getBoolean( 1, false );
			attributeIds = a.getInt( 2, 0 );
			a.recycle();
		}
		else
		{
			linkify = false;
			forSymbols = false;
		}

		// Each bit enables one placeholder: 1 for COMPANY, 2 for SITE_ENDPOINT, 4 for
		// WEBSITE_LINK; e.g. a mask of 5 replaces COMPANY and WEBSITE_LINK only.
		replaceCompany = (attributeIds & 1) == 1;
		replaceSiteEndpoint = (attributeIds & 2) == 2;
		replaceWebsiteLink = (attributeIds & 4) == 4;

		if( !isInEditMode() )
		{
			final Typeface typeface = TextUtils2.getTypefaceFromAttributes(
				getContext(),
				attrs,
				getResources().getString( R.string.font_general )
			);
			if( typeface != null )
				setTypeface( typeface );
		}
		// The superclass constructor already set the XML text while every flag was still false, so
		// it is set again here to run the replacements and linkifying.
		setText( getText() );
	}

	@Override
	public void setText( CharSequence text, TextView.BufferType type )
	{
		if( text != null )
		{
			boolean textReplaced = false;
			// In the layout editor placeholders are shown unreplaced.
			if( !isInEditMode() )
			{
				String displayedText = text.toString();
				if( replaceCompany && displayedText.contains( "COMPANY" ) )
				{
					displayedText = displayedText.replaceAll( "COMPANY", getResources().getString( R.string.terms_of_use_company_name ) );
					textReplaced = true;
				}
				if( replaceSiteEndpoint && displayedText.contains( "SITE_ENDPOINT" ) )
				{
					displayedText = displayedText.replaceAll( "SITE_ENDPOINT", "https://backoffice.example" );
					textReplaced = true;
				}
				if( replaceWebsiteLink && displayedText.contains( "WEBSITE_LINK" ) )
				{
					displayedText = displayedText.replaceAll( "WEBSITE_LINK", getContext().getString( R.string.website ) );
					textReplaced = true;
				}
				// Only a replaced copy becomes a String; otherwise the original CharSequence,
				// spans included, is passed on.
				if( textReplaced )
					text = displayedText;
			}

			if( linkify )
			{
				// Cleared while this branch runs so any nested setText call made by the calls
				// below passes the text through unchanged; it is restored at the end.
				linkify = false;
				final Spanned html = Labels.fromHtml( text.toString() );
				// Linkify.addLinks removes existing URLSpans from the text it changes, so the
				// links from the HTML are collected here and set again afterwards.
				final URLSpan[] urlSpans = html.getSpans( 0, html.length(), URLSpan.class );
				final SpannableString spannable = new SpannableString( html );
				// addLinks sits left of || so it runs even when HTML links exist; the flag is true
				// when either source gave at least one link.
				final Pair<SpannableString, Boolean> clickablePair = new Pair<>( spannable, Linkify.addLinks( spannable, Linkify.EMAIL_ADDRESSES ) || urlSpans.length > 0 );
				for( final URLSpan urlSpan : urlSpans )
					clickablePair.first.setSpan( urlSpan, html.getSpanStart( urlSpan ), html.getSpanEnd( urlSpan ), 0 );
				super.setText( clickablePair.first, type );
				// LinkMovementMethod makes the spans clickable; text without links keeps the
				// default handling.
				if( clickablePair.second )
				{
					setSaveEnabled( false );
					setMovementMethod( LinkMovementMethod.getInstance() );
				}
				linkify = true;
			}
			else
			{
				super.setText( text, type );
			}
		}
		else
		{
			super.setText( text, type );
		}
	}

	@Override
	public void setTextSize( float size )
	{
		// Symbol text takes the size as raw pixels, so 24 gives 24 px instead of 24 sp.
		if( forSymbols )
			super.setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		else
			super.setTextSize( size );
	}

	@Override
	public void setCompoundDrawables( Drawable left, Drawable top, Drawable right, Drawable bottom )
	{
		left = ViewAnimations.tintDrawable( left, drawableTint, true );
		top = ViewAnimations.tintDrawable( top, drawableTint, true );
		right = ViewAnimations.tintDrawable( right, drawableTint, true );
		bottom = ViewAnimations.tintDrawable( bottom, drawableTint, true );
		super.setCompoundDrawables( left, top, right, bottom );

		try
		{
			// The relative setter is called too; in RTL layouts start is the right side, so left
			// and right are swapped to keep each drawable on the same physical side.
			switch( getLayoutDirection() )
			{
				case LAYOUT_DIRECTION_RTL:
					setCompoundDrawablesRelative( right, top, left, bottom );
					break;

				case LAYOUT_DIRECTION_LTR:
				default:
					setCompoundDrawablesRelative( left, top, right, bottom );
					break;
			}
		}
		catch( NoSuchMethodError e )
		{
			// Without getLayoutDirection the relative setter is tried unswapped; if it is missing
			// too, the drawables set through the superclass above stay.
			try
			{
				setCompoundDrawablesRelative( left, top, right, bottom );
			}
			catch( NoSuchMethodError e2 )
			{
			}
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
	public void setDrawableTint( final ColorStateList tint )
	{
		drawableTint = tint;
		// Reads back the current compound drawables and sets them again so each passes through the
		// tinting in setCompoundDrawables.
		final Drawable[] drawables = ViewAnimations.getCompoundDrawablesCompat( this );
		setCompoundDrawables( drawables[0], drawables[1], drawables[2], drawables[3] );
		refreshDrawableState();
	}
	@Override
	public void setBackgroundTint( final ColorStateList backgroundTint )
	{
		this.backgroundTint = backgroundTint;
		if( this.backgroundTint != null )
			ViewAnimations.setBackgroundKeepPadding( this, getBackground() );
	}
	@Override
	public final boolean isTintable()
	{
		return ViewAnimations.hasCustomTextColor( this );
	}

	@Override
	public void setTopColor( ColorStateList topColor )
	{
		// A null color leaves the current text color.
		if( topColor != null )
			setTextColor( topColor );
	}

	public void setFont( final String fontName )
	{
		// An asset that can't be loaded falls back to the default typeface, while the File
		// overload below keeps the current one.
		final Typeface typeface = TextUtils2.getTypefaceFromAsset( getContext(), fontName );
		if( typeface != null )
			setTypeface( typeface );
		else
			setTypeface( Typeface.DEFAULT );
	}

	public void setFont( final File fontFile )
	{
		final Typeface typeface = TextUtils2.getTypefaceFromFile( fontFile );
		if( typeface != null )
			setTypeface( typeface );
	}

	public void setIsForSymbols( final boolean forSymbols )
	{
		this.forSymbols = forSymbols;
	}
}
