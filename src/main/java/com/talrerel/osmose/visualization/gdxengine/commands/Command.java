/*
 * Base for units of work that can carry child commands: execute calls the command's own run, then
 * run on each child not marked done, and reports the outcome through callbacks set beforehand with
 * setCallbacks. Cancel reverts by calling undo on the command and then on every child.
 */
package com.talrerel.osmose.visualization.gdxengine.commands;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.collision.CollisionException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.FurnitureNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

import java.io.FileNotFoundException;

public abstract class Command {

    public final VisualizationScreen context;

    /**
     * Children run in list order after the parent's own run, and cancel undoes them in the same
     * order, after the parent.
     */
    public final Array<Command> children = new Array<>();

    public String label = "";

    /**
     * By default a command is undoable:
     * - once executed, it is put on the executed stack
     * - if it fails while an error listener is set, it is cancelled.
     */
    public boolean undoable = true;

    boolean done; //already executed children are skipped

    public int delay; //time (in number of refresh event) before we can execute the command

    /**
     * For reporting
     */

    private EngineCommands.ErrorListener onError;
    private EngineCommands.Completion onSuccess;

    public Command(VisualizationScreen context) {
        this.context = context;
        // Overwrites the empty default label, so toString gives "Command : abstract" until a
        // subclass sets its own.
        this.label = "abstract";
    }


    protected abstract void run() throws CollisionException, AccessoryException, AccessoryNoRoomException, FurnitureNoRoomException, FileNotFoundException;

    protected abstract void undo();

    /**
     * A failure in run or in any child stops the remaining children. Without an error listener the
     * exception propagates to the caller; with one, it is reported and cancel is invoked for
     * undoable commands.
     */
    public final void execute(boolean trace) throws CollisionException, AccessoryException, AccessoryNoRoomException, FurnitureNoRoomException, FileNotFoundException {
        try {
            run();
            for (Command child : children) {
                if (!child.done) {
                    child.run();
                    if (trace) {
                        child.logState();
                    }
                }
            }

            if (onSuccess != null) {
                onSuccess.onComplete();
                // Cleared so a command executed again does not report success twice.
                onSuccess = null;
            }
        } catch (Exception e) {
            if (onError == null) {
                // Only the checked exceptions that run declares, plus unchecked ones, can reach
                // here, so this rethrow fits the method's throws clause.
                throw e;
            }

            onError.onError(e);
            // The listener is cleared, so a later failure of the same command propagates instead
            // of being reported again.
            onError = null;
            if (undoable) {
                cancel(true);
            }
        }
    }

    /**
     * Each undo runs in its own try, so one failing undo is logged and the rest still run.
     */
    public final void cancel(boolean trace) {
        try {
            undo();
        } catch (Exception e) {
            Gdx.app.error("Cancel", e.getMessage());
        }
        for (Command child : children) {
            try {
                child.undo();
            } catch (Exception e) {
                Gdx.app.error("Cancel", e.getMessage());
            }
            if (trace) {
                child.logState();
            }
        }
    }

    public String toString() {
        return "Command : " + label;
    }

    private void logState() {
        Gdx.app.log("INFO", toString() + (done ? "[D]" : ""));
    }


    public final void setCallbacks(EngineCommands.Completion onSuccess, EngineCommands.ErrorListener onError) {
        this.onSuccess = onSuccess;
        this.onError = onError;
    }
}
