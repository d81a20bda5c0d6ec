/*
 * Stateless singleton that builds a UserCapture from a stored id and an optional last update date;
 * loadCaptures receives it as its reader when loading USER captures.
 */
package com.talrerel.osmose.core.capture.async;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.common.function.TargetReader;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;

import java.util.Date;

final class UserCaptureFactory implements TargetReader<Long, Optional<Date>, UserCapture> {
  private static final UserCaptureFactory INSTANCE = new UserCaptureFactory();

  private UserCaptureFactory() {
  }

  public static TargetReader<Long, Optional<Date>, UserCapture> getInstance() {
    return INSTANCE;
  }

  @Override
  public UserCapture read(Long id, Optional<Date> lastUpdate) {
    return new UserCapture(id, lastUpdate);
  }
}
