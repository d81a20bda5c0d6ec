/*
 * Final unchecked exception created with nothing, a message, or a message and its cause, each
 * passed unchanged to RuntimeException.
 */
package com.talrerel.osmose.core.exception;

/** Detailed exception with text message. */
public final class DetailedException extends RuntimeException {
  public DetailedException() {
    super();
  }

  public DetailedException(final String plain) {
    super(plain);
  }

  public DetailedException(final String plain, final Throwable t) {
    super(plain, t);
  }
}
