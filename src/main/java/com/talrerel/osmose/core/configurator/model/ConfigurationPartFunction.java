package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.common.function.TargetReader;

/**
 * Shared stateless reader. read casts its arguments to Configuration and PartInstance, so other
 * types throw ClassCastException.
 */
final class ConfigurationPartFunction implements TargetReader {
  private static final ConfigurationPartFunction instance = new ConfigurationPartFunction();

  private ConfigurationPartFunction() {}

  public static TargetReader getInstance() {
    return instance;
  }

  @Override
  public Object read(Object configuration, Object part) {
    return ScriptRunner.compatiblePartsFor((Configuration) configuration, (PartInstance) part);
  }
}
