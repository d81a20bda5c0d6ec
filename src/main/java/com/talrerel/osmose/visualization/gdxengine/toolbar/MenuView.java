package com.talrerel.osmose.visualization.gdxengine.toolbar;

/**
 * A toolbar view that can also be switched on or off and told about orientation changes.
 */
public interface MenuView extends ToolbarView {

    /**
     * Activates or deactivates the view
     *
     * @param active Whether the view is active
     */
    void setEnabled(boolean enabled);

    /**
     * Called on orientation change
     * @param currentOrientation The new orientation
     */
    void setToolType(int type);
}
