package com.talrerel.osmose.android.mvp.screens;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.io.File;
import java.util.Map;

/**
 * Details view of a {@link Project} instance.
 */
public interface ProjectDetailsView extends ActivityScreen {
    /** Display modes of the details view. */
    enum DetailsMode {
        /**
         * Only DETAILS_FROM_LIST shows a back button, only LIST shows the list, and only EMPTY has
         * no content.
         */
        DETAILS_FROM_LIST(true, false, true),
        DETAILS_SINGLE(false, false, true),
        EMPTY(false, false, false),
        LIST(false, true, true);

        private final boolean displayBackButton;
        private final boolean displayList;
        private final boolean hasContent;

        DetailsMode(
                final boolean displayBackButton, final boolean displayList, final boolean hasContent) {
            this.displayBackButton = displayBackButton;
            this.displayList = displayList;
            this.hasContent = hasContent;
        }

        /**
         * Whether the title area should display a back button.
         *
         * @return A boolean value.
         */
        public boolean displayBackButton() {
            return displayBackButton;
        }

        public boolean displayList() {
            return displayList;
        }

        /** Whether this mode has content. */
        public boolean hasContent() {
            return hasContent;
        }
    }

    /**
     * @param configuration A {@link Configuration} to display.
     */
    void showConfigurationDetails(Configuration configuration);

    /**
     * @param configuration A {@link Configuration}.
     * @param selected      A boolean value.
     */
    void setConfigurationSelected(Configuration configuration, boolean selected);

    void loadProject(ProjectState projectState);

    void notifyViews();

    /**
     * Activates the presenter, as a view starts showing it.
     */
    void onLoading();

    /** Goes back to the list of configurations. */
    void showList();

    /**
     * Reports whether at least one configuration is selected.
     */
    boolean hasSelectedConfiguration();

    /**
     * @param artifact   the photo of the recap, if any.
     * @param originView the action to run once the project is named.
     */
    void requestOrigin(
            final Optional<File> artifact,
            final ActionListener.UiAction originView
    );

    /**
     * Attaches a {@link RecapHost} to this presenter.
     *
     * @param recapHost A {@link RecapHost} instance.
     */
    void addView(RecapHost recapHost);

    /**
     * Detaches a {@link RecapHost} from this presenter.
     *
     * @param recapHost The {@link RecapHost} to remove.
     */
    void removeView(RecapHost recapHost);

    /** Configurations mapped to a boolean flag. */
    Map<Configuration, Boolean> getConfigurationSelection();

    /** Opens the cart. */
    void openCart();

    Project getProject();

    /**
     * Absent when no configuration is being displayed.
     */
    Optional<Configuration> getSelectedConfiguration();

    /**
     * Check the mode's flags before showing the back button, list or content.
     */
    DetailsMode getViewMode();
}
