/*
 * An image button whose background tint follows an AR tracking state. The two tint colours come
 * from the MarkerImageButton styleable, defaulting to light and dark gray. setState picks the
 * active tint for AR_INITIALIZING and AR_FOLLOWING and the default tint for every other state,
 * then redraws.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.talrerel.osmose.tracking.TrackingObservables;

public class MarkerImageButton extends TalrerelImageButton {

    /**
     * Starts as AR_SEARCHING, so a new button shows the default tint.
     */
    private TrackingObservables.ArState state = TrackingObservables.ArState.AR_SEARCHING;
    private int defaultTint = Color.LTGRAY;
    private int activeTint = Color.DKGRAY;

    public MarkerImageButton(final Context context) {

        super(context);
        applyAttributes(null);
    }

    public MarkerImageButton(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        applyAttributes(attrs);
    }

    public MarkerImageButton(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(final AttributeSet attrs) {

        if (attrs != null) {
            final TypedArray a = getContext().getTheme()
                                             .obtainStyledAttributes(attrs,
                                                                     com.talrerel.osmose.android.acovapro.R.styleable.MarkerImageButton,
                                                                     0, 0);

            try {

                // Styleable index 1 is the active tint and index 0 the default. The TypedArray is
                // recycled in finally even if reading fails.
                activeTint = a.getColor(1, Color.DKGRAY);
                defaultTint = a.getColor(0, Color.LTGRAY);
            } finally {

                a.recycle();
            }
        }

        // Re-applies the current state, so tints read from attributes take effect at construction.
        setState(state);
    }

    public void setState(final TrackingObservables.ArState state) {

        this.state = state;

        // Only these two states use activeTint.
        switch (state) {

            case AR_INITIALIZING:
            case AR_FOLLOWING:
                setBackgroundTint(ColorStateList.valueOf(activeTint));
                break;

            default:
                setBackgroundTint(ColorStateList.valueOf(defaultTint));
                break;
        }

        invalidate();
    }
}
