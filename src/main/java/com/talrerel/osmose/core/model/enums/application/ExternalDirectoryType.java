package com.talrerel.osmose.core.model.enums.application;

/**
 * Public directories the app writes to.
 */
public enum ExternalDirectoryType {
  DOWNLOADS,
  SCREENSHOTS;
}
