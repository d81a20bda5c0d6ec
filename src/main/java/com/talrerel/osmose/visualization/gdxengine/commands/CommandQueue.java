/*
 * Runs queued commands once per frame through update, the only non-empty lifecycle method here.
 * Commands with a delay count it down by one per update and wait. The rest are executed, undoable
 * ones are pushed onto the executed stack, and listed failures are logged and sent to
 * ExceptionBus.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.furniture.collision.CollisionException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.ExceptionBus;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.FurnitureNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;

import java.io.FileNotFoundException;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Pending commands are executed on each frame's update; delayed ones are put back with their delay decreased.
 */

public final class CommandQueue implements ScreenLifecycle {

    public final LinkedBlockingDeque<Command> pending = new LinkedBlockingDeque<>();
    public final Stack<Command> executed = new Stack<>();
    public final Stack<Command> undone = new Stack<>();
    public boolean debug;

    public CommandQueue() {
    }

    @Override
    public void init() {

    }

    @Override
    public void update() {
        // Delayed commands are held here and re-added only after the loop; otherwise the loop
        // would meet them again and count their whole delay down in a single update.
        LinkedBlockingDeque<Command> requeue = new LinkedBlockingDeque<>();
        // A command queued by another command during this loop is also run in this same update,
        // unless it has a delay.
        while (!pending.isEmpty()) {
            Command command = pending.removeFirst();
            // A delay of 2 runs on the third update: 2 becomes 1, then 0, then the command
            // executes.
            if (command.delay != 0) {
                command.delay--;
                requeue.add(command);
                continue;
            }


            // Commands already marked done are dropped from the queue without running and never
            // reach the executed stack.
            if (!command.done) {
                try {
                    command.execute(debug);
                    if (command.undoable) {
                        executed.add(command);
                    }
                    if (debug)
                    {
                        Gdx.app.debug("DO:", command.toString());
                    }
                } catch (GdxRuntimeException | CollisionException | FileNotFoundException | AccessoryException | AccessoryNoRoomException | FurnitureNoRoomException e) {

                    //any command can be launched from a flush, but the general error handling mechanism is the ExceptionBus (here)
                    Gdx.app.error("Command Flush", "[DO] error : " + e.getMessage() + " on command : " + command.toString());
                    e.printStackTrace();
                    ExceptionBus.report(e);
                }
            }
        }
        while (!requeue.isEmpty()) {
            pending.add(requeue.removeFirst());
        }
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void show() {

    }
}
