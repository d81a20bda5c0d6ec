/*
 * Callback contract with a single argument-free refresh hook.
 */
package com.talrerel.osmose.core.listener;

public interface RefreshListener {

  public void refresh();

}
