/*
 * Wraps an AppCompat auto-complete text field with three extra jobs: restoring the window's system
 * UI flags, tinting its drawables, and applying attribute-driven styling. If the context is an
 * Activity, the decor view's flags are saved at construction. They are put back when the field
 * loses focus, on a done or enter action, on a back-key release and on detach. The view registers
 * itself as its own editor action listener and forwards each action to the caller's listener.
 * Compound drawables and backgrounds pass through ViewAnimations.tintDrawable on every set, so
 * changing a tint re-applies it to what is already shown.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;

public final class AutoCompleteField extends AppCompatAutoCompleteTextView implements TextView
                                                                .OnEditorActionListener, Tintable {

    /**
     * Holds the listener given to setOnEditorActionListener. The view itself stays registered with
     * the superclass and forwards each action here, so a caller's listener never replaces the
     * restore step.
     */
    private TextView.OnEditorActionListener editorActionListener;
    /**
     * Holds the decor view's system UI flags captured at construction. It is null when the context
     * is not an Activity, and then every restore call does nothing.
     */
    private Integer savedUiVisibility;
    /**
     * Tint given to ViewAnimations.tintDrawable for all four compound drawables, changed through
     * setDrawableTint.
     */
    private ColorStateList drawableTint;
    /**
     * Tint given to ViewAnimations.tintDrawable for the background, changed through
     * setBackgroundTint.
     */
    private ColorStateList backgroundTint;

    public AutoCompleteField(final Context context) {

        super(context);
        init(context, null);
    }

    public AutoCompleteField(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        init(context, attrs);
    }

    public AutoCompleteField(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {

        if (context instanceof Activity) {
            savedUiVisibility = ((Activity) context).getWindow()
                                                    .getDecorView()
                                                    .getSystemUiVisibility();
        }
        // This goes to super because the override below only stores a caller's listener; calling
        // it here would store this in editorActionListener and leave the view unregistered.
        super.setOnEditorActionListener(this);
        // The suggestion dropdown appears after a single typed character.
        setThreshold(1);

        ViewAnimations.applyButtonAttributes(this, attrs);

        // Skipped when isInEditMode() is true, as in a layout preview, so the typeface is only
        // looked up at run time.
        if (!isInEditMode()) {

            final Typeface typeface = TextUtils2.getTypefaceFromAttributes(getContext(),
                                                                attrs,
                                                                getResources().getString(
                                                                        R.string.font_general));

            // A null typeface from the attributes leaves the current one in place.
            if (typeface != null) {
                setTypeface(typeface);
            }
        }

        setText(getText());
    }

    @Override
    protected final void onFocusChanged(final boolean focused, final int direction,
                                        final Rect previouslyFocusedRect) {

        // Losing focus is one of the four points where the saved flags are restored, together with
        // a done or enter action, a back-key release and detach.
        if (!focused) {
            restoreSystemUiVisibility();
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public final void setOnEditorActionListener(final TextView.OnEditorActionListener l) {

        editorActionListener = l;
    }

    @Override
    public final boolean onEditorAction(final TextView view, final int actionId,
                                        final KeyEvent event) {

        // IME_NULL is the action id sent for the enter key, so both the keyboard's done button and
        // enter restore the flags.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            restoreSystemUiVisibility();
        }
        // Without a caller's listener this returns false, so the framework's default handling of
        // the action goes on.
        return editorActionListener != null && editorActionListener.onEditorAction(view,
                                                                                   actionId, event);
    }

    @Override
    public final boolean onKeyPreIme(final int keyCode, final KeyEvent event) {

        // Only the release of the back key counts, so one press restores the flags once. The event
        // still goes to the superclass either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
            && event.getAction() == KeyEvent.ACTION_UP) {

            restoreSystemUiVisibility();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private void restoreSystemUiVisibility() {

        if (savedUiVisibility != null) {
            ViewParent parent;
            // The empty loop climbs until an ancestor's own parent is not a View, which ends at
            // the root view of the hierarchy. For a field inside a LinearLayout inside a root
            // FrameLayout, it stops at the FrameLayout. With no parent at all, the flags are set
            // on the field itself.
            for (parent = getParent();
                    parent != null && parent.getParent() instanceof View;
                    parent = parent.getParent()) ;

            (parent != null ? ((View) parent) : this).setSystemUiVisibility(savedUiVisibility);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {

        // The keyboard is hidden and the flags restored before the superclass detaches, while the
        // parent chain can still be climbed.
        ViewAnimations.hideKeyboard(this);
        restoreSystemUiVisibility();
        super.onDetachedFromWindow();
    }

    @Override
    public final void setCompoundDrawables(final Drawable left, final Drawable top,
                                           final Drawable right, final Drawable bottom) {

        // Each side is tinted once, and the same tinted drawables go to both the absolute and the
        // relative setter.
        final Drawable coloredLeft = ViewAnimations.tintDrawable(left, drawableTint, true),
                coloredTop = ViewAnimations.tintDrawable(top, drawableTint, true),
                coloredRight = ViewAnimations.tintDrawable(right, drawableTint, true),
                coloredBottom = ViewAnimations.tintDrawable(bottom, drawableTint, true);
        super.setCompoundDrawables(coloredLeft, coloredTop, coloredRight, coloredBottom);
        try {
            // In right-to-left layout the start slot gets the right drawable and the end slot the
            // left. For example, an icon passed as left is set as end, which RTL draws on the
            // left, so it stays where the absolute call put it.
            switch (getLayoutDirection()) {
                case LAYOUT_DIRECTION_RTL:
                    setCompoundDrawablesRelative(coloredRight, coloredTop, coloredLeft,
                                                 coloredBottom);
                    break;
                default:
                    setCompoundDrawablesRelative(coloredLeft, coloredTop, coloredRight,
                                                 coloredBottom);
                    break;
            }
        } catch (NoSuchMethodError e) {
            // Reached when getLayoutDirection is missing on the platform. The relative set is then
            // tried without swapping, and its own absence is ignored.
            try {
                setCompoundDrawablesRelative(coloredLeft, coloredTop, coloredRight, coloredBottom);
            } catch (NoSuchMethodError ignored) {
                // Relative drawables are not available on this platform
            }
        }
    }

    @Override
    public final void setBackgroundDrawable(final Drawable background) {

        // Passes the background through tintDrawable with the background tint, like setBackground
        // below, so whichever setter is called applies the same tint.
        super.setBackgroundDrawable(ViewAnimations.tintDrawable(background, backgroundTint, false));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void setBackground(final Drawable background) {

        super.setBackground(ViewAnimations.tintDrawable(background, backgroundTint, false));
    }

    @Override
    public final void setDrawableTint(final ColorStateList drawableTint) {

        // The tint is stored first, because the setCompoundDrawables call below reads
        // drawableTint.
        this.drawableTint = drawableTint;

        // Re-passes the four drawables now shown through the overridden setCompoundDrawables, so
        // they are tinted again with the new value.
        final Drawable[] drawables = ViewAnimations.getCompoundDrawablesCompat(this);
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        refreshDrawableState();
    }

    @Override
    public final void setBackgroundTint(final ColorStateList backgroundTint) {

        this.backgroundTint = backgroundTint;

        // A null tint leaves the current background untouched. Otherwise the current background is
        // set again through ViewAnimations.setBackgroundKeepPadding.
        if (this.backgroundTint != null) {
            ViewAnimations.setBackgroundKeepPadding(this, getBackground());
        }
    }

    @Override
    public final boolean isTintable() {

        // Reports true only when ViewAnimations.hasCustomTextColor finds a custom text colour on
        // this view.
        return ViewAnimations.hasCustomTextColor(this);
    }

    @Override
    public final void setTopColor(final ColorStateList color) {

        // A null colour is ignored, so the text colour stays as it was.
        if (color != null)
            setTextColor(color);
    }
}
