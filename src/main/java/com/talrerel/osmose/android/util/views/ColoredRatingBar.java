package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

/**
 * A rating bar that can tint its progress layer from an XML color and draw itself vertically.
 */
public class ColoredRatingBar extends android.support.v7.widget.AppCompatRatingBar {
    private boolean vertical;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ColoredRatingBar(final Context context) {
        super(context);
        loadAttributes(null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #ColoredRatingBar(Context, AttributeSet, int)
     */
    public ColoredRatingBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply <code>R.attr.buttonStyle</code> for <var>defStyleAttr</var>; this
     * allows the theme's button style to modify all of the base view attributes
     * (in particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see #ColoredRatingBar(Context, AttributeSet)
     */
    public ColoredRatingBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    private void loadAttributes(final AttributeSet attrs) {
        // Views built from code get no tint, and vertical stays false.
        if (attrs == null)
            return;
        final TypedArray array = getContext().obtainStyledAttributes(attrs, com.talrerel.osmose.android.acovapro.R.styleable.ColoredRatingBar);

        // Skipped in the layout editor preview. Only the tint is skipped; the vertical flag is
        // still read.
        if (!isInEditMode()) {
            final int progressColor = array.getColor(0, 0);
            // A color of 0 is read as "not set", so a fully transparent tint cannot be applied.
            if (progressColor != 0) {
                // Assumes the progress drawable is a LayerDrawable with at least three layers.
                // Only the layer at index 2 is tinted.
                LayerDrawable stars = (LayerDrawable) getProgressDrawable();
                final Drawable progressStar = stars.getDrawable(2);
                progressStar.setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        vertical = array.getBoolean(1, false);
        // Both values are read before the array is recycled. It must not be used after this.
        array.recycle();
    }


    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (!vertical)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            // Measures as a horizontal bar along the height, then swaps the result. For example, a
            // 48x240 offer is measured as 240x48 and reported as 48x240.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Swapped like in onMeasure, so the parent sees the horizontal dimensions it drew with.
        if (!vertical)
            super.onSizeChanged(w, h, oldw, oldh);
        else
            super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(final Canvas c) {
        if (vertical) {
            // Rotating by -90 degrees and shifting by the height maps the horizontal drawing into
            // the view's bounds, with progress growing from bottom to top.
            c.rotate(-90);
            c.translate(-getHeight(), 0);
        }

        super.onDraw(c);
    }
}
