/*
 * Process-wide error channel. The single instance is created lazily on first access, and report
 * passes each exception to the shared errors observable through setValue.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry.placement;

import com.talrerel.events.Observable;

public final class ExceptionBus {

  private static ExceptionBus INSTANCE;

  public final Observable<Exception> errors = new Observable<Exception>();

  private ExceptionBus() {
    // singleton, use getInstance()
  }

  public static ExceptionBus getInstance() {
    if (null == INSTANCE) {
      INSTANCE = new ExceptionBus();
    }
    return INSTANCE;
  }

  public static void report(final Exception event) {
    getInstance().errors.setValue(event);
  }
}
