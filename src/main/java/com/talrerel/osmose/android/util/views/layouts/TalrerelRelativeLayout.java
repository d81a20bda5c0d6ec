package com.talrerel.osmose.android.util.views.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.Tintable;

/**
 * Extension of {@link RelativeLayout} with {@link Tintable} methods overloaded.
 * @see Tintable
 */
public class TalrerelRelativeLayout extends RelativeLayout implements Tintable {
    /**
     * Current background color.
     */
    private ColorStateList tint;

    /**
     * Constructs a new {@link TalrerelRelativeLayout} on the given context.
     * @param context Context to use.
     */
    public TalrerelRelativeLayout(final Context context) {
        super(context);
        // Runs after the superclass constructor has finished; this constructor has no XML
        // attributes, so null is passed.
        ViewAnimations.applyButtonAttributes(this, null);
    }

    /**
     * Constructs a new {@link TalrerelRelativeLayout} on the given context, and apply attributes from the given set.
     * @param context Context to use.
     * @param attributeSet Attributes set to apply on the {@link TalrerelRelativeLayout}.
     */
    public TalrerelRelativeLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        ViewAnimations.applyButtonAttributes(this, attributeSet);
    }

    /**
     * Constructs a new {@link TalrerelRelativeLayout} on the given context, and apply attributes from the given set, and default style.
     * @param context Context to use.
     * @param attributeSet Attributes set to apply on the {@link TalrerelRelativeLayout}.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme). This may either be an attribute resource, whose value will be retrieved from the current theme, or an explicit style resource.
     */
    public TalrerelRelativeLayout(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        ViewAnimations.applyButtonAttributes(this, attributeSet);
    }

    /**
     * The deprecated entry point is still overridden, so callers that use it also get the tint.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(final Drawable drawable) {
        // Every background passes through the stored tint. This can run from the superclass
        // constructor while tint is still null.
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
        // Stored before the background is set again, so the setBackground overrides see the new
        // tint.
        this.tint = colorStateList;
        // A null tint is stored but the current background is left as it is, so an earlier tint
        // stays visible.
        if (tint != null) {
            ViewAnimations.setBackgroundKeepPadding(this, getBackground());
        }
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
