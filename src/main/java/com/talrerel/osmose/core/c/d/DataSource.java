package com.talrerel.osmose.core.c.d;

/**
 * Where data layers read from: the catalogue queries and the local stores.
 */
public interface DataSource {
  QueryProvider database();

  ServiceHub cartStore();
}
