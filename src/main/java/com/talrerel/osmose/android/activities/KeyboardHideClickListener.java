/*
 * Shared click listener that hides the soft keyboard for whichever view was clicked; it holds no
 * state, so one instance serves every caller through getInstance.
 */
package com.talrerel.osmose.android.activities;

import android.support.annotation.NonNull;
import android.view.View;

import com.talrerel.osmose.android.util.ViewAnimations;

final class KeyboardHideClickListener implements View.OnClickListener
{

    /**
     * Built once when the class loads; the constructor is private, so this is the only instance.
     */
    @NonNull private static final View.OnClickListener INSTANCE = new KeyboardHideClickListener();

    private KeyboardHideClickListener()
    {
    }

    @Override
    public final void onClick(@NonNull final View view)
    {
        ViewAnimations.hideKeyboard(view);
    }

    @NonNull
    public static View.OnClickListener getInstance()
    {
        return INSTANCE;
    }
}
