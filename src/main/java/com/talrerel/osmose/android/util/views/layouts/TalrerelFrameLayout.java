package com.talrerel.osmose.android.util.views.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.Tintable;

/**
 * Extension of {@link FrameLayout} with {@link Tintable} methods overloaded.
 * @see Tintable
 */
public class TalrerelFrameLayout extends FrameLayout implements Tintable {
    /**
     * Current background color.
     */
    private ColorStateList tint;

    /**
     * Constructs a new {@link TalrerelFrameLayout} on the given context.
     * @param context Context to use.
     */
    public TalrerelFrameLayout(final Context context) {
        // Runs after the superclass constructor has finished; this constructor has no XML
        // attributes, so null is passed.
        super(context);
        ViewAnimations.applyButtonAttributes(this, null);
    }

    /**
     * Constructs a new {@link TalrerelFrameLayout} on the given context, and apply attributes from the given set.
     * @param context Context to use.
     * @param attributeSet Attributes set to apply on the {@link TalrerelFrameLayout}.
     */
    public TalrerelFrameLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewAnimations.applyButtonAttributes(this, attributeSet);
    }

    /**
     * Constructs a new {@link TalrerelFrameLayout} on the given context, and apply attributes from the given set, and default style.
     * @param context Context to use.
     * @param attributeSet Attributes set to apply on the {@link TalrerelFrameLayout}.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme). This may either be an attribute resource, whose value will be retrieved from the current theme, or an explicit style resource.
     */
    public TalrerelFrameLayout(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        ViewAnimations.applyButtonAttributes(this, attributeSet);
    }

    @Override
    public void setBackgroundDrawable(final Drawable drawable) {
        // Every background passes through the stored tint. This can run from the superclass
        // constructor, before any tint is set.
        super.setBackgroundDrawable(ViewAnimations.tintDrawable(drawable, tint, false));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackground(final Drawable drawable) {
        // Same tinting path as setBackgroundDrawable, for callers on API 16 and later.
        super.setBackground(ViewAnimations.tintDrawable(drawable, tint, false));
    }

    @Override
    public void setBackgroundTint(final ColorStateList colorStateList) {
        // Stored first, so the background set again below is tinted with this value.
        this.tint = colorStateList;
        // Unlike the null check in the sibling layouts, this runs for a null tint too, so the
        // current background is always set again.
        ViewAnimations.setBackgroundKeepPadding(this, getBackground());
    }

    /**
     * This layout tints only its background; drawable and top-color tints are ignored.
     */
    @Override
    public void setDrawableTint(final ColorStateList colorStateList) {
        // no-op
    }

    @Override
    public final boolean isTintable() {
        return false;
    }

    @Override
    public void setTopColor(final ColorStateList colorStateList) {
        // no-op
    }
}
