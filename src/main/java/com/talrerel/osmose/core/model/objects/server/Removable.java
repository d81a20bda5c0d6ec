package com.talrerel.osmose.core.model.objects.server;

import java.util.List;

/**
 * Identifiers of rows that the server reports as removed from one table.
 */
public final class Removable {
  public final List<Long> ids;

  public Removable(final List<Long> ids) {
    this.ids = ids;
  }
}
