package com.talrerel.osmose.core.app.listener;

/**
 * Told when taking a user capture becomes possible or not.
 */
public interface CaptureListener {
  void setCaptureEnabled(boolean enabled);
}
