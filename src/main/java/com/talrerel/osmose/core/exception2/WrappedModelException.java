/*
 * Unchecked exception that wraps a cause together with a message, or carries neither.
 */
package com.talrerel.osmose.core.exception2;

public final class WrappedModelException extends RuntimeException {
  public WrappedModelException() {
    super();
  }

  public WrappedModelException(String message, Throwable cause) {
    super(message, cause);
  }
}
