package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;

/**
 * Date element from the server.
 */
public class Date implements Serializable {
  public final long date;
  /**
   * Static state shared by every caller: the last cached server date and the uptime when it was
   * cached. Both stay null until cacheDate is called.
   */
  private static Long lastRetrievedDateSeconds, upTimeForLastRetrievedDate;

  /**
   * Estimates the current date from the cached date and the uptime elapsed since it was cached.
   */
  public static Optional<Date> cachedDate() {
    if (lastRetrievedDateSeconds != null && upTimeForLastRetrievedDate != null) {
      // For example, 1000 s cached at uptime 50 s gives an estimate of 1030 s at uptime 80 s.
      long delta = currentUpTimeSeconds() - upTimeForLastRetrievedDate;
      return Optional.of(new Date(delta + lastRetrievedDateSeconds));
    } else {
      return Optional.absent();
    }
  }

  public static void clearCache() {
    lastRetrievedDateSeconds = null;
    upTimeForLastRetrievedDate = null;
  }

  public static void cacheDate(Date date) {
    lastRetrievedDateSeconds = date.date;
    upTimeForLastRetrievedDate = currentUpTimeSeconds();
  }

  private static long currentUpTimeSeconds() {
    // nanoTime is monotonic, so the estimate ignores wall-clock changes. Three divisions by 1000
    // convert ns to whole seconds.
    return System.nanoTime() / 1000 / 1000 / 1000;
  }

  /**
   * Constructor.
   *
   * @param date Date in seconds.
   */
  public Date(long date) {
    this.date = date;
  }

  public Date() {
    // Current wall-clock time truncated to whole seconds.
    date = System.currentTimeMillis() / 1000;
  }
}
