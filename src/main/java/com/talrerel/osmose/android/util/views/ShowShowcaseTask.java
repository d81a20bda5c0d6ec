/*
 * Deferred showcase display: ShowcaseHelper.show creates this task and runs it at once, or after
 * the target view has been laid out. Running the task constructs a ShowcaseHelper, which builds
 * and shows the overlay as a side effect.
 */
package com.talrerel.osmose.android.util.views;

import android.app.Activity;
import android.view.View;

import com.google.common.base.Optional;

final class ShowShowcaseTask implements Runnable {

    private final int messageResId;
    private final String message;

    private final int viewId;
    private final Optional<View> target;
    private final Activity activity;


    private ShowShowcaseTask(final Activity activity, final Optional<View> view, final int layout, final int messageStringId, final String showcaseType) {
        this.activity = activity;
        this.target = view;
        // The constructor parameter named layout is stored here and passed back as
        // ShowcaseHelper's layout argument.
        this.viewId = layout;
        this.messageResId = messageStringId;
        // The showcaseType argument is kept in this field and returned as ShowcaseHelper's
        // showcaseType, which becomes the preferences key.
        this.message = showcaseType;
    }

    public static Runnable create(final Activity activity, final Optional<View> view, final int layout, final int messageStringId, final String showcaseType) {
        return new ShowShowcaseTask(activity, view, layout, messageStringId, showcaseType);
    }

    @Override
    public final void run() {
        // The new helper is not stored here; it stays reachable through the close listener that
        // its custom view installs.
        new ShowcaseHelper(activity, target, viewId, messageResId, message);
    }
}
