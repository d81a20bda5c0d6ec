/*
 * An image button tinted with a color filter instead of wrapped drawables: on each drawable-state
 * change, the drawable tint is resolved for the current state and applied with MULTIPLY.
 * Backgrounds are tinted through ViewAnimations as in the other views, and setTopColor has no
 * effect.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.talrerel.osmose.android.util.ViewAnimations;

/**
 * An image button that can have a more precise tint
 */
public class TalrerelImageButton extends AppCompatImageButton implements Tintable {

  /**
   * Null while the superclass constructor runs and until a setter is called.
   */
  private ColorStateList backgroundTint;
  private ColorStateList drawableTint;

  /** Constructors **/

  public TalrerelImageButton(Context context) {
    super(context);
    ViewAnimations.applyButtonAttributes(this, null);
  }

  public TalrerelImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    ViewAnimations.applyButtonAttributes(this, attrs);
  }

  public TalrerelImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ViewAnimations.applyButtonAttributes(this, attrs);
  }

  /** Advanced button drawing **/

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // A null tint skips the update, so an earlier color filter stays in place; a stateful list
    // gives the color for the current state and falls back to its default.
    if (drawableTint != null) {
      if (drawableTint.isStateful()) {
        applyTintColor(drawableTint.getColorForState(getDrawableState(), drawableTint.getDefaultColor()));
      } else {
        applyTintColor(drawableTint.getDefaultColor());
      }
    }
  }

  private void applyTintColor(int drawableTintColor) {
    // MULTIPLY scales each image channel by the tint, so white areas take the tint color and black
    // stays black.
    setColorFilter(drawableTintColor, PorterDuff.Mode.MULTIPLY);
  }

  /** Tint color **/

  @Override
  public void setBackgroundDrawable(Drawable background) {
    super.setBackgroundDrawable(ViewAnimations.tintDrawable(background, backgroundTint, false));
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void setBackground(Drawable background) {
    super.setBackground(ViewAnimations.tintDrawable(background, backgroundTint, false));
  }

  /** Utils **/

  @Override
  public final boolean isTintable() {
    // Always false, whatever the text color.
    return false;
  }

  /** Getters / Setters **/

  @Override
  public void setDrawableTint(@Nullable ColorStateList drawableTint) {
    this.drawableTint = drawableTint;
    // refreshDrawableState leads to drawableStateChanged, which applies the new color filter.
    refreshDrawableState();
  }

  @Override
  public void setBackgroundTint(@Nullable ColorStateList backgroundTint) {
    this.backgroundTint = backgroundTint;
    // Unlike the text views, this reapplies the background even when the tint is null.
    ViewAnimations.setBackgroundKeepPadding(this, getBackground());
  }

  @Override
  public void setTopColor(ColorStateList colorStateList) {
    // Ignore this method
  }

}
