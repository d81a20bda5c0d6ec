/*
 * Single-method contract for an action run through an argument-free execute call.
 */
package com.talrerel.osmose.core.listener;

public interface Executable {
  void execute();
}
