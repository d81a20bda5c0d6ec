/*
 * Drives a CommandQueue through a CommandFactory and reads its queue state between calls to
 * update. Step appends "run" or "undo" to a list shared with the test, so the order of those calls
 * can be asserted, and throws a given exception from run when one is supplied. The tests check
 * three things: a delay holds a command back for that many updates, a failing run is reported to
 * the error callback and then undone, and EngineCommands.addImage refuses bad input before it
 * queues anything.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CommandQueueTest {

    /** A command that records what it does, and fails when asked to. */
    private static final class Step extends Command {
        final List<String> log;
        /**
         * Null lets run finish normally; otherwise this exception is thrown from run.
         */
        final RuntimeException failure;

        Step(final List<String> log, final RuntimeException failure) {
            super(null);
            this.log = log;
            this.failure = failure;
        }

        @Override
        protected void run() {
            // Logged before the throw, so a failing run still leaves "run" in the log ahead of
            // "undo".
            log.add("run");
            if (failure != null) {
                throw failure;
            }
        }

        @Override
        protected void undo() {
            log.add("undo");
        }
    }

    @Test
    public void delayedCommandRunsAfterItsDelayAndIsKeptForUndo() {
        final CommandFactory factory = new CommandFactory(new CommandQueue());
        final List<String> log = new ArrayList<>();
        final Step step = new Step(log, null);
        // With a delay of 2, the first two updates leave the log empty and the third one runs the
        // step.
        step.delay = 2;
        factory.push(step);
        factory.queue.update();
        factory.queue.update();
        assertTrue(log.isEmpty());
        factory.queue.update();
        assertEquals(Collections.singletonList("run"), log);
        // After running, the step is at the head of the queue's executed commands, where undo
        // finds it.
        assertSame(step, factory.queue.executed.peek());
    }

    @Test
    public void failureGoesOnceToTheListenerAndTheCommandIsUndone() {
        final CommandFactory factory = new CommandFactory(new CommandQueue());
        final List<String> log = new ArrayList<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        final Step step = new Step(log, new IllegalStateException("broken"));
        // The success callback would add "done"; the log ending as run then undo shows it was not
        // called for the failing step.
        step.setCallbacks(() -> log.add("done"), error::set);
        factory.push(step);
        factory.queue.update();
        assertEquals("broken", error.get().getMessage());
        assertEquals(java.util.Arrays.asList("run", "undo"), log);
    }

    @Test
    public void modelListWithoutFileIsRefusedBeforeAnythingIsQueued() {
        // addImage is a static call, so the test installs a shared factory, inspects its pending
        // commands, and resets it in finally so other tests never see it.
        CommandFactory.instance = new CommandFactory(new CommandQueue());
        try {
            final AtomicReference<Exception> error = new AtomicReference<>();
            final Model3D<File> noFile = new Model3D<>(null, null, Model3D.Type.furniture);
            EngineCommands.addImage(Collections.singletonList(noFile), false, null, error::set);
            assertTrue(error.get() instanceof FileNotFoundException);
            // A null list is refused with its own message rather than a FileNotFoundException.
            EngineCommands.addImage(null, false, null, error::set);
            assertEquals("Model3D files list is null", error.get().getMessage());
            // Neither refused call left a pending command.
            assertTrue(CommandFactory.instance.queue.pending.isEmpty());
        } finally {
            CommandFactory.instance = null;
        }
    }
}
