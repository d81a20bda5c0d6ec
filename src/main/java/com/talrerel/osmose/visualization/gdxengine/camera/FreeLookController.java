package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * This is a camera controller which allows full 360-degree freelook capability.
 * <p>
 * It supports rotate the "look" direction by maintaining the "up" fixed and
 * dragging the cursor around.
 * <p>
 * On desktop operating systems, it also allows keyboard navigation.
 */
public final class FreeLookController extends AbstractCameraController implements Disposable {

    /**
     * The speed at which the player can move.
     */
    private final float moveSpeed = 30f;
    /**
     * The speed at which the player can rotate their view.
     */
    private final float rotateSpeed = 0.3f;
    /**
     * The minimum available direction that the user can fly.
     */
    private final int minDirection = -1;
    /**
     * The maximum available direction that the user can fly.
     */
    private final int maxDirection = 1;
    /**
     * The time of the previous update.
     */
    private long lastTimeMillis;
    /**
     * Whether the user is currently dragging the camera.
     */
    private boolean dragging = false;
    /**
     * The start point for the drag interaction.
     */
    private final Vector2 dragStart = new Vector2();

    /**
     * Creates a first-person controller to control a particular camera.
     */
    protected FreeLookController(Camera camera, CameraFraming scene) {
        // The free-look controller is enabled from the start, so CameraController forwards input
        // to it as soon as it is active.
        super(ControllerType.FREE_LOOK, camera, scene);
        this.enabled = true;
    }

    @Override
    public final void keyDown(int keycode) {
        switch (keycode) {
            case Input.Keys.LEFT:
                // Movement flags stay set until the matching keyUp, and update keeps moving the
                // camera while they are set.
                this.movingLeft = true;
                break;
            case Input.Keys.RIGHT:
                this.movingRight = true;
                break;
            case Input.Keys.UP:
                this.movingUp = true;
                break;
            case Input.Keys.DOWN:
                this.movingDown = true;
                break;
            case Input.Keys.SPACE:
                // SPACE returns to the state saved when this controller was constructed.
                this.restoreState(false);
                break;
            default:
                break;
        }
    }

    @Override
    public final void keyUp(int keycode) {
        switch (keycode) {
            case (Input.Keys.UP):
                this.movingUp = false;
                break;
            case (Input.Keys.DOWN):
                this.movingDown = false;
                break;
            case (Input.Keys.RIGHT):
                this.movingRight = false;
                break;
            case (Input.Keys.LEFT):
                this.movingLeft = false;
                break;
            default:
        }
    }

    @Override
    public final void touchDown(
            int screenX, int screenY, int pointer, int button) {
        if (button == Input.Buttons.LEFT) {
            // Resetting dragStart on press makes the first drag delta relative to the press point.
            this.dragStart.set(screenX, screenY);
            if (!this.dragging) {
                this.dragging = true;
            }
        }
    }

    @Override
    public final void touchUp(
            int screenX, int screenY, int pointer, int button) {
        if (button == Input.Buttons.LEFT) {
            this.dragging = false;
        }
    }

    @Override
    public final void touchDragged(int screenX, int screenY, int pointer) {
        if (this.dragging) {
            // The user is rotating the view.
            final float diffX = screenX - this.dragStart.x;
            final float diffY = screenY - this.dragStart.y;
            // Rotate the "look" direction by rotating around up how much the
            // player dragged around the y axis.
            Vector3 position = new Vector3();
            Vector3 direction = new Vector3();
            Vector3 up = new Vector3();
            this.captureState(position, direction, up);
            // Forcing up to world Y on every drag keeps roll from building up.
            up.set(Vector3.Y);
            direction.rotate(
                    up,
                    diffX * this.rotateSpeed * this.minDirection);
            direction.nor();
            // Compute the side vector.
            // Handle when the user drags the screen up or down, which
            // corresponds in a rotation around *a different vector* than up
            // right around the look direction.
            final Vector3 side = up.cpy().crs(direction.cpy()).nor();
            // Rotate direction about that "side" vector.
            direction.rotate(
                    side,
                    diffY * this.rotateSpeed * this.maxDirection);
            direction.nor();
            this.applyState(position, direction, up);
        }
        // Update the last position.
        this.dragStart.set(screenX, screenY);
    }

    @Override
    public final void scrolled(int amount) {
        //do nothing
    }

    @Override
    public final void update() {
        final long time = TimeUtils.millis();
        // Initialize the last time in case it hadn't been initialized before.
        if (this.lastTimeMillis == 0L) {
            // On the first update the delta is zero, so the camera does not jump.
            this.lastTimeMillis = time;
        }
        // Elapsed time in frames of 16 ms.
        final float deltaMillis =
                (float) (time - this.lastTimeMillis)
                        / 16.0f;
        // Determine where to move the camera.
        final Vector3 position = new Vector3();
        final Vector3 direction = new Vector3();
        final Vector3 up = new Vector3();
        this.captureState(position, direction, up);
        up.set(Vector3.Y);
        final Vector3 side = up.cpy().crs(direction.cpy()).nor();
        if (this.movingRight) {
            // Because side points left, right moves along -side and left along +side.
            position.add(side.cpy().scl(this.minDirection * this.moveSpeed * deltaMillis));
        }
        if (this.movingLeft) {
            position.add(side.cpy().scl(this.maxDirection * this.moveSpeed * deltaMillis));
        }
        if (this.movingUp) {
            // Forward and back follow the full look direction, so looking up or down also moves
            // the camera vertically.
            position.add(
                    direction.cpy().nor()
                            .scl(this.maxDirection * this.moveSpeed * deltaMillis));
        }
        if (this.movingDown) {
            position.add(
                    direction.cpy().nor()
                            .scl(this.minDirection * this.moveSpeed * deltaMillis));
        }
        this.lastTimeMillis = time;
        this.applyState(position, direction, up);
    }

    @Override
    public final void onEnter() {
        //do nothing
    }

    @Override
    public final void onExit() {
        //do nothing
    }

    @Override
    public final void dispose() {
        //do nothing
    }
}
