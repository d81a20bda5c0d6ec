/*
 * Extends the support CardView so that a dimension read from its layout attributes becomes the
 * card elevation, and every elevation change also sets the max elevation to the same value. Each
 * constructor calls applyAttributes after super.
 */
package com.talrerel.osmose.android.util.views.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;


public class CardView extends android.support.v7.widget.CardView {
    public CardView(final Context context) {
        super(context);
        // With no attribute set, nothing is read and the superclass elevation stays.
        applyAttributes(null);
    }

    public CardView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(attributeSet);
    }

    public CardView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyAttributes(attributeSet);
    }

    private void applyAttributes(final AttributeSet attributeSet) {
        if (attributeSet != null) {
            final TypedArray attrs = getContext().obtainStyledAttributes(attributeSet, com.talrerel.osmose.android.acovapro.R.styleable.CardView);
            // The dimension at index 4 is used as elevation.
            setMaxCardElevation(attrs.getDimension(4, getMaxCardElevation()));
            // This call also sets max elevation again through the override below.
            setCardElevation(attrs.getDimension(4, getCardElevation()));
            // The TypedArray must not be read after recycle.
            attrs.recycle();
        }
    }

    @Override
    public void setCardElevation(float elevation) {
        // Keeps max elevation equal to elevation, so 8dp gives max 8dp and elevation 8dp.
        setMaxCardElevation(elevation);
        super.setCardElevation(elevation);
    }
}
