package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.common.function.TargetReader;

/**
 * Shared stateless reader. apply casts its arguments to Configuration and PartInstance, so other
 * types throw ClassCastException.
 */
final class ConfigurationPartFunction implements TargetReader {
  private static final ConfigurationPartFunction instance = new ConfigurationPartFunction();

  private ConfigurationPartFunction() {}

  public static TargetReader getInstance() {
    return instance;
  }

  @Override
  public Object read(Object arg0, Object arg1) {
    return ScriptRunner.compatiblePartsFor((Configuration) arg0, (PartInstance) arg1);
  }
}
