package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.Collection;

/**
 * Static helpers to animate, measure and style Android views.
 *
 * Animations are described with an {@link AnimationBuilder}, created with
 * {@link AnimationBuilder#of(View, int)} and played with {@link AnimationBuilder#start()}.
 */
public final class ViewAnimations {

    /**
     * Posts an action on the given view once its next global layout has happened.
     *
     * @param view   The view.
     * @param action The action.
     */
    public static void runWhenLaidOut(final View view, final Runnable action) {
        // A null view is ignored, and the action then never runs.
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public final void onGlobalLayout() {
                            // The listener removes itself on its first call, so each registration
                            // runs the action once rather than after every later layout.
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Posting runs the action after the layout callback has returned, on
                            // the view's UI thread.
                            view.post(action);
                        }
                    }
            );
        }
    }

    /**
     * Hides the keyboard, if showing and if visible.
     */
    public static void hideKeyboard(final View view) {
        // We grab the IMM service and close the given view keyboard.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the keyboard, if a view has the focus.
     *
     * @param view The view for which we'd like to popup the keyboard.
     */
    public static void showKeyboard(final View view) {
        // We grab the IMM service and show the keyboard for this view.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
                    showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Removes the background of a view after a delay, keeping its padding.
     *
     * @param view The view.
     */
    public static void postDelayedAction(final View view) {
        // The view must not be null. The background is cleared 500 ms later, and
        // setBackgroundKeepPadding keeps whatever padding the view has at that moment.
        view.postDelayed(() -> setBackgroundKeepPadding(view, null), 500L);
    }

    /**
     * Scrolls the given recycler view to a position, as long as the presenter is attached.
     *
     * @param presenter The presenter which hosts the recycler view.
     * @param recycler  The recycler view to scroll to the given position.
     * @param position  The position within this recycler view content.
     * @param fromUser  True for a smooth scroll snapping the item to the start, false for an immediate jump with an offset.
     * @param callback  A callback to fire, if any, once the scroll has been requested.
     */
    public static void scrollToPosition(ViewPresenter presenter, RecyclerView recycler, int position, boolean fromUser, ScrollCallback callback) {
        // (1) We scroll only while attached.
        if (presenter.attached) {
            // Attachment is checked again inside the posted action because the presenter may
            // detach between posting and running. When it has detached, nothing is scrolled and
            // the callback is not fired.
            recycler.post(() -> {
                if (presenter.attached) {
                    // The non-user path casts the layout manager to LinearLayoutManager, so it
                    // must be one or a subclass. Otherwise the cast throws inside the posted
                    // action.
                    if (fromUser) {
                        RecyclerView.SmoothScroller scroller = new android.support.v7.widget.LinearSmoothScroller(recycler.getContext()) {
                            @Override
                            protected final int getVerticalSnapPreference() {
                                return -1;
                            }
                        };
                        scroller.setTargetPosition(position);
                        recycler.getLayoutManager().startSmoothScroll(scroller);
                    } else {
                        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(position, 25);
                    }
                    // The callback fires once the scroll has been requested, not once it has
                    // finished.
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        }
    }


    /**
     * Sends a touch-down event to the center of a view, as if the user had just pressed it.
     */
    static void simulateActionDown(final View view) {
        final long now = android.os.SystemClock.uptimeMillis();
        final android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now,
                android.view.MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Retrieves the compound drawables of a text view.
     * * This method uses "RelativeDrawables" in API level >= 17, as well as the usual drawables for lower API levels.
     *
     * @param textView The text view.
     * @return The four compound drawables.
     */
    public static Drawable[] getCompoundDrawablesCompat(TextView textView) {
        // From API 17 the array is start, top, end, bottom. Below that it is left, top, right,
        // bottom.
        return (Build.VERSION.SDK_INT >= 17) ? textView.getCompoundDrawablesRelative() : textView.getCompoundDrawables();
    }

    /**
     * Sets the background of a view while keeping its padding.
     */
    public static void setBackgroundKeepPadding(View view, Drawable drawable) {
        // (1) Preserve padding.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        // (2) Set background and padding.
        view.setBackground(drawable);
        // setBackground can replace the padding with the new drawable's own padding, so the values
        // read above are put back afterwards. A null drawable removes the background and still
        // keeps the padding.
        view.setPadding(left, top, right, bottom);
    }


    /**
     * Tints a drawable. Nothing is done when {@code assumeNonEmpty} is set and the drawable bounds are empty.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint, boolean assumeNonEmpty) {
        // (1) We handle null drawables.
        if (drawable == null || (assumeNonEmpty && drawable.getBounds().isEmpty())) {
            // A null drawable is returned as null. With assumeNonEmpty, a drawable with empty
            // bounds is returned as given, neither wrapped nor tinted.
            return drawable;
        }

        // (2) Wrap the drawable, along with mutation.
        drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
        // The bounds are captured here and set back once tinting is done, so the returned drawable
        // draws where the input did.
        Rect bounds = drawable.copyBounds();
        // mutate() gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable.mutate());

        // (3) Set the color filter.
        android.support.v4.graphics.drawable.DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, tint);
        drawable.setBounds(bounds);

        // Callers must keep the returned drawable, which may be a different object from the one
        // passed in.
        return drawable;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Buttons
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Sets button styles immediately, reading the button attributes of the view
     * and applying them to its background and, for a {@link Tintable} view, to its tints.
     *
     * @param view  The button to style.
     * @param attrs The attributes, if any.
     */
    @SuppressWarnings("ConstantConditions")
    public static void applyButtonAttributes(View view, AttributeSet attrs) {
        // (0) Defaults, as well as prerequisites.
        final Context context = view.getContext();
        // Null means the attribute was not given. The style switch below may still supply a
        // background, but it never supplies the tint.
        ColorStateList background = null;
        ColorStateList tint = null;

        // Without attributes the style is NO_OVERRIDE. No drawable is built then, and only the
        // Tintable step at the end runs.
        int style = Tintable.ButtonStyle.NO_OVERRIDE.ordinal();
        // shape is an index into ButtonShape.getValues(), not a shape constant. The default index
        // is RECTANGLE - 1.
        int shape = Tintable.ButtonShape.RECTANGLE - 1;
        int corners = 0;
        boolean corners_reverse = false;

        // A negative width means no width attribute was given. Step (5) replaces it with the
        // style's stroke width.
        int strokeWidth = -1;
        ColorStateList strokeColor = null;

        boolean darken = true;
        boolean useTopColor = true;
        boolean applyPlatformSpecific = false;

        ColorStateList styleStrokeColor = null;
        ColorStateList topColor = null;

        // (1) We override the default values with the given attributes.
        if (attrs != null) {
            // The numeric indices below are positions within this styleable array. They must
            // follow its declaration order.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);

            background = a.getColorStateList(7);
            tint = a.getColorStateList(6);

            style = a.getInt(8, Tintable.ButtonStyle.NO_OVERRIDE.ordinal());
            shape = a.getInt(9, Tintable.ButtonShape.RECTANGLE - 1);
            corners = a.getInt(10, 0);
            corners_reverse = a.getBoolean(11, false);

            strokeColor = a.getColorStateList(13);
            // getDimensionPixelOffset truncates to whole pixels. It yields -1 when the attribute
            // is absent.
            strokeWidth = a.getDimensionPixelOffset(12, -1);

            // The attribute is inverted: setting it to true turns the stroke off.
            darken = !a.getBoolean(14, false);
            useTopColor = a.getBoolean(16, true);
            applyPlatformSpecific = a.getBoolean(15, false);

            // The TypedArray is recycled once every value is read and must not be touched
            // afterwards.
            a.recycle();
        }

        // (2) We map these values to our ButtonStyle, ButtonShape values so that we don't risk any ArrayOutOfBoundsException.
        Tintable.ButtonStyle actualStyle = Tintable.ButtonStyle.values()[Math.min(Math.max(style, 0), Tintable.ButtonStyle.values().length - 1)];
        // The shape index is clamped the same way, so any integer maps to an existing shape.
        int actualShape = Tintable.ButtonShape.getValues()[Math.min(Math.max(shape, 0), Tintable.ButtonShape.getValues().length - 1)];
        boolean topLeftCornerIsRounded = true;
        boolean topRightCornerIsRounded = true;
        boolean bottomLeftCornerIsRounded = true;
        boolean bottomRightCornerIsRounded = true;

        // (3) Corner flags select the rounded corners; without flags (or in edit mode), all corners are rounded.
        if (corners != 0 && !view.isInEditMode()) {
            // Bit 0 is top left, bit 1 top right, bit 2 bottom left and bit 3 bottom right. For
            // example, corners = 5 (binary 0101) rounds only top left and bottom left.
            topLeftCornerIsRounded = ((corners >> 0) & 1) == 1;
            topRightCornerIsRounded = ((corners >> 1) & 1) == 1;
            bottomLeftCornerIsRounded = ((corners >> 2) & 1) == 1;
            bottomRightCornerIsRounded = ((corners >> 3) & 1) == 1;
        }

        // (4) We define our modifiable drawable, if any.
        Tintable t = (view instanceof Tintable) ? (Tintable) view : null;

        // d stays null for NO_OVERRIDE, which skips the stroke, corner and background steps below.
        GradientDrawable d = null;
        float radius = 0.0f;

        if (!actualStyle.equals(Tintable.ButtonStyle.NO_OVERRIDE)) {
            d = new GradientDrawable();

            // (0) We set its shape.
            if (actualShape == Tintable.ButtonShape.OVAL) {
                d.setShape(GradientDrawable.OVAL);
            } else {
                d.setShape(GradientDrawable.RECTANGLE);
            }

            // (1) We set its base color.
            d.setColor(TextUtils2.getColor(context, R.color.grey_0_fortinting));

            // (2) Based on the shape, we know the radius.
            if (actualShape == Tintable.ButtonShape.ROUNDED) {
                // Only ROUNDED and ROUNDER get a radius. Every other shape keeps 0, so its corners
                // are square whatever the corner flags say.
                radius = context.getResources().getDimension(R.dimen.button_rounded_radius);
            } else if (actualShape == Tintable.ButtonShape.ROUNDER) {
                radius = context.getResources().getDimension(R.dimen.button_rounder_radius);
            }
        }

        // (4bis) Let's compute associated stroke width and background/top/stroke color parameters.
        int buttonBaseStrokeWidth = 0;

        // NO_OVERRIDE has no case here. Background, stroke and top colors then keep their earlier
        // values, and buttonBaseStrokeWidth stays 0.
        switch (actualStyle) {
            case TEAL:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_default_stroke);
                // In every case a background given by attribute wins over the style background.
                // The style stroke and top colors are always taken from the style.
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_teal);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_teal_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_teal_top_color);

                break;
            case AMBER:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_default_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_amber);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_amber_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_amber_top_color);

                break;

            case VALIDATE:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_validate_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_validate);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_validate_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_validate_top_color);
                break;

            case OPAQUE:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_opaque_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_opaque);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_opaque_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.buttons_background_opaque_top_color);
                break;

            case OPAQUE_INVERSE:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_opaque_inverse_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_opaque_inverse);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_opaque_inverse_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.buttons_background_opaque_inverse_top_color);
                break;

            case CANCEL:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_cancel_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_cancel);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_cancel_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_cancel_top_color);
                break;

            case CANCEL_STRONGER:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_cancel_stronger_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_cancel_stronger);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_cancel_stronger_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_cancel_stronger_top_color);
                break;

            case CHOOSER_ACCESSORIES:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_chooser_accessories_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_chooser_accessories);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_chooser_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_chooser_top_color);
                break;

            case CHOOSER_SHADES:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_chooser_shades_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_chooser_shades);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_chooser_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_chooser_top_color);
                break;

            case DIMMED:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_dimmed_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_dimmed);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_dimmed_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_dimmed_top_color);
                break;

            case DARKER:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_transparent_darker_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_darker);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_transparent_darker_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_transparent_darker_top_color);
                break;

            case WHITE_TRANSLUSCENT:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_white_translucent_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background_white_translucent);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_white_translucent_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_white_translucent_top_color);
                break;
            case THEMABLE_DEFAULT:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_themable_default_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_themable_default_background);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_themable_default_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_themable_default_top_color);
                break;
            case THEMABLE_OPAQUE:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_themable_opaque_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_themable_opaque_background);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_themable_opaque_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_themable_opaque_top_color);
                break;
            case THEMABLE_NEUTRAL:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_themable_neutral_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_themable_neutral_background);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_themable_neutral_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_themable_neutral_top_color);
                break;
            case THEMABLE_VISUALIZATION:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_themable_visualization_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_themable_visualization_background);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_themable_visualization_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_themable_visualization_top_color);
                break;
            case DEFAULT_STYLE:
                buttonBaseStrokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.button_transparent_stroke);
                background = (background != null) ? background : TextUtils2.getColorStateList(context, R.color.buttons_background);
                styleStrokeColor = TextUtils2.getColorStateList(context, R.color.button_transparent_stroke_color);
                topColor = TextUtils2.getColorStateList(context, R.color.button_transparent_top_color);
                break;
        }

        // (5) The style values are used where no stroke attribute was given.
        strokeColor = strokeColor != null ? strokeColor : styleStrokeColor;
        // For example, no width attribute (-1) with a 2 px style stroke gives 2. An explicit 0
        // stays 0, which turns the stroke off below.
        strokeWidth = strokeWidth < 0 ? buttonBaseStrokeWidth : strokeWidth;

        // This also runs when d is null, and then it changes nothing.
        applyCornerRadii(d, radius, topLeftCornerIsRounded, topRightCornerIsRounded, bottomLeftCornerIsRounded, bottomRightCornerIsRounded);

        // (6) We change button strokes.
        if (d != null && darken && (strokeWidth > 0) && (strokeColor != null)) {
            // From Lollipop the stroke takes the whole state list and follows the view state.
            // Before that, only the default color is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                d.setStroke(strokeWidth, strokeColor != null ? strokeColor : new ColorStateList(new int[][]{new int[0]}, new int[]{Color.BLACK}));
            } else {
                // (1) Classic drawable.
                d.setStroke(strokeWidth, strokeColor != null ? strokeColor.getDefaultColor() : Color.BLACK);
            }
        }

        // (7) If we have a drawable, we proceed.
        if (d != null) {
            // (1) The padding of the view is removed when asked.
            if (corners_reverse) {
                // Padding is cleared before the background is set, so setBackgroundKeepPadding
                // below keeps the zero padding rather than the earlier one.
                view.setPadding(0, 0, 0, 0);
            }

            // (2) If we need to inset our drawable, we do.
            Drawable backgroundDrawable = d;

            // The same inset is added on both sides. For example, 4 px horizontal and 2 px
            // vertical make the drawn button 8 px narrower and 4 px shorter than the view.
            if (applyPlatformSpecific) {
                int inset_vertical = context.getResources().getDimensionPixelOffset(R.dimen.button_insets_vertical);
                int inset_horizontal = context.getResources().getDimensionPixelOffset(R.dimen.button_insets_horizontal);
                backgroundDrawable = new InsetDrawable(d, inset_horizontal, inset_vertical, inset_horizontal, inset_vertical);
            }

            // (3) We finally set the background of our view to this new drawable.
            setBackgroundKeepPadding(view, backgroundDrawable);
        }

        // The Tintable step runs even when no drawable was built, so NO_OVERRIDE still passes the
        // attribute colors, or null, to the view.
        if (t != null) {
            // (8) Finally, we style tintable views.
            t.setBackgroundTint(background);

            // ... With a fallback of the top color for the drawable tint.
            t.setDrawableTint(useTopColor && tint == null ? topColor : tint);

            // ... And the top color, unless the view already has one.
            if (useTopColor && !t.isTintable()) {
                // A top color the view already has is never overwritten here.
                t.setTopColor(topColor);
            }
        }
    }

    /**
     * Applies corner radii to the background of a given view.
     */
    public static void setCornerRadii(View view, float radius, boolean topLeftCornerIsRounded, boolean topRightCornerIsRounded, boolean bottomLeftCornerIsRounded, boolean bottomRightCornerIsRounded) {
        // The background is changed in place and then set again. A null background, or one that is
        // not a gradient after unwrapping, is left unchanged.
        Drawable background = view.getBackground();
        applyCornerRadii(background, radius, topLeftCornerIsRounded, topRightCornerIsRounded, bottomLeftCornerIsRounded, bottomRightCornerIsRounded);
        view.setBackground(background);
    }

    /**
     * Applies corner radii to a given drawable.
     */
    @SuppressLint("RestrictedApi")
    private static void applyCornerRadii(Drawable d, float radius, boolean topLeftCornerIsRounded, boolean topRightCornerIsRounded, boolean bottomLeftCornerIsRounded, boolean bottomRightCornerIsRounded) {
        // Radii go as eight values, an x and a y radius per corner, clockwise from top left.
        // Bottom right therefore comes before bottom left, unlike the parameter order.
        while (true) {
            // (1) 'Unwrap' the drawable, if necessary.
            while (d instanceof android.support.v4.graphics.drawable.WrappedDrawable) {
                // Unwrapping repeats while the result is still of that type, so nested wrappers
                // reach the innermost drawable.
                d = ((android.support.v4.graphics.drawable.WrappedDrawable) d).getWrappedDrawable();
            }

            // (2) Only gradient drawables get corner radii.
            if (d instanceof GradientDrawable) {
                ((GradientDrawable) d).setCornerRadii(new float[]{
                        topLeftCornerIsRounded ? radius : 0.0f,    // Top left
                        topLeftCornerIsRounded ? radius : 0.0f,
                        topRightCornerIsRounded ? radius : 0.0f,    // Top right
                        topRightCornerIsRounded ? radius : 0.0f,
                        bottomRightCornerIsRounded ? radius : 0.0f,    // Bottom right
                        bottomRightCornerIsRounded ? radius : 0.0f,
                        bottomLeftCornerIsRounded ? radius : 0.0f,    // Bottom left
                        bottomLeftCornerIsRounded ? radius : 0.0f});
            }
            break;
        }
    }

    /**
     * Returns true if a given text view has a custom text color.
     */
    public static boolean hasCustomTextColor(final TextView textView) {
        ColorStateList current = textView.getTextColors();
        ColorStateList main = TextUtils2.getPrimaryTextColor(textView.getContext());
        // A view with no text colors counts as custom. Otherwise only statefulness and the default
        // color are compared, so lists that differ only in other states count as equal.
        return current == null || (current.isStateful() != main.isStateful()) || (current.getDefaultColor() != main.getDefaultColor());
    }

    // -----------------------------------------------------------------------------------------------------------------
    // TEXT ANIMATIONS
    // -----------------------------------------------------------------------------------------------------------------

    static void setTextAnimated(final TextView textView,
                                        final CharSequence newText,
                                        final long duration,
                                        final boolean fade,
                                        final Runnable endAction) {
        // (1) We clear other animations.
        cancelAnimations(textView);

        // (2) If the text is already displayed, run the given action.
        if (textView.getText().equals(newText)) {
            // The cancel above can leave a fade-out half done, so an unchanged text is still
            // brought back to full alpha. The end action runs at once and does not wait for that
            // fade.
            if (fade && textView.getAlpha() < 1) {
                // Ensure we have a proper alpha.
                AnimationBuilder builder = AnimationBuilder.of(textView, AnimationType.FADE_IN);
                builder.mode = AnimationMode.ANIMATE;
                builder.start();
            }

            if (endAction != null) {
                endAction.run();
            }
            return;
        }

        // (3) We measure the text view with its current text, then with the new one.
        int[] currentSize = measureViewSize(textView, (View) textView.getParent());
        int currentWidth = currentSize[0];
        int currentHeight = currentSize[1];

        CharSequence previousText = textView.getText();
        // The new text is set only to measure it, and the previous text is put back right after.
        // The visible change goes through setTextDeferred.
        textView.setText(newText);

        int[] newSize = measureViewSize(textView, (View) textView.getParent());
        int newWidth = newSize[0];
        int newHeight = newSize[1];

        textView.setText(previousText);

        // A non-empty text measured with no width is retried once the view has been laid out.
        boolean fetchWidthWhenLaidOut = newWidth <= 0 && newText != null && newText.length() > 0;

        // A non-empty text measured at 0 width means the view cannot be measured yet, so the whole
        // call is replayed after the next layout. If the width is still 0 then, it waits again. A
        // null or empty text never waits.
        if (fetchWidthWhenLaidOut) {
            runWhenLaidOut(textView, () -> setTextAnimated(textView, newText, duration, fade, endAction));
            return;
        }

        // (4) We fade out, swap the text and fade in, each in half the duration.
        if (fade) {
            // Each half gets half the duration. For example, 200 ms gives 100 ms out and 100 ms
            // in.
            final long d = duration / 2;
            AnimationBuilder builder = AnimationBuilder.of(textView, AnimationType.FADE_OUT);
            builder.duration = d;
            // INVISIBLE keeps the faded view's space, so the layout does not jump while the text
            // is swapped.
            builder.invisible = true;
            builder.endAction = () -> {
                setTextDeferred(textView, newText);
                AnimationBuilder fadeIn = AnimationBuilder.of(textView, AnimationType.FADE_IN);
                fadeIn.duration = d;
                // The caller's end action runs only after the fade in.
                fadeIn.endAction = endAction;
                fadeIn.start();
            };
            builder.start();
            return;
        }

        // (5) Otherwise, we animate the size changes.
        boolean animateWidth = currentWidth != newWidth;
        boolean animateHeight = currentHeight != newHeight;

        // A narrower text is set right away; otherwise it is set once the size animation is over.
        Runnable repaint;
        // When the width grows, the text is set only after the view has reached its new size, so
        // the longer text is not laid out in the smaller box while it grows.
        if (currentWidth > newWidth) {
            setTextDeferred(textView, newText);
            repaint = null;
        } else {
            repaint = () -> setTextDeferred(textView, newText);
        }
        Runnable endDestroy = null;
        Runnable endCreate = null;

        // When both dimensions change, the text swap hangs on the width animation alone, so it
        // runs once.
        if (animateWidth) {
            endDestroy = repaint;
        } else if (animateHeight) {
            endCreate = repaint;
        }

        // With no size change, nothing is animated and the text is set at once.
        if (!animateWidth && !animateHeight) {
            setTextDeferred(textView, newText);

            if (repaint != null) {
                repaint.run();
            }
        }

        if (animateWidth) {
            // Dimension 1 is the width and 0 the height. Width and height animations run in
            // parallel with the same duration.
            animateDimension(textView,
                    currentWidth,
                    newWidth,
                    1,
                    AnimationMode.ANIMATE,
                    duration,
                    false,
                    false,
                    null,
                    endDestroy
            );
        }

        if (animateHeight) {
            animateDimension(textView,
                    currentHeight,
                    newHeight,
                    0,
                    AnimationMode.ANIMATE,
                    duration,
                    false,
                    false,
                    null,
                    endCreate
            );
        }
    }

    /**
     * Sets the text of a TextView, animating its size change.
     *
     * @param textView The text view to update.
     * @param text     The new text.
     */
    public static void setTextWithAnimation(final TextView textView, final CharSequence text) {
        // A 200 ms resize with no fade.
        setTextAnimated(textView, text, 200L, /* fade */false, null);
    }


    /**
     * Sets the text of a TextView, with a fade-out followed by a fade in.
     *
     * @param textView The text view to update.
     * @param text     The new text.
     */
    public static void setTextWithFade(final TextView textView, final CharSequence text) {
        // A 200 ms fade in total: 100 ms out, then 100 ms in.
        setTextAnimated(textView, text, 200L, /* fade */true, null);
    }


    /**
     * Sets the text of a text view in a posted action, keeping spans when the text has any.
     */
    static void setTextDeferred(final android.widget.TextView textView, final CharSequence newText) {
        // The change is posted, so getText() read right after this call still returns the old
        // text.
        textView.post(() -> setTextImmediately(textView, newText));
    }

    /**
     * Sets the text of a text view now, keeping spans when the text has any.
     */
    static void setTextImmediately(final TextView textView, final CharSequence newText) {
        // Spannable text keeps its spans with the SPANNABLE buffer type. Any other text uses
        // NORMAL.
        if (newText instanceof Spannable) {
            textView.setText(newText, TextView.BufferType.SPANNABLE);
        } else {
            textView.setText(newText, TextView.BufferType.NORMAL);
        }
    }

    /**
     * Animates the size of a view - assuming just one property.
     *
     * @param view                  The view.
     * @param currentSize           The current size of this view, in px.
     * @param newSize               The new size of this view, in px.
     * @param dimension             0 to animate the height, anything else to animate the width.
     * @param mode                  The animation mode, which controls whether the animation should be played or not.
     * @param duration              The animation duration.
     * @param setGoneAfterAnimation Whether the children are faded out before, and faded in after, the size animation.
     * @param markInvisibleIfGone   Whether a view shrunk to nothing becomes invisible rather than gone.
     * @param interpolator          The interpolator, if any.
     * @param endAction             A runnable to execute after the animation is performed.
     */
    private static void animateDimension(final android.view.View view,
                                         final int currentSize,
                                         final int newSize,
                                         final int dimension,
                                         final AnimationMode mode,
                                         final long duration,
                                         final boolean setGoneAfterAnimation,
                                         final boolean markInvisibleIfGone,
                                         final TimeInterpolator interpolator,
                                         final Runnable endAction) {
        // (1) We keep the layout size, which is restored at the end of the animation.
        int realSize = dimension == 0 ? view.getLayoutParams().height : view.getLayoutParams().width;


        // (2) We compute the difference between the sizes.
        int diff = newSize - currentSize;
        // A view ending at 0 becomes INVISIBLE and keeps its space when markInvisibleIfGone is
        // set, and GONE otherwise.
        int defaultVisibility = markInvisibleIfGone ? View.INVISIBLE : View.GONE;

        // (3) We either animate or not.
        Runnable sizeEndAction;
        View[] viewsToHide;

        switch (mode) {
            case INSTANT:
                // INSTANT only sets the visibility for the new size. The layout size is left
                // unchanged, and the end action runs right away.
                if (newSize > 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(defaultVisibility);
                }

                if (endAction != null) {
                    endAction.run();
                }
                break;
            case ANIMATE:
                // (1) Children fades each take a tenth of the duration.
                long offset = setGoneAfterAnimation ? duration / 10 : 0;
                // For example, 300 ms with child fades gives 30 ms out, 240 ms of resize and 30 ms
                // in. Without fades the resize takes all 300 ms.
                long sizeDuration = duration - 2 * offset;

                // (2) We get the children to fade, if any.
                boolean hideChildrenAfterAnimation = setGoneAfterAnimation;

                // Children fade only for a non-empty view group. The resize still uses the
                // shortened duration whenever setGoneAfterAnimation is set.
                if (setGoneAfterAnimation) {
                    if (view instanceof ViewGroup) {
                        if (((ViewGroup) view).getChildCount() > 0) {
                            ViewGroup parent = (ViewGroup) view;
                            // Children are collected now. Children added later are neither hidden
                            // nor shown again.
                            viewsToHide = new View[parent.getChildCount()];

                            for (int i = 0; i < parent.getChildCount(); i++) {
                                viewsToHide[i] = parent.getChildAt(i);
                            }
                        } else {
                            hideChildrenAfterAnimation = false;
                            viewsToHide = new View[0];
                        }
                    } else {
                        hideChildrenAfterAnimation = false;
                        viewsToHide = new View[0];
                    }
                } else {
                    viewsToHide = new View[0];
                }
                // (3) The children fade back in once the size animation is over.
                if (hideChildrenAfterAnimation) {
                    // The caller's end action runs only after the children have faded back in.
                    sizeEndAction = () -> showViews(mode, offset, null, endAction, viewsToHide);
                } else {
                    sizeEndAction = endAction;
                }

                // The sizes captured here are the ones measured now, not at the later moment the
                // children have finished fading out.
                Runnable startAction = () -> startSizeAnimation(dimension, view, currentSize, realSize, newSize, defaultVisibility, sizeEndAction, diff, viewsToHide, sizeDuration, interpolator);

                // (4) The children fade out before the size animation starts.
                if (hideChildrenAfterAnimation) {
                    hideViews(mode, offset, markInvisibleIfGone, null, startAction, viewsToHide);
                } else {
                    startAction.run();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Plays the size animation of {@link #animateDimension}.
     */
    static void startSizeAnimation(final int dimension,
                                           final View view,
                                           final int startSize,
                                           final int layoutSize,
                                           final int endSize,
                                           final int hiddenVisibility,
                                           final Runnable endAction,
                                           final int diff,
                                           final View[] childViews,
                                           final long duration,
                                           final TimeInterpolator interpolator) {
        // The view starts at startSize and is made visible, so a gone view growing from 0 shows
        // while it grows.
        if (dimension == 0) {
            view.getLayoutParams().height = startSize;
        } else {
            view.getLayoutParams().width = startSize;
        }
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
                // The last frame restores the layout size rather than setting endSize, so
                // WRAP_CONTENT or MATCH_PARENT take effect again once done.
                if (Float.compare(interpolatedTime, 1.0f) == 0) {
                    // Once done, the layout size is restored.
                    if (dimension == 0) {
                        view.getLayoutParams().height = layoutSize;
                    } else {
                        view.getLayoutParams().width = layoutSize;
                    }
                    // Only a view that ends at 0 or less is hidden at the end.
                    if (endSize <= 0) {
                        view.setVisibility(hiddenVisibility);
                    }
                    if (endAction != null) {
                        endAction.run();
                    }
                } else if (dimension == 0) {
                    // For example, startSize 100 and endSize 40 (diff -60) give 70 at time 0.5.
                    view.getLayoutParams().height = (int) (startSize + diff * interpolatedTime);
                    view.setLayoutParams(view.getLayoutParams());
                } else {
                    view.getLayoutParams().width = (int) (startSize + diff * interpolatedTime);
                }
                // A layout is requested on every frame so the parent follows the changing size.
                view.requestLayout();
            }

            @Override
            public final boolean willChangeBounds() {
                // True tells the framework that this animation changes the view's bounds.
                return true;
            }

            @Override
            public final void cancel() {
                // A cancelled resize restores the layout size and shows the children at full alpha
                // at once, so they are not left faded out.
                super.cancel();
                view.setAnimation(null);
                if (dimension == 0) {
                    view.getLayoutParams().height = layoutSize;
                } else {
                    view.getLayoutParams().width = layoutSize;
                }
                for (View child : childViews) {
                    AnimationBuilder builder = AnimationBuilder.of(child, AnimationType.FADE_IN);
                    builder.mode = AnimationMode.INSTANT;
                    builder.start();
                }
                view.requestLayout();
                // A view that started from 0 is hidden again after a cancel.
                if (startSize == 0) {
                    view.setVisibility(hiddenVisibility);
                }
            }
        };
        animation.setDuration(duration);
        if (interpolator != null) {
            // The animator interpolator is adapted to the view Animation through its
            // getInterpolation method.
            animation.setInterpolator(interpolator::getInterpolation);
        }
        view.startAnimation(animation);
    }

    /**
     * Cancels any ongoing animation on a given view.
     *
     * @param view The view.
     */
    public static void cancelAnimations(final View view) {
        // (1) We cancel our own Animator.
        AnimatorManager.cancelAll(view);

        // (2) We cancel Android's animations.
        if (view.getAnimation() != null) {
            // Cancelling the resize Animation from startSizeAnimation runs its overridden
            // cancel(), which restores the view's layout size.
            view.getAnimation().cancel();
        }

        view.animate().cancel();

        // (3) For a view group, we also cancel the animation of its first child.
        try {
            // The cast doubles as the type test. A view that is not a group throws here, and the
            // catch ends the method.
            ViewGroup parent = (ViewGroup) view;

            // Only the first child is reached. Other children keep their animations.
            View firstChild = parent.getChildAt(0);

            if (firstChild != null) {
                firstChild.animate().cancel();
                firstChild = parent.getChildAt(0);

                if (firstChild != null) {
                    firstChild.animate().cancel();
                }
            }
        } catch (ClassCastException ignored) {
            // Not a view group.
        }
    }

    /**
     * Measures the view size as if it was currently visible, within the size of the given parent.
     *
     * @param view                The view.
     * @param actualTopParentView The parent view, whose size limits the measure; may be null.
     * @return The view width and height, in px.
     */
    public static int[] measureViewSize(final View view, final View actualTopParentView) {
        // (0) We retrieve prerequisites.
        int vHeight = view.getLayoutParams().height;
        // Both values may be MATCH_PARENT, WRAP_CONTENT or a size in pixels. The switches below
        // handle each kind.
        int vWidth = view.getLayoutParams().width;

        // -2 is the value of WRAP_CONTENT, so without a parent a wrap-content view is measured
        // UNSPECIFIED.
        int topHeight = -2;
        int topWidth = -2;

        // (1) We get actual parent sizes, if possible.
        if (actualTopParentView != null) {
            // Force the parent measure within its own parent.
            if (actualTopParentView.getParent() != null) {
                // This remeasures the parent at its own parent's current size, changing its
                // measured size as a side effect. The cast requires the grandparent to be a View.
                actualTopParentView.measure(View.MeasureSpec.makeMeasureSpec(((View) actualTopParentView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(((View) actualTopParentView.getParent()).getHeight(), View.MeasureSpec.EXACTLY));
            }

            // Then, take its size without paddings, unless it wraps its content.
            topHeight = actualTopParentView.getMeasuredHeight()
                    - actualTopParentView.getPaddingBottom()
                    - actualTopParentView.getPaddingTop();

            // A wrap-content parent gives -2 instead of a size, which the switches below read as
            // no bound.
            if (actualTopParentView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                topHeight = actualTopParentView.getLayoutParams().height;
            }

            topWidth = actualTopParentView.getMeasuredWidth()
                    - actualTopParentView.getPaddingLeft()
                    - actualTopParentView.getPaddingRight();

            if (actualTopParentView.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                topWidth = actualTopParentView.getLayoutParams().width;
            }
        }

        // (2) We measure this view.
        int hSpecMode;
        int hSpecSize;

        switch (vHeight) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                hSpecMode = View.MeasureSpec.EXACTLY;
                // With no parent, MATCH_PARENT gets -2, which is clamped to 0 before measuring.
                hSpecSize = topHeight;
                break;

            // Wrap content is unrestricted unless the parent gives an upper bound.
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                hSpecMode = topHeight == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST;
                hSpecSize = topHeight;
                break;

            // With fixed and exact dimensions, we ensure that we don't spill out parent layouts.
            default:
                hSpecMode = View.MeasureSpec.EXACTLY;
                // For example, a fixed 500 px height in a 300 px parent is measured at exactly
                // 300, and at exactly 500 with no parent bound.
                hSpecSize = topHeight < 0 ? vHeight : Math.min(vHeight, topHeight);
                break;
        }

        int wSpecMode;
        int wSpecSize;

        switch (vWidth) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                wSpecMode = View.MeasureSpec.EXACTLY;
                wSpecSize = topWidth;
                break;

            case ViewGroup.LayoutParams.WRAP_CONTENT:
                // For example, a wrap-content view in a 300 px parent with 10 px padding on each
                // side is measured AT_MOST 280.
                wSpecMode = topWidth == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST;
                wSpecSize = topWidth;
                break;

            default:
                wSpecMode = View.MeasureSpec.EXACTLY;
                wSpecSize = topWidth < 0 ? vWidth : Math.min(vWidth, topWidth);
                break;
        }

        // (3) We finalize this measure; a null measure falls back to the current size.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(0, wSpecSize), wSpecMode),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, hSpecSize), hSpecMode));
        // Negative spec sizes were clamped to 0 above. A 0 measure falls back to the laid-out
        // size, which is also 0 for a view never laid out.
        int realWidth = view.getMeasuredWidth();

        if (realWidth == 0) {
            realWidth = view.getWidth();
        }

        int realHeight = view.getMeasuredHeight();

        if (realHeight == 0) {
            realHeight = view.getHeight();
        }

        return new int[]{realWidth, realHeight};
    }

    /**
     * Fades the views to alpha 1 together, then runs endAction. An empty array runs endAction at
     * once, and the interpolator defaults to decelerate.
     */
    static void showViews(final AnimationMode mode,
                                  final long duration,
                                  final TimeInterpolator interpolator,
                                  final Runnable endAction,
                                  final View... views) {
        // (0) Simple case: empty array of views.
        if (views.length == 0) {
            if (endAction != null) {
                endAction.run();
            }

            return;
        }

        // (1) Default case: animations.
        switch (mode) {
            case INSTANT:
                for (View v : views) {
                    v.setAlpha(1);
                    v.setVisibility(View.VISIBLE);
                }

                if (endAction != null) {
                    endAction.run();
                }

                break;
            case ANIMATE:
                // (1) The views are made visible first.
                for (View v : views) {
                    // Views are made visible before the fade so the change from their current
                    // alpha can be seen.
                    v.setVisibility(View.VISIBLE);
                }

                // (2) Then their alpha is animated together.
                final AnimatorSet adC = new AnimatorSet();
                adC.setDuration(duration);
                adC.setInterpolator((interpolator == null) ? new DecelerateInterpolator() : interpolator);
                adC.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationCancel(final Animator animation) {
                        for (View view : views) {
                            // A cancel drops every view to alpha 0 and detaches this listener.
                            view.setAlpha(0);
                        }
                        adC.removeListener(this);
                    }

                    @Override
                    public final void onAnimationEnd(final Animator animation) {
                        adC.removeListener(this);
                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                });

                // (3) Alpha up to 1.
                Collection<Animator> animators = Lists.newArrayList();

                for (View view : views) {
                    // Each view fades from its current alpha, so a half-faded view covers only the
                    // rest of the way within the same duration.
                    animators.add(AnimatorManager.animateProperty(view, AnimatorManager.AnimatedProperty.ALPHA, view.getAlpha(), 1));
                }

                adC.playTogether(animators);

                adC.start();

                break;
            default:
                break;
        }
    }

    /**
     * Fades the views to alpha 0 together, then makes them INVISIBLE or GONE. An empty array runs
     * endAction at once.
     */
    private static void hideViews(final AnimationMode mode,
                                  final long duration,
                                  final boolean markInvisible,
                                  final TimeInterpolator interpolator,
                                  final Runnable endAction,
                                  final View... views) {
        // (0) Visibility of the views once hidden.
        int visibilityMode = markInvisible ? View.INVISIBLE : View.GONE;

        // (1) Simple case: empty array of views.
        if (views.length == 0) {
            if (endAction != null) {
                endAction.run();
            }

            return;
        }

        // (2) Default case: animations.
        switch (mode) {
            case INSTANT:
                for (View v : views) {
                    v.setAlpha(0);
                    v.setVisibility(visibilityMode);
                }

                if (endAction != null) {
                    endAction.run();
                }

                break;
            case ANIMATE:
                // (0) Their alpha is animated together.
                final Collection<View> fading = Lists.newArrayList(views);
                final AnimatorSet adC = new AnimatorSet();
                adC.setDuration(duration);
                adC.setInterpolator((interpolator == null) ? new DecelerateInterpolator() : interpolator);
                adC.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationCancel(final Animator animation) {
                        // On cancel the views keep their current alpha and visibility.
                        adC.removeListener(this);
                    }

                    @Override
                    public final void onAnimationEnd(final Animator animation) {
                        adC.removeListener(this);

                        // (1) We hide them based on the required mode after animation.
                        for (View view : fading) {
                            // Visibility changes only after the fade, so the views keep their
                            // space while fading.
                            view.setVisibility(visibilityMode);
                        }

                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                });

                // (1) Alpha down to 0.
                Collection<Animator> animators = Lists.newArrayList();

                for (final View view : views) {
                    final ObjectAnimator fade = AnimatorManager.animateProperty(view, AnimatorManager.AnimatedProperty.ALPHA, view.getAlpha(), 0);
                    // A later animation of the view's alpha (a fade in) cancels its fade: the view
                    // is then left as that one sets it, not hidden at the end of this set.
                    fade.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationCancel(final Animator animation) {
                            fading.remove(view);
                        }
                    });
                    animators.add(fade);
                }

                adC.playTogether(animators);

                adC.start();
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Describes whether an animation is played.
     */
    public enum AnimationMode {

        /**
         * Don't play any animation: instant result.
         */
        INSTANT,
        /**
         * Play an animation
         */
        ANIMATE

    }

    /**
     * Shape constants.
     *
     * @see ViewAnimations
     */
    public static final class Shape {
        public static final int OVAL = 1;
        public static final int RECTANGLE = 2;

        private static final int[] VALUES = new int[]{OVAL, RECTANGLE};

        protected Shape() {
            // (0) Defeat instantiation.
        }

        /**
         * @return The set of all values for this type.
         */
        public static int[] getValues() {
            // A copy is returned, so callers cannot change VALUES.
            return VALUES.clone();
        }
    }

    /**
     * Defines the type of animations
     *
     * @see ViewAnimations
     */
    public static final class AnimationType {
        /**
         * Animation types
         */

        public static final int FADE_IN = 1;
        public static final int FADE_OUT = 2;
        public static final int SCALE = 3;
        public static final int EXPAND_HEIGHT = 4;
        public static final int EXPAND_WIDTH = 5;
        public static final int COLLAPSE_HEIGHT = 6;
        public static final int COLLAPSE_WIDTH = 7;
        public static final int COLLAPSE_WIDTH_GONE = 8;
        public static final int SLIDE_IN_HORIZONTAL = 9;
        public static final int SLIDE_IN_VERTICAL = 10;
        public static final int SLIDE_OUT_VERTICAL_DOWN = 11;
        public static final int SLIDE_OUT_HORIZONTAL_LEFT = 12;
        public static final int SLIDE_OUT_HORIZONTAL_RIGHT = 13;
        public static final int SLIDE_OUT_VERTICAL_UP = 14;


        /**
         * getValues() reports this array, so every constant above must be listed here.
         */
        private static final int[] VALUES = new int[]{FADE_IN,
                FADE_OUT,
                SCALE,
                EXPAND_HEIGHT,
                EXPAND_WIDTH,
                COLLAPSE_HEIGHT,
                COLLAPSE_WIDTH,
                COLLAPSE_WIDTH_GONE,
                SLIDE_IN_HORIZONTAL,
                SLIDE_IN_VERTICAL,
                SLIDE_OUT_VERTICAL_DOWN,
                SLIDE_OUT_HORIZONTAL_LEFT,
                SLIDE_OUT_HORIZONTAL_RIGHT,
                SLIDE_OUT_VERTICAL_UP
        };

        protected AnimationType() {
            // (0) Defeat instantiation.
        }

        /**
         * @return The set of all values for this animation type.
         */
        public static int[] getValues() {
            // A copy is returned, so callers cannot change VALUES.
            return VALUES.clone();
        }
    }

    /**
     * Animation builder: its public fields configure the animation, which is then played with {@link #start()}.
     */
    public static final class AnimationBuilder {
        /**
         * Whether a hidden view becomes invisible rather than gone.
         */
        public boolean invisible;
        /**
         * Whether the animation waits for the next layout of the view.
         */
        public boolean waitForLayout;
        /**
         * A delay before performing the animation itself.
         */
        public long delay;
        /**
         * Null leaves each animation its own default interpolator. Fades and slides then
         * decelerate.
         */
        public TimeInterpolator interpolator;
        /**
         * Runs when the animation finishes, or at once when there is nothing to animate.
         */
        public Runnable endAction;
        /**
         * In milliseconds, 200 by default. SCALE splits it into two halves.
         */
        public long duration;
        /**
         * ANIMATE by default. INSTANT jumps to the final state.
         */
        public AnimationMode mode;
        private final View view;
        private final int type;

        private AnimationBuilder(final View view, final int type) {
            this.view = view;
            this.type = type;
            this.mode = AnimationMode.ANIMATE;
            this.duration = 200;
        }

        /**
         * Creates a builder for animating the given view with the given type.
         *
         * @param view The animated view.
         * @param type The animation type, see {@link com.talrerel.osmose.android.util.ViewAnimations.AnimationType#getValues()}
         */
        public static AnimationBuilder of(final View view, final int type) {
            // type should be an AnimationType constant. Any other value does nothing, and
            // endAction then never runs.
            return new AnimationBuilder(view, type);
        }

        /**
         * Plays this animation.
         */
        public final void start() {
            if (waitForLayout) {
                // With waitForLayout, the delay counts from the next global layout.
                runWhenLaidOut(view, this::startDelayed);
            } else {
                startDelayed();
            }
        }

        final void startDelayed() {
            // A zero or negative delay runs the animation synchronously inside start().
            if (delay <= 0) {
                runAnimation();
            } else {
                view.postDelayed(this::runAnimation, delay);
            }
        }

        final void runAnimation() {
            // holder is empty for a null view, so the fades then only run endAction. The resize
            // types need a non-null view.
            View[] holder = (view == null) ? new View[0] : new View[]{view};

            switch (type) {
                case AnimationType.EXPAND_HEIGHT:
                    // Animates the height from its current value down to 0.
                    if (view.getParent() == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    } else if (view.getVisibility() == View.GONE) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    } else {
                        int currentSize;

                        // A height of 0 falls back to a measure. The measure comes after
                        // cancelling, so a running resize has first restored its layout size.
                        if (view.getHeight() == 0) {
                            cancelAnimations(view);
                            currentSize = ViewAnimations.measureViewSize(view, (View) view.getParent())[1];
                        } else {
                            // The height is read before cancelling, because the cancel restores
                            // the layout size and the in-progress height would be lost.
                            currentSize = view.getHeight();
                            cancelAnimations(view);
                        }
                        // The target is 0. The view ends INVISIBLE when invisible is set, and GONE
                        // otherwise.
                        animateDimension(view, currentSize, 0, 0, mode, duration, false, invisible, interpolator, endAction);
                    }
                    break;
                case AnimationType.EXPAND_WIDTH:
                    // Animates the width from its current value down to 0.
                    if (view.getParent() == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    } else if (view.getVisibility() == View.GONE) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    } else {
                        int currentSize;

                        // Same order rule as for the height: measure after cancelling, but read a
                        // live width before it.
                        if (view.getWidth() == 0) {
                            cancelAnimations(view);
                            currentSize = ViewAnimations.measureViewSize(view, (View) view.getParent())[0];
                        } else {
                            currentSize = view.getWidth();
                            cancelAnimations(view);
                        }
                        animateDimension(view, currentSize, 0, 1, mode, duration, false, invisible, interpolator, endAction);
                    }
                    break;
                case AnimationType.COLLAPSE_HEIGHT:
                    // Animates the height from its current value (0 when gone) to its measured value.
                    if (view.getParent() == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    } else {
                        int finalsize;
                        int currentSize;

                        // A gone view grows from 0.
                        if (view.getVisibility() == View.GONE) {
                            currentSize = 0;
                        } else {
                            currentSize = view.getHeight();
                        }
                        // The target is measured after cancelling, so a running resize has already
                        // put back its layout size.
                        cancelAnimations(view);
                        finalsize = ViewAnimations.measureViewSize(view, (View) view.getParent())[1];
                        // invisible is not passed here, so a view measuring 0 ends GONE.
                        animateDimension(view, currentSize, finalsize, 0, mode, duration, false, false, interpolator, endAction);
                    }
                    break;
                case AnimationType.COLLAPSE_WIDTH:
                    // Animates the width from its current value (0 when gone) to its measured value.
                    if (view.getParent() == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    } else {
                        int finalsize;
                        int currentSize;

                        if (view.getVisibility() == View.GONE) {
                            currentSize = 0;
                        } else {
                            currentSize = view.getWidth();
                        }
                        cancelAnimations(view);
                        finalsize = ViewAnimations.measureViewSize(view, (View) view.getParent())[0];
                        animateDimension(view, currentSize, finalsize, 1, mode, duration, false, false, interpolator, endAction);
                    }
                    break;
                case AnimationType.FADE_IN:
                    showViews(mode, duration, interpolator, endAction, holder);
                    break;
                case AnimationType.FADE_OUT:
                    hideViews(mode, duration, invisible, interpolator, endAction, holder);
                    break;
                case AnimationType.COLLAPSE_WIDTH_GONE:
                    // Same as COLLAPSE_WIDTH, with the children faded out before and faded in after.
                    if (view.getParent() == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                    } else {
                        int finalsize;
                        int currentSize;

                        if (view.getVisibility() == View.GONE) {
                            currentSize = 0;
                        } else {
                            currentSize = view.getWidth();
                        }
                        cancelAnimations(view);
                        finalsize = ViewAnimations.measureViewSize(view, (View) view.getParent())[0];
                        // Children fade out over a tenth of the duration before the resize and
                        // fade back in after it.
                        animateDimension(view, currentSize, finalsize, 1, mode, duration, true, false, interpolator, endAction);
                    }
                    break;
                case AnimationType.SCALE:
                    // (0) Without a view, we only run the end action.
                    final View v = view;

                    if (v == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                        return;
                    }

                    // (1) We scale the view up to 180%, then back to 100%, each in half the duration.
                    final ObjectAnimator scaleUp = AnimatorManager.animateProperties(v,
                            new AnimatorManager.PropertyValue(
                                    AnimatorManager.AnimatedProperty.SCALE_X, 1.8f),
                            new AnimatorManager.PropertyValue(AnimatorManager.AnimatedProperty.SCALE_Y, 1.8f)
                    ).setDuration(duration / 2);

                    // For example, 200 ms gives 100 ms up to 1.8 and 100 ms back to 1. A cancel in
                    // either half snaps the scale back to 1.
                    scaleUp.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationCancel(final Animator animation) {
                            v.setScaleX(1);
                            v.setScaleY(1);
                            scaleUp.removeListener(this);
                        }

                        @Override
                        public final void onAnimationEnd(final Animator animation) {
                            scaleUp.removeListener(this);
                            // The second half is built only once the first has ended, starting
                            // from its final scale.
                            final ObjectAnimator scaleDown = AnimatorManager.animateProperties(v,
                                    new AnimatorManager.PropertyValue(
                                            AnimatorManager.AnimatedProperty.SCALE_X, 1),
                                    new AnimatorManager.PropertyValue(AnimatorManager.AnimatedProperty.SCALE_Y, 1)
                            ).setDuration(duration / 2);

                            scaleDown.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationCancel(final Animator animation) {
                                    v.setScaleX(1);
                                    v.setScaleY(1);
                                    scaleDown.removeListener(this);
                                }

                                @Override
                                public final void onAnimationEnd(final Animator animation) {
                                    scaleDown.removeListener(this);
                                    if (endAction != null) {
                                        endAction.run();
                                    }
                                }
                            });

                            scaleDown.start();
                        }
                    });

                    // The interpolator applies to the first half only.
                    if (interpolator != null) {
                        scaleUp.setInterpolator(interpolator);
                    }

                    scaleUp.start();

                    break;
                // The view slides from its current translation back to 0, so the caller sets the
                // start offset beforehand. INSTANT clears the offset at once.
                case AnimationType.SLIDE_IN_HORIZONTAL:
                    if (view == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                        return;
                    }

                    switch (mode) {
                        case INSTANT:
                            // (1) The view is shown at its place.
                            view.setTranslationX(0);
                            view.setVisibility(View.VISIBLE);

                            if (endAction != null) {
                                endAction.run();
                            }
                            break;
                        case ANIMATE:
                            // (1) The view is made visible.
                            view.setVisibility(View.VISIBLE);

                            // (2) Then it is moved back to its place.
                            final ObjectAnimator animator = AnimatorManager.animateProperty(view, AnimatorManager.AnimatedProperty.TRANSLATION_X, view.getTranslationX(), 0).setDuration(duration);
                            animator.setInterpolator((interpolator == null) ? new DecelerateInterpolator() : interpolator);
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationCancel(final Animator animation) {
                                    animator.removeListener(this);
                                }

                                @Override
                                public final void onAnimationEnd(final Animator animation) {
                                    animator.removeListener(this);
                                    if (endAction != null) {
                                        endAction.run();
                                    }
                                }
                            });

                            animator.start();
                            break;
                        default:
                            break;
                    }
                    break;
                // The vertical slide-in works the same way on translationY.
                case AnimationType.SLIDE_IN_VERTICAL:
                    if (view == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                        return;
                    }

                    switch (mode) {
                        case INSTANT:
                            // (1) The view is shown at its place.
                            view.setTranslationY(0);
                            view.setVisibility(View.VISIBLE);

                            if (endAction != null) {
                                endAction.run();
                            }
                            break;
                        case ANIMATE:
                            // (1) The view is made visible.
                            view.setVisibility(View.VISIBLE);

                            // (2) Then it is moved back to its place.
                            final ObjectAnimator animator = AnimatorManager.animateProperty(view, AnimatorManager.AnimatedProperty.TRANSLATION_Y, view.getTranslationY(), 0).setDuration(duration);
                            animator.setInterpolator((interpolator == null) ? new DecelerateInterpolator() : interpolator);
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationCancel(final Animator animation) {
                                    animator.removeListener(this);
                                }

                                @Override
                                public final void onAnimationEnd(final Animator animation) {
                                    animator.removeListener(this);
                                    if (endAction != null) {
                                        endAction.run();
                                    }
                                }
                            });

                            animator.start();
                            break;
                        default:
                            break;
                    }

                    break;
                // visibility, measuredSize and finalsize are declared in this case and reused by
                // the two cases below, so this case must stay first.
                case AnimationType.SLIDE_OUT_HORIZONTAL_RIGHT:
                    if (view == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                        return;
                    }

                    // (0) Visibility once the view is out.
                    int visibility = invisible ? View.INVISIBLE : View.GONE;

                    // (1) We cancel current animations, then get the final view position.
                    cancelAnimations(view);

                    // For SLIDE_OUT_HORIZONTAL_RIGHT this reads the width (index 0) with sign +1,
                    // so a 120 px-wide view ends at translationX 120.
                    int measuredSize = ViewAnimations.measureViewSize(view, (View) view.getParent())[type == AnimationType.SLIDE_OUT_VERTICAL_DOWN || type == AnimationType.SLIDE_OUT_VERTICAL_UP ? 1 : 0];
                    int finalsize = measuredSize * (type == AnimationType.SLIDE_OUT_VERTICAL_DOWN || type == AnimationType.SLIDE_OUT_HORIZONTAL_RIGHT ? 1 : -1);

                    switch (mode) {
                        case INSTANT:
                            view.setTranslationX(finalsize);
                            view.setVisibility(visibility);

                            if (endAction != null) {
                                endAction.run();
                            }
                            break;
                        case ANIMATE:
                            // (2) Hide via a translation, whose sign depends on the direction.
                            final ObjectAnimator animator = AnimatorManager.animateProperty(view,
                                    AnimatorManager.AnimatedProperty.TRANSLATION_X, view.getTranslationX(), finalsize)
                                    .setDuration(duration);
                            animator.setInterpolator((interpolator == null) ? new DecelerateInterpolator() : interpolator);

                            final int finalvisibility = visibility;
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationCancel(final Animator animation) {
                                    animator.removeListener(this);
                                }

                                @Override
                                public final void onAnimationEnd(final Animator animation) {
                                    animator.removeListener(this);
                                    // Visibility changes only after a completed slide. A cancelled
                                    // slide leaves the view visible where it stopped.
                                    view.setVisibility(finalvisibility);
                                    if (endAction != null) {
                                        endAction.run();
                                    }
                                }
                            });

                            animator.start();
                            break;
                        default:
                            break;
                    }
                    break;

                case AnimationType.SLIDE_OUT_HORIZONTAL_LEFT:
                    if (view == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                        return;
                    }

                    // (0) Visibility once the view is out.
                    visibility = invisible ? View.INVISIBLE : View.GONE;

                    // (1) We cancel current animations, then get the final view position.
                    cancelAnimations(view);

                    // For SLIDE_OUT_HORIZONTAL_LEFT the sign is -1, so a 120 px-wide view ends at
                    // translationX -120.
                    measuredSize = ViewAnimations.measureViewSize(view, (View) view.getParent())[type == AnimationType.SLIDE_OUT_VERTICAL_DOWN || type == AnimationType.SLIDE_OUT_VERTICAL_UP ? 1 : 0];
                    finalsize = measuredSize * (type == AnimationType.SLIDE_OUT_VERTICAL_DOWN || type == AnimationType.SLIDE_OUT_HORIZONTAL_RIGHT ? 1 : -1);

                    switch (mode) {
                        case INSTANT:
                            view.setTranslationX(finalsize);
                            view.setVisibility(visibility);

                            if (endAction != null) {
                                endAction.run();
                            }
                            break;
                        case ANIMATE:
                            // (2) Hide via a translation, whose sign depends on the direction.
                            final ObjectAnimator animator = AnimatorManager.animateProperty(view,
                                    AnimatorManager.AnimatedProperty.TRANSLATION_X, view.getTranslationX(), finalsize)
                                    .setDuration(duration);
                            animator.setInterpolator((interpolator == null) ? new DecelerateInterpolator() : interpolator);

                            final int finalvisibility = visibility;
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationCancel(final Animator animation) {
                                    animator.removeListener(this);
                                }

                                @Override
                                public final void onAnimationEnd(final Animator animation) {
                                    animator.removeListener(this);
                                    view.setVisibility(finalvisibility);
                                    if (endAction != null) {
                                        endAction.run();
                                    }
                                }
                            });

                            animator.start();
                            break;
                        default:
                            break;
                    }
                    break;

                case AnimationType.SLIDE_OUT_VERTICAL_UP:
                case AnimationType.SLIDE_OUT_VERTICAL_DOWN:
                    if (view == null) {
                        if (endAction != null) {
                            endAction.run();
                        }
                        return;
                    }

                    // (0) Visibility once the view is out.
                    visibility = invisible ? View.INVISIBLE : View.GONE;

                    // (1) We cancel current animations, then get the final view position.
                    cancelAnimations(view);

                    // Both vertical types read the height (index 1). DOWN gives +80 and UP gives
                    // -80 for an 80 px-tall view.
                    measuredSize = ViewAnimations.measureViewSize(view, (View) view.getParent())[type == AnimationType.SLIDE_OUT_VERTICAL_DOWN || type == AnimationType.SLIDE_OUT_VERTICAL_UP ? 1 : 0];
                    finalsize = measuredSize * (type == AnimationType.SLIDE_OUT_VERTICAL_DOWN || type == AnimationType.SLIDE_OUT_HORIZONTAL_RIGHT ? 1 : -1);

                    switch (mode) {
                        case INSTANT:
                            view.setTranslationY(finalsize);
                            view.setVisibility(visibility);

                            if (endAction != null) {
                                endAction.run();
                            }
                            break;
                        case ANIMATE:
                            // (2) Hide via a translation, whose sign depends on the direction.
                            final ObjectAnimator animator = AnimatorManager.animateProperty(view,
                                    AnimatorManager.AnimatedProperty.TRANSLATION_Y, view.getTranslationY(), finalsize)
                                    .setDuration(duration);
                            animator.setInterpolator((interpolator == null) ? new DecelerateInterpolator() : interpolator);

                            final int finalvisibility = visibility;
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationCancel(final Animator animation) {
                                    animator.removeListener(this);
                                }

                                @Override
                                public final void onAnimationEnd(final Animator animation) {
                                    animator.removeListener(this);
                                    view.setVisibility(finalvisibility);
                                    if (endAction != null) {
                                        endAction.run();
                                    }
                                }
                            });

                            animator.start();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
