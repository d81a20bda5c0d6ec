/*
 * Callback contract receiving a boolean setting's checked and expanded states.
 */
package com.talrerel.osmose.core.listener;

public interface BooleanSettingListener {
  public void setChecked(final boolean checked);

  public void setExpanded(final boolean expanded);
}
