package com.talrerel.osmose.visualization.gdxengine.overlay;

import com.badlogic.gdx.utils.Disposable;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.background.SceneComponent;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;
import com.talrerel.osmose.visualization.gdxengine.pointer.PointerTracker;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager;

/**
 * The scene's input source in the Y-up edition: it takes the pointer tracker of the screen, keeps
 * the last camera pose captured or applied, and hands it out as the editor's result.
 */
public final class SceneOverlay implements SceneComponent, RenderModeListener, Disposable {

    public PointerTracker pointerTracker;
    /** The last pose captured or applied; null until one arrives. */
    public CameraDirectionData editorResult;
    public RenderModeManager.RenderMode mode;
    /** The results of the up editor, published by its get-result command. */
    public Publisher<CameraDirectionData> results = new Publisher<>();

    @Override
    public void onCapturePose(final CameraDirectionData data) {
        editorResult = data;
    }

    @Override
    public void applyCameraDirection(final CameraDirectionData data) {
        editorResult = data;
    }

    @Override
    public void onChanged() {
    }

    @Override
    public void onModeChanged(final RenderModeManager.RenderMode from, final RenderModeManager.RenderMode to) {
        mode = to;
    }

    @Override
    public void onModeChangedDetailed(final RenderModeManager.RenderMode from, final RenderModeManager.RenderMode to,
                                      final Resettable notifier) {
    }

    @Override
    public void dispose() {
        pointerTracker = null;
        editorResult = null;
        if (results != null) {
            results.close();
        }
        results = null;
    }
}
