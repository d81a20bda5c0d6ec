/*
 * Screen contract that combines the activity lifecycle and list view behavior with an action that
 * takes an opening mode.
 */
package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.listeners.ListView;

public interface ScreenPresenter extends ActivityScreen, ListView {
    /**
     * @param opening Interaction mode.
     */
    void onAction(BaseFragment.OpeningMode opening);
}
