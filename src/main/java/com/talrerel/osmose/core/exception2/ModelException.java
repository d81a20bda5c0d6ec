/*
 * Unchecked exception that always carries a message and, unlike its siblings, is not final.
 */
package com.talrerel.osmose.core.exception2;

public class ModelException extends RuntimeException {
  public ModelException(String message) {
    super(message);
  }
}
