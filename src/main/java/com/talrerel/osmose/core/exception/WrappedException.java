package com.talrerel.osmose.core.exception;

/**
 * Final unchecked exception pairing a plain-text message with the wrapped cause.
 */
public final class WrappedException extends RuntimeException {
  public WrappedException() {
    super();
  }

  /**
   * @param plain Plain text that will be displayed by #printStackTrace
   * @param cause original exception to wrap.
   */
  public WrappedException(final String plain, final Throwable cause) {
    super(plain, cause);
  }

}
