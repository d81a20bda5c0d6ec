package com.talrerel.osmose.core.model.configuration;

import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

/**
 * Contains all compile-time flags.
 */
public interface VersionConfiguration {

  /**
   * Displays the web button in the 3D view.
   */
  boolean DISPLAY_WEB_BUTTON_3D = false;

  /**
   * Display the advanced configuration settings for a product.
   */

  boolean DISPLAY_ADVANCED_SETTINGS = false;
  /**
   * Display the projects shortcuts button.
   */
  boolean DISPLAY_PROJECTS = false;

  /** Display the main categories in the shortcut. */
  boolean DISPLAY_MAIN_CATEGORIES = false;

  /**
   * Every field here is implicitly public static final. Boolean and String constants are inlined
   * into the classes that read them, so changing one requires recompiling those classes.
   */
  boolean ENABLE_USER_CAPTURES = false;
  /** Display the shopping cart. */
  boolean DISPLAY_CART = true;
  /** Enables the multi-furniture. */
  boolean ENABLE_MULTIMEUBLE = false;
  /** Enables the multi-furniture without a room. */
  boolean ENABLE_MULTIMEUBLE_WITHOUT_ROOM = true;
  /** Toggles interactions and physics with the camera. */
  boolean ENABLE_PHYSICS = false;
  /** Enables the professional application mode. */
  boolean ENABLE_PRO_APP = false;
  /** Toggles work in progress features. */
  boolean DISPLAY_WIP = false;
  /**
   * Toggles the module "Scanner AR".
   */
  boolean ENABLE_AR_ON_ROOM = true;

  /** Toggles the display of the POII button. */
  boolean DISPLAY_POII = true;
  /** Toggles the display of the primary button. */
  boolean DISPLAY_PRIMARY_BUTTON = true;
  /** Toggles the display of the secondary button. */
  boolean DISPLAY_SECONDARY_BUTTON = true;
  /** Toggles the display of the POIC button. */
  boolean DISPLAY_POIC = true;
  /** Enables bubbles POI hiding. */
  boolean ENABLE_POI_HIDING = false;
  /**
   * Enables the interactive menu.
   */
  boolean ENABLE_INTERACTIVE_MENU = true;
  /**
   * The 3D rendering mode of the application.
   */
  Mode3d VISUALIZATION_MODE = Mode3d.SERVER_DEFAULT;

  String VIDEO_URL = "";

  String MARKER_LINK = "http://markers.example/marqueur.pdf";
  String DISPLAYED_MARKER_LINK = "http://markers.example/marqueur.pdf";
}
