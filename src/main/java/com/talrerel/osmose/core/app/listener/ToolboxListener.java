/*
 * Declares one open call and one close call per toolbox panel, plus isOpen; implementations show
 * or hide the matching panel. Optional arguments may be absent, so the catalog can open with no
 * configuration or category, and a configuration with no focused point.
 */
package com.talrerel.osmose.core.app.listener;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import java.io.File;

/**
 * Opens and closes the toolbox panels the ToolboxController asks for.
 */
public interface ToolboxListener {
  /** What the recap panel offers to do with the project. */
  enum CommandAction {
    NONE,
    CART,
    DIRECT_SEND
  }

  boolean isOpen();

  void openCatalog(Optional<Configuration> configuration, Optional<Category> category);

  void closeCatalog();

  void openCatalogReplace(Configuration configuration);

  void closeCatalogReplace();

  void openConfiguration(Configuration configuration, Optional<PoiPicker.PoiInfo> focus);

  void closeConfiguration();

  /**
   * The action tells the recap panel which project command it offers.
   */
  void openRecap(CommandAction action);

  void closeRecap();

  void openPoii(PointOfInformation pointOfInformation);

  void closePoii();

  void openProjectEdition();

  void closeProjectEdition();

  void openSettings();

  void closeSettings();

  void openScreenshotatorTools();

  void closeScreenshotatorTools();

  void openThemes();

  void closeThemes();

  void openFile(File file);

  void closeFile();
}
