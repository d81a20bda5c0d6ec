package com.talrerel.osmose.core.exception;

/** Base class of the application's unchecked exceptions carrying a message. */
public abstract class AbstractAppException extends RuntimeException {
  public AbstractAppException() {
    super();
  }

  /**
   * Subclasses pass their message here; no constructor accepts a cause.
   */
  public AbstractAppException(final String plain) {
    super(plain);
  }
}
