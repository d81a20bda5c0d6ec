package com.talrerel.osmose.visualization.gdxengine.pointer;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;

/**
 * Follows the pointer over the 3D view: keeps the last touched screen point and the ray origin in
 * the scene. It never consumes the event, so the processors after it still receive it.
 */
public final class PointerTracker extends InputAdapter implements Disposable {

    private CameraRig cameraRig;
    public final Vector3 screenPoint = new Vector3();
    public final Vector3 scenePoint = new Vector3();
    public boolean pressed;

    public PointerTracker(final CameraRig cameraRig) {
        this.cameraRig = cameraRig;
    }

    @Override
    public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
        pressed = true;
        track(screenX, screenY);
        return false;
    }

    @Override
    public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
        track(screenX, screenY);
        return false;
    }

    @Override
    public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        pressed = false;
        track(screenX, screenY);
        return false;
    }

    private void track(final int screenX, final int screenY) {
        screenPoint.set(screenX, screenY, 0f);
        if (cameraRig != null && cameraRig.perspectiveCamera != null) {
            scenePoint.set(screenPoint);
            cameraRig.perspectiveCamera.unproject(scenePoint);
        }
    }

    @Override
    public void dispose() {
        cameraRig = null;
    }
}
