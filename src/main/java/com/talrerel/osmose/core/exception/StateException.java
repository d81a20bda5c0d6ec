/*
 * Unchecked application exception sharing ArgumentException's base, optionally carrying a message.
 */
package com.talrerel.osmose.core.exception;

public class StateException extends AbstractAppException {
  public StateException() {
    super();
  }

  public StateException(final String message) {
    super(message);
  }
}
