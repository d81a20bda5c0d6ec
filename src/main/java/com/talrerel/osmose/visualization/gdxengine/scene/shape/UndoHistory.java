/*
 * Runs edit commands against a ShapeModel and keeps bounded undo and redo stacks, newest first.
 * execute applies a command under lock, and if the command reports success and should be recorded,
 * it pushes the command and empties the redo stack. Each push refreshes the optional toolbar with
 * the actions the current state allows and with the current points. The static serialize and
 * deserialize methods turn point lists into text of the form x:y; and back.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.shape;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.Command;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class UndoHistory implements Disposable {
    private static final int MAX_STACK_SIZE = 40;
    public List<GestureListener.GesturePhase> lastButtons;
    public final Object lock = new Object();
    public final ShapeModel model;
    public final LinkedList<Command> redoStack;
    public GestureListener toolbar;
    public final LinkedList<Command> undoStack;

    public UndoHistory(ShapeModel model) {
        this.redoStack = new LinkedList<>();
        this.undoStack = new LinkedList<>();
        this.model = model;
    }

    public final void execute(Command command, boolean storeInUndoStack) {
        synchronized (this.lock) {
            if (command.apply(this.model) && storeInUndoStack) {
                // The lock is reentrant, so the locked checks in refreshToolbar still run while
                // execute holds it; push itself takes no lock.
                push(command, true);
            }
        }
    }

    public final void push(Command command, boolean clearRedoStack) {
        this.undoStack.addFirst(command);
        // At most 40 entries are kept: the 41st push drops the oldest entry, which sits at the
        // tail.
        if (this.undoStack.size() > MAX_STACK_SIZE) {
            this.undoStack.removeLast();
        }
        if (clearRedoStack) {
            this.redoStack.clear();
        }
        refreshToolbar();
    }

    public final boolean hasPoints() {
        boolean z;
        synchronized (this.lock) {
            z = !this.model.points.isEmpty();
        }
        return z;
    }

    public final boolean canUndo() {
        boolean z;
        synchronized (this.lock) {
            z = !this.undoStack.isEmpty();
        }
        return z;
    }

    public final boolean canRedo() {
        boolean z;
        synchronized (this.lock) {
            z = !this.redoStack.isEmpty();
        }
        return z;
    }

    public final void refreshToolbar() {
        if (this.toolbar != null) {
            List<GestureListener.GesturePhase> availableActions = new ArrayList<>();
            if (canUndo()) {
                availableActions.add(GestureListener.GesturePhase.UNDO);
            }
            if (canRedo()) {
                availableActions.add(GestureListener.GesturePhase.REDO);
            }
            if (hasPoints()) {
                availableActions.add(GestureListener.GesturePhase.CLEAR_ALL);
            }
            if (this.model.points.size() >= 3) {
                availableActions.add(GestureListener.GesturePhase.VALIDATE);
            }
            // lastButtons starts null, which never equals a list, so the first refresh always
            // sends buttons and later ones send them only on change. For example, two points, one
            // undo entry and no redo give [UNDO, CLEAR_ALL].
            if (!availableActions.equals(this.lastButtons)) {
                this.lastButtons = availableActions;
                this.toolbar.setToolbarButtons(availableActions.toArray(new GestureListener.GesturePhase[availableActions.size()]));
            }
            // The points are sent on every refresh, even when the buttons are unchanged.
            this.toolbar.setPoints(this.model.points);
        }
    }

    @Override
    public final void dispose() {
        this.undoStack.clear();
        this.redoStack.clear();
    }

    public static String serialize(List<Vector2> points, int minPoints) {
        StringBuilder string = new StringBuilder(60);
        // Fewer than minPoints gives an empty string; otherwise the point (1.5, 2) becomes
        // "1.5:2.0;".
        if (points.size() >= minPoints) {
            for (Vector2 v : points) {
                string.append(v.x).append(":").append(v.y).append(";");
            }
        }
        return string.toString();
    }

    public static List<Vector2> deserialize(String serialized) {
        List<Vector2> points = new ArrayList<>();
        for (String point : serialized.split(";")) {
            // Empty pieces are skipped, so an empty string gives an empty list. A piece without
            // ':' fails with ArrayIndexOutOfBoundsException, and a non-number fails with
            // NumberFormatException.
            if (point.isEmpty()) {
                continue;
            }
            String[] coords = point.split(":");
            points.add(new Vector2(Float.parseFloat(coords[0]), Float.parseFloat(coords[1])));
        }
        return points;
    }
}
