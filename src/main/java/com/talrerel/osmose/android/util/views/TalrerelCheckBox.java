/*
 * A check box with the same tinting behaviour as the button views: shared ViewAnimations setup,
 * the general font, compound drawables and background tinted from stored color state lists, and
 * text color from setTopColor. The tint setters store the list and then reapply the current
 * drawables so the overridden setters tint them.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;

public class TalrerelCheckBox extends AppCompatCheckBox implements Tintable {

  /**
   * Null while the superclass constructor runs; set only through the tint setters.
   */
  private ColorStateList backgroundTint;
  private ColorStateList drawableTint;

  /** Constructors **/

  public TalrerelCheckBox(Context context) {
    super(context);
    initAttributes(null);
  }

  public TalrerelCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs);
  }

  public TalrerelCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs);
  }

  private void initAttributes(AttributeSet attrs) {
    // Apply button customizations
    ViewAnimations.applyButtonAttributes(this, attrs);

    // Retrieve the typeface for this text view
    if (!isInEditMode()) {
      // Uses the font_general string instead of the button font; skipped in layout preview.
      Typeface typeface = TextUtils2.getTypefaceFromAttributes(getContext(), attrs, getResources().getString(R.string.font_general));
      if (typeface != null) {
        setTypeface(typeface);
      }
    }
    // Re-apply the current text
    setText(getText());
  }

  /** Advanced button drawing **/

  @Override
  public void setCompoundDrawables(Drawable drawableLeft, Drawable drawableTop, Drawable drawableRight, Drawable drawableBottom) {
    // Apply tint color to the right drawables
    Drawable left = ViewAnimations.tintDrawable(drawableLeft, drawableTint, true);
    Drawable top = ViewAnimations.tintDrawable(drawableTop, drawableTint, true);
    Drawable right = ViewAnimations.tintDrawable(drawableRight, drawableTint, true);
    Drawable bottom = ViewAnimations.tintDrawable(drawableBottom, drawableTint, true);

    // Tinted drawables fill the absolute slots first; the relative call then swaps left and right
    // when the layout direction is right-to-left.
    super.setCompoundDrawables(left, top, right, bottom);
    try {
      switch (getLayoutDirection()) {
        case LAYOUT_DIRECTION_RTL:
          setCompoundDrawablesRelative(right, top, left, bottom);
          break;
        case LAYOUT_DIRECTION_LTR:
        default:
          setCompoundDrawablesRelative(left, top, right, bottom);
          break;
      }
    } catch (NoSuchMethodError e) {
      // Fallback for when a layout-direction method is absent on the running platform; a second
      // failure is swallowed.
      try {
        setCompoundDrawablesRelative(left, top, right, bottom);
      } catch (NoSuchMethodError ignored) { }
    }
  }

  /** Tint color **/

  @Override
  public void setBackgroundDrawable(Drawable background) {
    super.setBackgroundDrawable(ViewAnimations.tintDrawable(background, backgroundTint, false));
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void setBackground(Drawable background) {
    // Background tinting calls tintDrawable with false, whereas compound drawables pass true.
    super.setBackground(ViewAnimations.tintDrawable(background, backgroundTint, false));
  }


  /** Utils **/

  @Override
  public final boolean isTintable() {
    // True only when ViewAnimations finds a custom text color on this view.
    return ViewAnimations.hasCustomTextColor(this);
  }

  /** Getters / Setters **/

  @Override
  public void setDrawableTint(@Nullable ColorStateList drawableTint) {
    // Update drawable tint
    this.drawableTint = drawableTint;

    // Update drawable with the new tint
    Drawable[] drawables = ViewAnimations.getCompoundDrawablesCompat(this);
    // Rebuilds the compound drawables with the new tint by passing the current ones back through
    // setCompoundDrawables.
    setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

    // Since we are holding the passed-in ColorStateList reference,
    // we have to check for a potential state-change in this moment
    refreshDrawableState();
  }

  @Override
  public void setBackgroundTint(@Nullable ColorStateList backgroundTint) {
    this.backgroundTint = backgroundTint;
    if (this.backgroundTint != null) {
      // Skipped for a null tint, so clearing the tint leaves the background that is already set.
      ViewAnimations.setBackgroundKeepPadding(this, getBackground());
    }
  }

  @Override
  public void setTopColor(ColorStateList colorStateList) {
    if (colorStateList != null) {
      // Ignores null so an existing text color is never cleared here.
      setTextColor(colorStateList);
    }
  }

}
