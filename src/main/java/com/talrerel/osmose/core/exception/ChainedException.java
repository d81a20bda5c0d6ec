package com.talrerel.osmose.core.exception;

/**
 * Final unchecked exception keeping the given cause in its chain.
 */
public final class ChainedException extends RuntimeException {
  public ChainedException() {
    super();
  }

  /**
   * @param plain Plain text that will be displayed by #printStackTrace
   * @param t cause of that exception.
   */
  public ChainedException(final String plain, final Throwable t) {
    super(plain, t);
  }
}
