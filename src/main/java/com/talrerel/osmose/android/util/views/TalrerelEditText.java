/*
 * An input field that saves the window's system UI visibility flags when it is built from an
 * Activity and writes them back whenever editing ends: on focus loss, on the Done or enter action,
 * on a released back key before the keyboard handles it, and on detach. Focus loss also reports
 * the current text to a TextCommitListener. The view registers itself as the platform's editor
 * action listener and keeps any listener a caller sets in its own field, calling it after its own
 * handling. Drawable and background tinting work as in the other tintable views here.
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
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;

public class TalrerelEditText extends TextInputEditText implements TextView.OnEditorActionListener, Tintable {

  private ColorStateList backgroundTint;
  private ColorStateList drawableTint;

  /**
   * Flags read from the Activity's decor view at construction; null when the context is not an
   * Activity, and then restoreSystemUiVisibility does nothing.
   */
  private Integer systemUiVisibility;

  public TalrerelEditText(Context context) {
    super(context);
    initAttributes(context, null);
  }

  public TalrerelEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs);
  }

  public TalrerelEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs);
  }

  private void initAttributes(Context context, AttributeSet attrs) {

    if (context instanceof Activity) {
      // Captured only once, so each restore undoes any later change to the flags.
      systemUiVisibility = ((Activity)context).getWindow().getDecorView().getSystemUiVisibility();
    }

    // Listen for editor actions
    super.setOnEditorActionListener(this);

    // Apply button customizations
    ViewAnimations.applyButtonAttributes(this, attrs);


    // Same general font as the check box; skipped in layout preview.
    if (!isInEditMode()) {
      // Retrieve the typeface for this text view
      Typeface typeface = TextUtils2.getTypefaceFromAttributes(getContext(), attrs, getResources().getString(R.string.font_general));
      if (typeface != null) {
        setTypeface(typeface);
      }
    }
    // Re-apply the current text
    setText(getText());
  }

  /** Text commit listener implementation **/

  public interface TextCommitListener {

    /** Called when the user leaves this editText **/
    void onTextCommitted(String text);
  }

  /**
   * Optional; called with the text each time this field loses focus.
   */
  private TextCommitListener textCommitListener;

  public final void setEditTextListener(TextCommitListener listener)  {
    this.textCommitListener = listener;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Check the focus changes
    if(!focused) {
      // The flags are restored before the listener runs, and a null text is reported as an empty
      // string.
      restoreSystemUiVisibility();
      CharSequence currentText = getText();
      if (currentText == null) { currentText = ""; }
      if (textCommitListener != null) {
        textCommitListener.onTextCommitted(currentText.toString());
      }
    }

    // Don't forget to propagate
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
  }

  /** IME action listener **/

  private TextView.OnEditorActionListener editorActionListener;

  @Override
  public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
    // Does not replace this view as the platform listener; the given listener is stored and called
    // from onEditorAction.
    editorActionListener = l;
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

    // IME_NULL arrives for the enter key, so both the keyboard's Done action and enter restore the
    // flags.
    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
      restoreSystemUiVisibility();
    }

    // Returns false when no delegate is set, leaving the platform's default handling in place.
    return editorActionListener != null && editorActionListener.onEditorAction(textView, actionId, event);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Checked before the input method sees the key, and only on release, so one back press
    // restores the flags once.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      restoreSystemUiVisibility();
    }

    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Hides the keyboard and restores the flags before the view leaves its window.
    ViewAnimations.hideKeyboard(this);

    restoreSystemUiVisibility();


    super.onDetachedFromWindow();
  }

  private void restoreSystemUiVisibility() {
    if (systemUiVisibility != null) {
      ViewParent currentParent = getParent();
      // Climbs while the next parent is still a View, stopping at the highest View; for a field in
      // a layout inside the window's decor view, the loop ends at the decor view. Without a
      // parent, the field itself receives the flags.
      while (currentParent != null && currentParent.getParent() instanceof View) {
        currentParent = currentParent.getParent();
      }

      // Apply visibility to the top-most parent to ensure we can exit focused mode
      View topmost = currentParent != null ? (View) currentParent : TalrerelEditText.this;
      topmost.setSystemUiVisibility(systemUiVisibility);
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

    // Tinted drawables fill the absolute slots, then the relative slots, with left and right
    // swapped in right-to-left layouts.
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
      // Used when a layout-direction method is missing; a second failure leaves only the absolute
      // slots set.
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
    // The background is wrapped with the stored background tint before the platform stores it.
    super.setBackground(ViewAnimations.tintDrawable(background, backgroundTint, false));
  }


  /** Utils **/

  @Override
  public final boolean isTintable() {
    return ViewAnimations.hasCustomTextColor(this);
  }

  /** Getters / Setters **/

  @Override
  public void setDrawableTint(@Nullable ColorStateList drawableTint) {
    // Update drawable tint
    this.drawableTint = drawableTint;

    // Update drawable with the new tint
    Drawable[] drawables = ViewAnimations.getCompoundDrawablesCompat(this);
    // Pushes the existing drawables back through setCompoundDrawables so the new tint wraps them.
    setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

    // Since we are holding the passed-in ColorStateList reference,
    // we have to check for a potential state-change in this moment
    refreshDrawableState();
  }

  @Override
  public void setBackgroundTint(@Nullable ColorStateList backgroundTint) {
    this.backgroundTint = backgroundTint;
    if (this.backgroundTint != null) {
      // A null tint is stored but does not touch the current background.
      ViewAnimations.setBackgroundKeepPadding(this, getBackground());
    }
  }

  @Override
  public void setTopColor(ColorStateList colorStateList) {
    if (colorStateList != null) {
      setTextColor(colorStateList);
    }
  }

}
