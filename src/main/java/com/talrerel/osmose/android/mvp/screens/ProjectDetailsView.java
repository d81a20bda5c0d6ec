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
    void showConfiguration(Configuration configuration);

    /**
     * @param configuration A {@link Configuration}.
     * @param selected      A boolean value.
     */
    void setConfigurationSelected(Configuration configuration, boolean selected);

    void setProjectState(ProjectState projectState);

    void refresh();

    /**
     * Shows the details area in its empty form.
     */
    void showEmptyDetails();

    void hideDetails();

    /**
     * Reports whether the details area is currently shown.
     */
    boolean isDetailsVisible();

    /**
     * @param artifact   the file to display.
     * @param originView the action that called this method.
     */
    void openFile(
            final Optional<File> artifact,
            final ActionListener.UiAction originView
    );

    /**
     * Attaches a {@link RecapHost} to this presenter.
     *
     * @param recapHost A {@link RecapHost} instance.
     */
    void attachRecapHost(RecapHost recapHost);

    /**
     * Detaches a {@link RecapHost} from this presenter.
     *
     * @param recapHost The {@link RecapHost} to remove.
     */
    void detachRecapHost(RecapHost recapHost);

    /** Configurations mapped to a boolean flag. */
    Map<Configuration, Boolean> getSelectedConfigurations();

    void onProjectChanged();

    Project getProject();

    /**
     * Absent when no configuration is being displayed.
     */
    Optional<Configuration> getConfiguration();

    /**
     * Check the mode's flags before showing the back button, list or content.
     */
    DetailsMode getMode();
}
