package com.talrerel.osmose.core.exception;

/**
 * Final unchecked exception carrying at most a detail message and no cause.
 */
public final class PlainException extends RuntimeException {
  public PlainException() {
    super();
  }

  /**
   * @param message detail message of the exception
   */
  public PlainException(final String message) {
    super(message);
  }

}
