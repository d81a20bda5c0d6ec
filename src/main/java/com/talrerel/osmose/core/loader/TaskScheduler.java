/*
 * Runs a Runnable now or after a delay on a java.util.Timer. Each pending task is kept in a map
 * keyed by the runnable's hash code, so cancel can find and stop it before it fires.
 */
package com.talrerel.osmose.core.loader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class TaskScheduler {
    /**
     * Must be assigned before any schedule call with a positive delay; this class never creates
     * it.
     */
    public Timer timer;
    // Pending tasks, keyed by the hash code of the runnable they run
    public final Map<Integer, TimerTask> tasks = new ConcurrentHashMap<>();

    public final void cancel(final Runnable runnable) {
        final TimerTask existing = this.tasks.remove(runnable.hashCode());
        if (existing != null) {
            existing.cancel();
        }
    }

    public final void schedule(final Runnable runnable, final long delay) {
        // A zero or negative delay runs the task at once on the caller's thread and records
        // nothing.
        if (delay <= 0) {
            runnable.run();
        } else {
            final TimerTask sendTop = new TimerTask() {
                @Override
                public final void run() {
                    // Removes the entry only if it still maps to this task, so a newer task
                    // scheduled under the same hash stays cancellable.
                    TaskScheduler.this.tasks.remove(runnable.hashCode(), this);
                    runnable.run();
                }
            };
            this.tasks.put(runnable.hashCode(), sendTop);
            this.timer.schedule(sendTop, delay);
        }
    }
}
