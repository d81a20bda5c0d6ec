/*
 * Callback contract of three argument-free hooks: begin, apply and finish.
 */
package com.talrerel.osmose.core.listener;

public interface DrawingListener {
  public void begin();

  public void apply();


  public void finish();

}
