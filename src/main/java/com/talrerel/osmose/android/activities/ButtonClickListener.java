package com.talrerel.osmose.android.activities;

import android.view.View;

/**
 * Forwards clicks together with their target to the catalog activity host.
 */
final class ButtonClickListener implements View.OnClickListener {
    private final b.a.a.a.a.b_2 target;

    private ButtonClickListener(b.a.a.a.a.b_2 target) {
        this.target = target;
    }

    public static View.OnClickListener create(b.a.a.a.a.b_2 target) {
        return new ButtonClickListener(target);
    }

    /**
     * The clicked view is passed along with the stored target, so the host sees both on every
     * click.
     */
    @Override public final void onClick(View view) {
        CatalogActivityHost.access$2600(target, view);
    }
}
