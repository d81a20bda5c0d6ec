package com.talrerel.osmose.core.chooser.config;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;

import io.reactivex.functions.Function;

/**
 * Stateless mapper. Each element is cast to PointOfInformation and passed to Optional.of. Any other
 * type throws ClassCastException.
 */
final class PointOfInformationToOptional implements Function { //NOPMD
  private static final PointOfInformationToOptional INSTANCE = new PointOfInformationToOptional(); //NOPMD

  private PointOfInformationToOptional() {
    // Hidden default constructor.
  }

  /**
   * One shared instance is enough because the class holds no state.
   */
  public static Function getInstance() {
    return INSTANCE;
  }

  @Override
  public final Object apply(final Object poi) {
    return Optional.of((PointOfInformation) poi);
  }
}
