/*
 * Unchecked exception; buildConfiguration throws it when the furniture cannot be found.
 */
package com.talrerel.osmose.core.exception2;

public final class StateException extends RuntimeException {
  public StateException() {
    super();
  }

  public StateException(String message) {
    super(message);
  }
}
