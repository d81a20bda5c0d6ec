/*
 * Tests TaskScheduler with a fresh java.util.Timer for each test, which is cancelled afterwards so
 * no timer thread outlives the test. One test schedules a task and cancels it before it fires. It
 * then waits for a second, shorter task and a grace period, to show that the first task never ran
 * and the tracking map ends empty. The other test shows that a zero delay runs the task inline and
 * tracks nothing.
 */
package com.talrerel.osmose.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TaskSchedulerTest {
  private final TaskScheduler scheduler = new TaskScheduler();

  @Before
  public void setUp() {
    // The scheduler's timer is replaced before each test, because a Timer cancelled in tearDown
    // cannot accept new tasks.
    scheduler.timer = new Timer();
  }

  @After
  public void tearDown() {
    scheduler.timer.cancel();
  }

  @Test
  public void aCancelledTaskNeverRunsAndAnOtherRunsOnce() throws Exception {
    final AtomicInteger cancelled = new AtomicInteger();
    final Runnable timeout = cancelled::incrementAndGet;
    scheduler.schedule(timeout, 50L);
    scheduler.cancel(timeout);

    final CountDownLatch done = new CountDownLatch(1);
    final Runnable other = done::countDown;
    scheduler.schedule(other, 10L);
    assertTrue(done.await(2, TimeUnit.SECONDS));
    // Waits past the cancelled task's 50 ms delay, so the count is read only after the task would
    // have fired had it still been scheduled.
    Thread.sleep(100L);

    assertEquals(0, cancelled.get());
    // A task that ran removed its own entry.
    assertTrue(scheduler.tasks.isEmpty());
  }

  @Test
  public void aZeroDelayRunsAtOnceWithoutBeingTracked() {
    final AtomicInteger runs = new AtomicInteger();
    scheduler.schedule(runs::incrementAndGet, 0L);
    assertEquals(1, runs.get());
    assertFalse(scheduler.tasks.containsKey(runs.hashCode()));
    assertTrue(scheduler.tasks.isEmpty());
  }
}
