/*
 * Lets CacheService.finishLogout run as a Runnable, holding the service and the logout start time,
 * so compact can run it through Completable.fromRunnable on an IO scheduler.
 */
package com.talrerel.osmose.android.services;

final class DelayedStopRunnable implements Runnable {
  private final CacheService service;
  private final long startTimeMs;

  private DelayedStopRunnable(final CacheService service, final long startTimeMs) {
    super();
    this.service = service;
    this.startTimeMs = startTimeMs;
  }

  public static Runnable create(final CacheService service, final long startTimeMs) {
    return new DelayedStopRunnable(service, startTimeMs);
  }

  @Override
  public final void run() {
    CacheService.finishLogout(this.service, this.startTimeMs);
  }
}
