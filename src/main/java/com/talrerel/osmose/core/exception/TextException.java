package com.talrerel.osmose.core.exception;

/**
 * Final unchecked exception; getMessage returns exactly the given text.
 */
public final class TextException extends RuntimeException {

  public TextException() {
    super();
  }

  /**
   * @param message Message that will be returned by #getMessage
   */
  public TextException(final String message) {
    super(message);
  }

}
