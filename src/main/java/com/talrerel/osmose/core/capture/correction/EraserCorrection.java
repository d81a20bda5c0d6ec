/*
 * Eraser variant of PhotoCorrection: it maps eraser UI actions onto the shared begin, apply,
 * reset, cancel and validate steps and supplies the eraser's state keys, mode and error text. Its
 * nativeCorrect reads the capture's stored line list and camera vectors into plain int and float
 * arrays, then returns true unless reading the capture throws.
 */
package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.UndoHistory;

import java.util.List;

public final class EraserCorrection extends PhotoCorrection {
    @Override
    public final boolean handleEvent(final ActionListener.UiAction type) {
        // Every action, handled or not, returns true.
        switch (type) {
            case ERASER_FIX_RESET:
                reset();
                break;
            case ERASER_FIX_CANCEL:
                cancel();
                break;
            case ERASER_FIX_BEGIN:
                // The mode is set before setCapture, because setCapture refreshes the display only
                // when the context mode already equals ERASER.
                context.setMode(Mode3d.ERASER);
                final Optional<? extends BaseCapture> currentCapture = context.state.currentState.project.environment().currentBaseCapture();
                // With no current capture, eraser mode is still entered but nothing is loaded.
                if (currentCapture.isPresent()) {
                    setCapture(currentCapture.get());
                }
                break;
            case ERASER_FIX_VALIDATE:
                saveCorrection();
                break;
            case ERASER_FIX_APPLY:
                applyCorrection();
                break;
            default: break;
        }
        return true;
    }

    @Override
    public final boolean validate() {
        saveCorrection();
        return true;
    }

    @Override
    final EditorPresenter.StateKey tempFileKey() {
        return EditorPresenter.StateKey.ERASER_TEMP_FILE;
    }

    @Override
    final EditorPresenter.StateKey resetCaptureKey() {
        return EditorPresenter.StateKey.ERASER_RESET_CAPTURE;
    }

    @Override
    final EditorPresenter.StateKey captureKey() {
        return EditorPresenter.StateKey.ERASER_CAPTURE;
    }

    @Override
    protected final Mode3d getMode3d() {
        return Mode3d.ERASER;
    }

    @Override
    protected final Strings getErrorString() {
        return Strings.ERROR_ERASER_CORRECTION;
    }

    // Collects the eraser parameters but performs no correction.
    @Override
    protected final boolean nativeCorrect(final String sourcePath, final String destinationPath, final BaseCapture capture) {
        capture.mask().maskAsImage.get();
        final List<Vector2> lines;
        if (capture.lines().isPresent()) {
            // Lines are stored serialized in the capture; with none, the empty list gives
            // zero-length arrays.
            lines = UndoHistory.deserialize(capture.lines().get());
        } else {
            lines = Lists.newArrayList();
        }
        // Each two consecutive points form one segment, so n points give n / 2 segments; with 5
        // points the arrays have length 2, the loop visits i = 0 and 2, and the fifth point is
        // left out.
        final int[] startXs = new int[lines.size() / 2];
        final int[] endXs = new int[lines.size() / 2];
        final int[] startYs = new int[lines.size() / 2];
        final int[] endYs = new int[lines.size() / 2];
        for (int i = 0; i < lines.size() - 1; i += 2) {
            final Vector2 start = lines.get(i);
            final Vector2 end = lines.get(i + 1);
            // The int cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
            startXs[i / 2] = (int) start.x;
            startYs[i / 2] = (int) start.y;
            endXs[i / 2] = (int) end.x;
            endYs[i / 2] = (int) end.y;
        }
        final FloatVector3 cameraPosition = capture.getCameraPosition();
        // Each camera vector is flattened in x, y, z order.
        final float[] cameraPositions = new float[]{cameraPosition.x, cameraPosition.y, cameraPosition.z};
        final FloatVector3 cameraDirection = capture.getCameraDirection();
        final float[] cameraDirections = new float[]{cameraDirection.x, cameraDirection.y, cameraDirection.z};
        final FloatVector3 cameraUp = capture.getCameraUp();
        final float[] cameraUps = new float[]{cameraUp.x, cameraUp.y, cameraUp.z};
        return true;
    }

    @Override
    protected final void restore3dMode() {
        // Needs the capture to be present, so cancel and saveCorrection call it before
        // clearCapture; the mode returns to the one the capture is associated with.
        if (context != null && capture.isPresent()) {
            context.setMode(capture.get().associated3dMode());
        }
    }
}
