package com.talrerel.osmose.core.model.application;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.prices.EcotaxMode;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.util.Map;

/**
 * High level class to access the front-end of the Model. The Model uses an independent application
 * layer that must be provided by the {@link #initialize(ModelApp, FileApp, ControllerInterface)}
 * method to be available. Also, it requires a {@link ControllerInterface} that provides an access
 * to the business logic of the application.
 */
public class Model {

  private static Model instance;
  /**
   * Filled on the first ecotaxMode call from the layer installed at that time; a later initialize
   * does not reset it.
   */
  private static EcotaxMode cachedEcotaxMode;
  /**
   * Keyed by catalog id. Entries stay until invalidatePriceDisplay clears them, and initialize
   * does not clear them.
   */
  private static final Map<Long, Boolean> CATALOG_PRICE_DISPLAY_CACHE = Maps.newHashMapWithExpectedSize(50);

  /**
   * Initializes the Model: sets up the application layer. Must be invoked before any other use of
   * the Model. If it's invoked again, the previous instance is released.
   *
   * @param appImplementation implementation of interface {@link ModelApp}.
   * @param fileApplication {@link FileApp}.
   * @param controllerImplementation business logic implementation.
   */
  public static void initialize(
      final ModelApp appImplementation,
      final FileApp fileApplication,
      final ControllerInterface controllerImplementation) {
    // The replaced Model drops its references, so any code still holding that object sees null
    // fields.
    if (instance != null) {
      instance.free();
    }
    instance = new Model(appImplementation, fileApplication, controllerImplementation);
  }

  private ModelApp appImplementation;
  private FileApp fileApp;
  private ControllerInterface controller;

  private Model(
      final ModelApp appImplementation,
      final FileApp fileApplication,
      final ControllerInterface controllerImplementation) {
    this.appImplementation = appImplementation;
    fileApp = fileApplication;
    controller = controllerImplementation;
  }

  private void free() {
    appImplementation = null;
    fileApp = null;
    controller = null;
  }

  /** @return the application layer for this installation. */
  public static ModelApp instance() {
    // Like files and controller, this throws NullPointerException if initialize has not run yet.
    return instance.appImplementation;
  }

  public static FileApp files() {
    return instance.fileApp;
  }

  /** @return the business logic controller. */
  public static ControllerInterface controller() {
    return instance.controller;
  }

  /** @return the current mode of the ecotax. */
  public static EcotaxMode ecotaxMode() {
    if (cachedEcotaxMode == null) {
      cachedEcotaxMode = instance().ecotaxMode();
    }
    return cachedEcotaxMode;
  }

  /**
   * @param toDisplay a furniture to display.
   * @return whether corrected prices should be displayed; cached per catalog.
   */
  public static boolean correctedPriceDisplay(final Furniture toDisplay) {
    boolean correctedPriceDisplay = false;
    // Furniture that doesn't display the original value always yields false, without consulting
    // the layer or the cache.
    if (toDisplay.displayPriceOriginalValue()) {
      Boolean shouldDisplayCorrectedPrice = CATALOG_PRICE_DISPLAY_CACHE.get(toDisplay.catalog().getId());
      if (shouldDisplayCorrectedPrice == null) {
        shouldDisplayCorrectedPrice = instance().correctedPriceDisplay(toDisplay.catalog());
        CATALOG_PRICE_DISPLAY_CACHE.put(toDisplay.catalog().getId(), shouldDisplayCorrectedPrice);
      }
      correctedPriceDisplay = shouldDisplayCorrectedPrice.booleanValue();
    }
    return correctedPriceDisplay;
  }

  public static void invalidatePriceDisplay() {
    CATALOG_PRICE_DISPLAY_CACHE.clear();
  }
}
