/*
 * A text button that runs the shared ViewAnimations attribute setup, loads the button font, and
 * tints its compound drawables and background with color state lists kept in two fields. Each tint
 * setter stores its list and then pushes the current drawables back through the overridden
 * setters, which is where the tinting happens.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;

public class TalrerelButton extends AppCompatButton implements Tintable {

  /**
   * Both tints are null while the superclass constructor runs, so drawables set at that point pass
   * through tintDrawable with a null tint.
   */
  private ColorStateList backgroundTint;
  private ColorStateList drawableTint;

  /** Constructors **/

  public TalrerelButton(Context context) {
    super(context);
    initAttributes(null);
  }

  public TalrerelButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs);
  }

  public TalrerelButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs);
  }

  private void initAttributes(AttributeSet attrs) {


    // Apply button customizations
    ViewAnimations.applyButtonAttributes(this, attrs);

    // Retrieve the typeface for this text view
    if (!isInEditMode()) {
      // The font_buttons string is passed along with the attributes; a null result leaves the
      // current typeface, and the lookup is skipped in layout preview.
      Typeface typeface = TextUtils2.getTypefaceFromAttributes(getContext(), attrs, getResources().getString(R.string.font_buttons));
      if (typeface != null) {
        setTypeface(typeface);
      }
    }
  }

  /** Advanced button drawing **/

  @Override
  public void setCompoundDrawables(Drawable drawableLeft, Drawable drawableTop, Drawable drawableRight, Drawable drawableBottom) {

    // Apply tint color to the right drawables
    Drawable left = ViewAnimations.tintDrawable(drawableLeft, drawableTint, true);
    Drawable top = ViewAnimations.tintDrawable(drawableTop, drawableTint, true);
    Drawable right = ViewAnimations.tintDrawable(drawableRight, drawableTint, true);
    Drawable bottom = ViewAnimations.tintDrawable(drawableBottom, drawableTint, true);

    // The absolute slots get the tinted drawables, then the relative slots are set too; in
    // right-to-left layouts the right drawable goes to start and the left one to end.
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
      // getLayoutDirection or setCompoundDrawablesRelative can be missing on older platforms; this
      // retries without mirroring and, if that fails too, keeps only the absolute drawables.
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
    super.setBackground(ViewAnimations.tintDrawable(background, backgroundTint, false));
  }


  /** Utils **/

  @Override
  public final boolean isTintable() {
    // Reports tintable only when ViewAnimations finds a custom text color on this button.
    return ViewAnimations.hasCustomTextColor(this);
  }

  /** Getters / Setters **/

  @Override
  public void setDrawableTint(@Nullable ColorStateList drawableTint) {
    // Update drawable tint
    this.drawableTint = drawableTint;

    // Update drawable with the new tint
    Drawable[] drawables = ViewAnimations.getCompoundDrawablesCompat(this);
    // Sends the current four drawables back through setCompoundDrawables above so they are wrapped
    // with the new tint.
    setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

    // Since we are holding the passed-in ColorStateList reference,
    // we have to check for a potential state-change in this moment
    refreshDrawableState();
  }

  @Override
  public void setBackgroundTint(@Nullable ColorStateList backgroundTint) {
    this.backgroundTint = backgroundTint;
    if (this.backgroundTint != null) {
      // Only a non-null tint reapplies the background; passing null stores null but leaves the
      // current background as it is.
      ViewAnimations.setBackgroundKeepPadding(this, getBackground());
    }
  }

  @Override
  public void setTopColor(ColorStateList colorStateList) {
    // A null list is ignored and the text color stays unchanged.
    if (colorStateList != null) {
      setTextColor(colorStateList);
    }
  }
}
