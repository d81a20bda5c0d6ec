/*
 * A home slide of type TREND that carries a list of photo points of information along with its id
 * and position.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public class Trend extends HomeSlide {
  /**
   * Stored as passed in, without a copy, so getPois returns the caller's own list, or null if null
   * was passed.
   */
  private final List<PhotoPointOfInformation> trendPois;

  public Trend(
      long id,
      long position,
      List<PhotoPointOfInformation> trendPois
  ) {
    super(id, position);
    this.trendPois = trendPois;
  }

  @Override
  public HomeSlideType getType() {
    return HomeSlideType.TREND;
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_TREND, id());
  }

  public List<PhotoPointOfInformation> getPois() {
    return trendPois;
  }
}
