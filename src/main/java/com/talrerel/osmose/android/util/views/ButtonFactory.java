/*
 * Inflates R.layout.item_button as a TalrerelButton and sets its caption, top icon and click
 * listener. Parent only supplies layout parameters and the button is not attached, so the caller
 * must add it. An icon of 0 shows no drawable.
 */
package com.talrerel.osmose.android.util.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;

public final class ButtonFactory {

    public static TalrerelButton createButton(final LayoutInflater inflater,
                                                final ViewGroup parent, final String caption,
                                                final int icon, final View.OnClickListener clickListener) {

        final TalrerelButton button = (TalrerelButton) inflater.inflate(R.layout.item_button, parent,
                                                                            false);
        button.setText(caption);
        button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        button.setOnClickListener(clickListener);

        return button;
    }
}
