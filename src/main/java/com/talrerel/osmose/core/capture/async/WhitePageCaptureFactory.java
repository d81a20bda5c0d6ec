/*
 * Stateless singleton that builds a WhitePageCapture from a stored id and an optional last update
 * date; loadCaptures receives it for WHITEPAGE captures, which is why its cast to WhitePageCapture
 * holds.
 */
package com.talrerel.osmose.core.capture.async;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.common.function.TargetReader;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;

import java.util.Date;

final class WhitePageCaptureFactory implements TargetReader<Long, Optional<Date>, WhitePageCapture> {
  private static final WhitePageCaptureFactory INSTANCE = new WhitePageCaptureFactory();

  private WhitePageCaptureFactory() {
  }

  public static TargetReader<Long, Optional<Date>, WhitePageCapture> getInstance() {
    return INSTANCE;
  }

  @Override
  public WhitePageCapture read(final Long id, final Optional<Date> lastUpdate) {
    return new WhitePageCapture(id, lastUpdate);
  }
}
