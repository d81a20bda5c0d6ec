/*
 * Controls a loading overlay found inside a parent view. The visible flag records the requested
 * state at once, while the fade animation is posted to the layout and runs later through animate.
 * Posting only on a state change keeps repeated show or hide calls from queuing duplicate
 * animations. hide waits until the overlay has been visible for at least 150 ms.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

public final class LoadingIndicators {

    /**
     * Only looks up the layout and sets its text; nothing is shown until show or showIfEmptyList
     * is called.
     */
    public static LoadingIndicator showLoading(View parent, String progressMessage) {
        final LoadingIndicator indicator = new LoadingIndicator(
                parent.findViewById(R.id.item_loading_layout)
        );
        ((TextView) indicator.layout.findViewById(R.id.item_loading_text)).setText(progressMessage);
        return indicator;
    }

    public static final class LoadingIndicator {

        /**
         * The item_loading_layout view inside the parent; every fade targets it, and it also
         * serves as the handler that runnables are posted to.
         */
        private final View layout;

        /**
         * Requested state, updated at call time; the posted runnables read it later to choose a
         * fade direction.
         */
        private boolean visible;
        /**
         * Set when a fade-in actually runs; it stays 0 if the overlay never faded in.
         */
        private long shownAt;

        private LoadingIndicator(View mainLayout) {
            this.layout = mainLayout;
            this.visible = false;
        }

        /**
         * Example: items [HEADER, FOOTER] gives 2 - 1 - 1 = 0 and shows the overlay; a single
         * HEADER item gives 1 - 1 - 0 = 0; an empty list gives 0 directly.
         */
        public final void showIfEmptyList(ItemAdapter adapter) {
            // Content count, ignoring a leading header and a trailing footer
            int contentCount = adapter.items.isEmpty() ? 0
                    : adapter.items.size()
                            - (((TypedItem) adapter.items.get(0)).getType() == TypedItem.ItemType.HEADER ? 1 : 0)
                            - (((TypedItem) adapter.items.get(adapter.items.size() - 1)).getType()
                                    == TypedItem.ItemType.FOOTER ? 1 : 0);
            if (contentCount == 0) {
                // Posts only on the hidden-to-visible transition, so calling this again while
                // visible does nothing.
                boolean delayedAnimation = !visible;
                visible = true;
                if (delayedAnimation) {
                    layout.post(DeferredLoadingCheck.create(this));
                }
            }
        }

        public final void show() {
            // Repeated calls while already visible post nothing.
            boolean delayedAnimation = !visible;
            visible = true;
            if (delayedAnimation) {
                layout.post(DeferredLoadingShow.create(this));
            }
        }

        public final void hide() {
            // Acts only on the visible-to-hidden transition, so a second hide posts no extra
            // runnable.
            boolean delayedAnimation = visible;
            visible = false;
            if (delayedAnimation) {
                final long MINIMAL_VISIBILITY_DELTA = 150L;
                long totalVisibilityDelta = System.currentTimeMillis() - shownAt;
                // Example: shown 40 ms ago gives a delay of 150 - 40 = 110 ms; shown 200 ms ago
                // gives max(0, -50) = 0. If the overlay never faded in, shownAt is 0 and the delay
                // is 0.
                long animationDelay = Math.max(0L, MINIMAL_VISIBILITY_DELTA - totalVisibilityDelta);
                layout.postDelayed(DelayedLoadingHide.create(this), animationDelay);
            }
        }

        /**
         * Package-private so that the posted runnables can call it; it follows the current flag
         * rather than the call that posted it.
         */
        final void animate() {
            if (visible) {
                shownAt = System.currentTimeMillis();
                ViewAnimations.AnimationBuilder.of(layout, ViewAnimations.AnimationType.FADE_IN).start();
            } else {
                ViewAnimations.AnimationBuilder.of(layout, ViewAnimations.AnimationType.FADE_OUT).start();
            }
        }
    }
}
