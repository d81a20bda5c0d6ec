/*
 * Gives access to the configuration, capture, tag and project stores, and runs a Runnable unit of
 * work through execute.
 */
package com.talrerel.osmose.core.c.d;

import com.talrerel.osmose.core.c.d.store.CaptureStore;
import com.talrerel.osmose.core.c.d.store.ConfigurationStore;
import com.talrerel.osmose.core.c.d.store.ProjectStore;
import com.talrerel.osmose.core.c.d.store.TagStore;

public interface ServiceHub {
  ConfigurationStore configurationStore();

  void execute(Runnable unit);

  CaptureStore captureStore();

  TagStore tagStore();

  ProjectStore projectStore();
}
