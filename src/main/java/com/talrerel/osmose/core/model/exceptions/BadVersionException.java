/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.talrerel.osmose.core.model.exceptions;

public class BadVersionException extends Exception {
  public BadVersionException(String pText) {
    super(pText);
  }
}
