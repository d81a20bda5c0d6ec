package com.talrerel.osmose.android.util.views;

import android.content.res.ColorStateList;

/**
 * A view whose background, drawables and top (text) color can be tinted by
 * {@link com.talrerel.osmose.android.util.ViewAnimations#applyButtonAttributes}.
 */
public interface Tintable {

    /**
     * The button styles, in the order of the {@code buttonStyle} attribute values.
     */
    enum ButtonStyle {
        NO_OVERRIDE,
        TEAL,
        AMBER,
        VALIDATE,
        OPAQUE,
        OPAQUE_INVERSE,
        CANCEL,
        CANCEL_STRONGER,
        CHOOSER_ACCESSORIES,
        CHOOSER_SHADES,
        DIMMED,
        DARKER,
        WHITE_TRANSLUSCENT,
        THEMABLE_DEFAULT,
        THEMABLE_OPAQUE,
        THEMABLE_NEUTRAL,
        THEMABLE_VISUALIZATION,
        DEFAULT_STYLE
    }

    /**
     * The button shapes; the {@code buttonShape} attribute value is the index in {@link #getValues()}.
     */
    final class ButtonShape {
        public static final int RECTANGLE = 1;
        public static final int OVAL = 2;
        public static final int ROUNDED = 3;
        public static final int ROUNDER = 4;

        private ButtonShape() {
        }

        public static int[] getValues() {
            return new int[]{RECTANGLE, OVAL, ROUNDED, ROUNDER};
        }
    }

    void setDrawableTint(ColorStateList tint);

    void setBackgroundTint(ColorStateList backgroundTint);

    void setTopColor(ColorStateList topColor);

    /**
     * @return True when the view already has its own top color, which the button style then keeps.
     */
    boolean isTintable();
}
