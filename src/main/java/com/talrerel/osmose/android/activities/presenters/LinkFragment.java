/*
 * Presenter that marks itself ready in NORMAL mode on onInit and opens incoming links as internal
 * links. Resume and pause both set the waiting flag in linkState, and opening a link clears it.
 */
package com.talrerel.osmose.android.activities.presenters;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.LinkActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.presentation.screens.LinkScreen;
import com.talrerel.osmose.android.presentation.screens.LinkScreen.LinkState;

public final class LinkFragment extends BaseFragment implements LinkScreen {
    private final LinkState linkState = new LinkState();

    public LinkFragment(ScreenDestination screenDestination) {
        super(screenDestination);
    }

    @Override
    public final void onInit() {
        this.openingMode = OpeningMode.NORMAL;
        this.ready = true;
    }

    @Override
    public final void onResumeScreen() {
        super.onResumeScreen();
        // Re-arms link handling so the next onLinkOpened call can open a link.
        this.linkState.waiting = true;
    }

    @Override
    public final void onPauseScreen() {
        super.onPauseScreen();
        this.linkState.waiting = true;
    }

    @Override
    public final void onLinkOpened(String str) {
        // A link is only followed once until the screen is resumed or paused again
        if (this.linkState.waiting && str != null && !str.isEmpty()) {
            // Cleared before opening, so a repeated callback is ignored; a null or empty link
            // opens nothing and leaves waiting set.
            this.linkState.waiting = false;
            // Records the last opened link in linkState.
            this.linkState.link = Optional.of(str);
            // Needs an attached host activity.
            LinkActivity.openInternalLink(this.activity, str);
        }
    }
}
