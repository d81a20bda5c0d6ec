/*
 * Contract for a toolbox presenter: it switches which panel mode is open, tracks the selected
 * point of information, forwards a file to open or close, ends loading states, handles dismiss
 * requests and reports its lock and multi-selection flags. ToolboxMode lists the panels, each
 * tagged with whether ToolboxController.finish closes it.
 */
package com.talrerel.osmose.core.chooser.config;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;

import java.io.File;

public interface Toolbox {
    void onView360Opened();

    void setPointOfInformation(Optional<PointOfInformation> pointOfInformation);

    void dispatchEvent(LoadingState state);

    void setMode(ToolboxMode mode);

    void setFile(Optional<File> optional);

    void setForceDisplayed(boolean forceDisplayed);

    boolean dismissIfOpen();

    ToolboxMode getMode();

    Optional<PointOfInformation> getPointOfInformation();

    boolean isLocked();

    boolean isMultiSelectionEnabled();

    enum ToolboxMode {
        NO_TOOLBOX(false),
        CATALOG(false),
        CATALOG_REPLACE(false),
        CONFIGURATION(true),
        POII(true),
        PROJECT_EDITION(false),
        RECAP_CART(true),
        RECAP_DIRECT_SEND(true),
        RECAP_ONLY(true),
        SETTINGS(true),
        SCREENSHOTATOR_TOOLS(false),
        THEMES(true);

        /**
         * ToolboxController.finish closes the toolbox only when the current mode has this set to
         * true; for example, SETTINGS is closed there while CATALOG stays open.
         */
        public final boolean closeOnFurnitureChange;

        ToolboxMode(boolean closeOnFurnitureChange) {
            this.closeOnFurnitureChange = closeOnFurnitureChange;
        }
    }
}
