/*
 * Sizes a TextureView to a width-to-height ratio: setAspectRatio stores the ratio and asks for a
 * new layout, and onMeasure then grows one side so the view keeps the ratio and covers the offered
 * space.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {
    public int ratioWidth;
    public int ratioHeight;

    public AutoFitTextureView(final Context context) {
        this(context, null);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sets the ratio to measure to, and measures again. */
    public void setAspectRatio(final int width, final int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A zero in either part means no ratio is set, and it also keeps the divisions below from
        // dividing by zero.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(originalWidth, originalHeight);
            return;
        }

        // One side may exceed the offered space: a 1080 x 1920 spec with ratio 3:4 gives 1920 * 3
        // / 4 = 1440 > 1080, so the view measures 1440 x 1920. Integer division truncates.
        if (originalWidth < originalHeight * ratioWidth / ratioHeight)
            setMeasuredDimension(originalHeight * ratioWidth / ratioHeight, originalHeight);

        else
            setMeasuredDimension(originalWidth, originalWidth * ratioHeight / ratioWidth);
    }
}
