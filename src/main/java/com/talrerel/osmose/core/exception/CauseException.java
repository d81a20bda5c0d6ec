/*
 * Unchecked exception built either empty or around a causing throwable.
 */
package com.talrerel.osmose.core.exception;

public class CauseException extends RuntimeException {
  public CauseException() {
    super();
  }

  public CauseException(final Throwable cause) {
    super(cause);
  }
}
