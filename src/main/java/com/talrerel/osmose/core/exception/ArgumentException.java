/*
 * Unchecked exception extending the application's message-carrying base, created with or without a
 * message.
 */
package com.talrerel.osmose.core.exception;

public class ArgumentException extends AbstractAppException {
  public ArgumentException() {
    super();
  }

  public ArgumentException(final String message) {
    super(message);
  }
}
