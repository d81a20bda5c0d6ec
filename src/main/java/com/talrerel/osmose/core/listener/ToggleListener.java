/*
 * Callback contract taking a visibility flag and a separate pause request.
 */
package com.talrerel.osmose.core.listener;

public interface ToggleListener {
  public void setVisible(final boolean display);

  public void pause();
}
