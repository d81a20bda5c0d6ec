package com.talrerel.osmose.visualization.gdxengine.camera;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

/**
 * Base class for the controllers which move a camera.
 * <p>
 * It keeps a saved camera state which can be restored.
 */
public abstract class AbstractCameraController {

    /**
     * Constants for the camera controller modes.
     */
    public static final class ControllerType {

        /**
         * The mode for the tweening mode.
         */
        public static final int TWEEN = 0x1;
        /**
         * The mode for the free-look controller mode.
         */
        public static final int FREE_LOOK = 0x2;
        /**
         * All the modes.
         */
        private static final int[] VALUES = {TWEEN, FREE_LOOK};

        /**
         * Returns a copy of all the modes.
         *
         * @return the modes
         */
        public static int[] values() {
            // A clone is returned so callers cannot change VALUES.
            return VALUES.clone();
        }
    }

    /**
     * The saved starting position of the camera.
     */
    protected Vector3 savedPosition;
    /**
     * The mode being used to move the camera.
     */
    protected int mode;
    /**
     * Whether the camera controller is enabled.
     */
    public boolean enabled;
    /**
     * The camera to control and display results to.
     */
    protected final Camera camera;
    /**
     * Whether the user is currently moving up.
     */
    protected boolean movingUp = false;
    /**
     * Whether the user is currently moving down.
     */
    protected boolean movingDown = false;
    /**
     * Whether the user is currently moving left.
     */
    protected boolean movingLeft = false;
    /**
     * Whether the user is currently moving right.
     */
    protected boolean movingRight = false;
    /**
     * The saved starting direction of the camera.
     */
    private Vector3 savedDirection;
    /**
     * The saved starting "up" value of the camera.
     */
    private Vector3 savedUp;
    /**
     * The scene on which the controllers operate.
     */
    protected CameraFraming scene;

    /**
     * Creates a controller for a particular camera.
     *
     * @param mode the mode of the controller
     */
    protected AbstractCameraController(int mode, Camera camera, CameraFraming scene) {
        super();
        this.mode = mode;
        this.camera = camera;
        this.scene = scene;
        // Copies of the camera's pose at construction become the state that restoreState returns
        // to.
        saveState(
                this.camera.position.cpy(),
                this.camera.direction.cpy(),
                this.camera.up.cpy());
    }

    /**
     * Save the previous camera state.
     *
     * @param position  the position
     * @param direction the direction
     * @param up        the up vector
     */
    protected final void saveState(
            Vector3 position,
            Vector3 direction,
            Vector3 up) {
        // References are stored, not copies, so callers must pass vectors they will not change
        // afterwards.
        this.savedPosition = position;
        this.savedDirection = direction;
        this.savedUp = up;
    }

    /**
     * Returns the mode of this controller.
     *
     * @return the mode
     */
    public final int getMode() {
        return this.mode;
    }

    /**
     * Apply the position, direction, and up vector to the camera.
     *
     * @param position  the position
     * @param direction the direction
     * @param up        the up
     */
    protected final void applyState(
            Vector3 position,
            Vector3 direction,
            Vector3 up) {
        // A null argument leaves that part of the camera unchanged.
        if (position != null) {
            this.camera.position.set(position);
        }
        if (direction != null) {
            this.camera.direction.set(direction);
        }
        if (up != null) {
            this.camera.up.set(up);
        }
    }

    /**
     * Get the position, direction, and up vector to the camera.
     *
     * @param position  the position
     * @param direction the direction
     * @param up        the up
     */
    public final void captureState(
            Vector3 position,
            Vector3 direction,
            Vector3 up) {
        // All three arguments must be non-null. Their values are overwritten with the camera's
        // current pose.
        position.set(this.camera.position.cpy());
        direction.set(this.camera.direction.cpy());
        up.set(this.camera.up.cpy());
    }

    /**
     * Restores the camera to its saved state.
     *
     * @param force not used by this implementation
     */
    public void restoreState(boolean force) {
        // Move the camera to its saved state.
        if (this.enabled) {
            // This has no effect while disabled. set copies values, so the saved vectors are never
            // shared with the camera.
            this.camera.position.set(this.savedPosition);
            this.camera.direction.set(this.savedDirection);
            this.camera.up.set(this.savedUp);
        }
    }

    /**
     * Getter for the camera the controller is controlling.
     *
     * @return the camera being controlled
     */
    public final Camera getCamera() {
        return this.camera;
    }

    /**
     * Updates the camera.
     */
    public abstract void update();

    /**
     * Handles an input event for when a key is pressed or held.
     *
     * @param keycode the keycode for the event
     */
    public abstract void keyDown(int keycode);

    /**
     * Handles an input event for the cursor moving while the mouse is down.
     *
     * @param screenX the x position of the cursor
     * @param screenY the y position of the cursor
     * @param pointer the pointer index
     */
    public abstract void touchDragged(int screenX, int screenY, int pointer);

    /**
     * Handles an input event for when the cursor clicks or touches the screen.
     *
     * @param screenX the x position of the cursor
     * @param screenY the y position of the cursor
     * @param pointer the pointer index
     * @param button  the button to which the event is bound
     */
    public abstract void touchDown(
            int screenX,
            int screenY,
            int pointer,
            int button);

    /**
     * Handles the controller starting to run.
     */
    public abstract void onEnter();

    /**
     * Handles an input event for when a key is released.
     *
     * @param keycode the keycode for the event
     */
    public abstract void keyUp(int keycode);

    /**
     * Handles an input event for when the cursor is lifted from the screen.
     *
     * @param screenX the x position of the cursor
     * @param screenY the y position of the cursor
     * @param pointer the pointer index
     * @param button  the mouse button that was lifted
     */
    public abstract void touchUp(int screenX, int screenY, int pointer, int button);

    /**
     * Handles the controller stopping to run.
     */
    public abstract void onExit();

    /**
     * Handles an input event for when the mouse is scrolled.
     *
     * @param amount the amount by which the mouse wheel is scrolled
     */
    public abstract void scrolled(int amount);
}
