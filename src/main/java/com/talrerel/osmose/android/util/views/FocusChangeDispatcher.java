/*
 * Focus listener installed on each input field by bindFocus: it optionally animates the edit and
 * validate icons, then relays the event to caller-supplied listeners.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;

import com.talrerel.osmose.android.util.ViewAnimations;

final class FocusChangeDispatcher implements View.OnFocusChangeListener {

    /**
     * True only when bindFocus received both icon views, so animateIcons is never called with a
     * missing icon.
     */
    private final boolean animated;
    private final View editIcon;
    private final View validateIcon;
    /**
     * Comes from the varargs of bindFocus, so it is an empty array when the caller passes no
     * listeners.
     */
    private final View.OnFocusChangeListener[] focusChangeListeners;


    private FocusChangeDispatcher(
            boolean animated,
            View editImageView,
            View editValidate,
            View.OnFocusChangeListener[] focusChangeListeners) {
        this.animated = animated;
        this.editIcon = editImageView;
        this.validateIcon = editValidate;
        this.focusChangeListeners = focusChangeListeners;
    }

    public static View.OnFocusChangeListener create(
            boolean animated,
            View editImageView,
            View editValidate,
            View.OnFocusChangeListener[] focusChangeListeners) {
        return new FocusChangeDispatcher(animated, editImageView, editValidate, focusChangeListeners);
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (animated) {
            // Gaining focus fades the edit icon out and the validate icon in; losing focus does
            // the reverse.
            InputFieldFactory.animateIcons(editIcon, validateIcon, hasFocus, ViewAnimations.AnimationMode.ANIMATE);
        }
        // Extra listeners run after the icon animation starts, in the order they were passed.
        for (final View.OnFocusChangeListener l : focusChangeListeners) {
            l.onFocusChange(v, hasFocus);
        }
    }
}
