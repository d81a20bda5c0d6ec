/*
 * Callback contract with five argument-free hooks: start, reset, cancel, confirm and close.
 */
package com.talrerel.osmose.core.listener;

public interface ModeListener {
  void start();

  void reset();

  void cancel();

  void confirm();

  void close();
}
