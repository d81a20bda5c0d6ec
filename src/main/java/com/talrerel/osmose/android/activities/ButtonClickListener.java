/*
 * Turns a Crouton into a click handler: create wraps the given Crouton, and every click on a view
 * using this listener calls hide on that same Crouton, whichever view was clicked.
 */
package com.talrerel.osmose.android.activities;

import android.view.View;

/**
 * Forwards clicks together with their target to the catalog activity host.
 */
final class ButtonClickListener implements View.OnClickListener {
    private final de.keyboardsurfer.android.widget.crouton.Crouton target;

    private ButtonClickListener(de.keyboardsurfer.android.widget.crouton.Crouton target) {
        this.target = target;
    }

    public static View.OnClickListener create(de.keyboardsurfer.android.widget.crouton.Crouton target) {
        return new ButtonClickListener(target);
    }

    @Override public final void onClick(View view) {
        target.hide();
    }
}
