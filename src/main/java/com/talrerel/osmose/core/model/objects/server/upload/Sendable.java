package com.talrerel.osmose.core.model.objects.server.upload;

import java.util.List;
import java.util.Map;

/**
 * An entry of an upload, written as simple maps under its attribute name.
 */
public interface Sendable {

  String attributeName();

  List<Map<String, Object>> toSimpleMaps();
}
