package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.List;

/**
 * Screen displaying the recap.
 *
 * @see #setRecapViews(List)
 */
public interface RecapScreen extends ActivityScreen {
    /**
     * Displays {@link ProjectRecapView} instances.
     *
     * @param recapSections A {@link List} of {@link ProjectRecapView}.
     * @param senderType    A {@link SenderStyles.SenderStyle}.
     * @param routingLeft   A {@link ScrollCallback}.
     * @param routingRight  A {@link ScrollCallback}.
     */
    void showRecapViews(
        List<ProjectRecapView> recapSections,
        SenderStyles.SenderStyle senderType,
        ScrollCallback routingLeft,
        ScrollCallback routingRight);

    /**
     * @param opening Interaction mode.
     */
    void onAction(BaseFragment.OpeningMode opening);

    /**
     * @param recapViews A {@link List} of {@link ProjectRecapView}.
     */
    void setRecapViews(List<ProjectRecapView> recapViews);
}
