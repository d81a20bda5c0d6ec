/*
 * Unchecked exception that can be created with or without a message.
 */
package com.talrerel.osmose.core.exception2;

public final class InvalidModelException extends RuntimeException {
  public InvalidModelException() {
    super();
  }

  public InvalidModelException(String message) {
    super(message);
  }
}
