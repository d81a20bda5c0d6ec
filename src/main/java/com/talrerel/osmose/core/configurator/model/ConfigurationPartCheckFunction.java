package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.common.function.TargetReader;

/**
 * Shared stateless reader that forwards to ScriptRunner.shadesFor. The arguments must be
 * a Configuration and a PartInstance, or the casts throw.
 */
final class ConfigurationPartCheckFunction implements TargetReader {
  private static final ConfigurationPartCheckFunction instance =
      new ConfigurationPartCheckFunction();

  private ConfigurationPartCheckFunction() {}

  public static TargetReader getInstance() {
    return instance;
  }

  @Override
  public Object read(Object configuration, Object part) {
    return ScriptRunner.shadesFor((Configuration) configuration, (PartInstance) part);
  }
}
