package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.tracking.Resettable;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.geometry.AngleTweenPath;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.scene2.RenderModeManager.RenderMode;
import com.talrerel.osmose.visualization.gdxengine.scene2.ScreenLifecycle;
import com.talrerel.osmose.visualization.gdxengine.scene2.VisualizationScreen;

/**
 * This class is an input processor which manages multiple camera controllers
 * and acts as an input bus for globalized the input. When a key is pressed, the
 * camera is switched to the opposite mode. When freelook is active, all input
 * is for that controller. When the first person controller is active, all input
 * is for it.
 *
 */
public final class CameraController
        implements InputProcessor, RenderModeListener, ScreenLifecycle {

    /**
     * The scene on which the controllers operate.
     */
    protected CameraFraming scene;
    /**
     * The controller which allows the camera to fly.
     */
    public FreeLookController freeLook;
    /**
     * The controller which animates the camera with tweens.
     */
    public OrbitCameraController tween;
    /**
     * The settings given to the tween controller.
     */
    public PoiPlacementController cameraSettings;
    /**
     * The last position where the cursor touched the touch screen.
     */
    private final Vector2 lastTouch = new Vector2();
    /**
     * The camera which the controllers manipulate.
     */
    public final PerspectiveCamera camera;
    /**
     * The active controller, which may not necessarily be the active input
     * processor.
     */
    public AbstractCameraController activeController;
    /**
     * Whether all camera control is enabled.
     */
    public boolean enabled;
    /**
     * Whether touch and scroll input is ignored.
     */
    private boolean inputLocked;

    /**
     * Constructor which takes the camera to control.
     *
     * @param camera the camera to control
     */
    public CameraController(PerspectiveCamera camera) {
        // Both controllers start null and disabled. Every input handler checks enabled first, so
        // no event reaches a controller before activate runs.
        super();
        this.camera = camera;
        this.activeController = null;
        this.enabled = false;
        this.inputLocked = false;
    }

    /**
     * Computes the angle in degrees to make the input mesh fill the screen.
     *
     * @param length length of the object
     * @param width  width of the object
     */
    public static double computeAngle(float length, float width) {
        // 6000 is the reference distance, the angles stay in radians until the end.
        double angle = 2 * Math.atan(length / 6000.0f);
        // Worked example: length 6000 gives angle = 2*atan(1) = 90 degrees. With width 12000,
        // angle2 = 2*atan(0.5 * tan(45 degrees)), about 53.13 degrees, and that is returned. If
        // width is zero and length positive, the ratio is infinite, angle2 becomes 180 degrees,
        // and the first angle wins.
        double angle2 = 2 * Math.atan(length
                / width * Math.tan(angle / 2));
        // Both angles are in radians until here, and the smaller one in degrees is returned.
        return Math.min(angle * MathUtils.radiansToDegrees, angle2 * MathUtils.radiansToDegrees);
    }

    /**
     * Locks the input. Upon locking the input, the input events are
     * temporarily disabled until the input is unlocked.
     */
    public final void setInputLocked(boolean locked) {
        // This local flag alone gates touch and scroll input. Key events are not affected by it.
        inputLocked = locked;
        // When no tween controller exists yet, only the local flag changes. A controller created
        // later by activate or setCameraSettings is not given this value here.
        if (this.tween != null) {
            this.tween.locked = locked;
            // collided is always written as the inverse of locked.
            this.tween.collided = !locked;
        }
    }

    /**
     * Sets the scene on which the controllers operate.
     *
     * @param world the scene
     */
    public final void setScene(CameraFraming world) {
        // This only stores the scene. Controllers that already exist keep the scene they were
        // built with, so set it before activate or setCameraSettings.
        this.scene = world;
    }

    /**
     * Returns to the previous camera view used for the given camera controller.
     *
     * @param immediate passed on to the active controller
     */
    public final void resetView(boolean immediate) {
        // This does nothing while disabled or before any controller has been chosen.
        if (!enabled || activeController == null) {
            return;
        }
        activeController.restoreState(immediate);
    }

    @Override
    public final boolean keyDown(int keycode) {
        // Replace the existing camera controller by the other camera mode.
        if (Input.Keys.S == keycode
                && (Gdx.app.getType() != Application.ApplicationType.Android)
                && enabled) {
            // The S key toggle only runs off Android and while enabled. Since enabled is only true
            // between activate and deactivate, activeController is non-null here.
            Vector3 position = new Vector3();
            Vector3 direction = new Vector3();
            Vector3 up = new Vector3();
            // Get settings from the current controller.
            activeController.captureState(position, direction, up);
            switch (activeController.getMode()) {
                case AbstractCameraController.ControllerType.FREE_LOOK:
                    activeController = tween;
                    break;
                case AbstractCameraController.ControllerType.TWEEN:
                    activeController = freeLook;
                    break;
                // Any other mode keeps the current controller.
                default:
                    break;
            }
            // Transfer the settings to the new controller.
            activeController.applyState(position, direction, up);
        }
        // Transmit the event to the active controller.
        if (enabled
                && activeController.enabled) {
            activeController.keyDown(keycode);
        }
        // Returning false leaves the event unconsumed, so other input processors still receive it.
        return false;
    }

    @Override
    public final boolean keyUp(int keycode) {
        // Transmit the event to the active controller.
        if (enabled
                && activeController.enabled) {
            activeController.keyUp(keycode);
        }
        return false;
    }

    @Override
    public final boolean keyTyped(char character) {
        return false;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY,
                                   int pointer, int button) {
        // Update our state so that we can compute future events.
        if (enabled
                && activeController.enabled
                && !inputLocked) {
            // lastTouch is only recorded when the event is actually forwarded.
            lastTouch.set(screenX, screenY);
            activeController.touchDown(screenX, screenY, pointer, button);
        }
        return false;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY,
                                 int pointer, int button) {
        if (enabled
                && activeController.enabled
                && !inputLocked) {
            activeController.touchUp(screenX, screenY, pointer, button);
        }
        return false;
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY,
                                      int pointer) {
        if (enabled
                && activeController.enabled
                && !inputLocked) {
            activeController.touchDragged(screenX, screenY, pointer);
        }
        return false;
    }

    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        final int amount = (int) amountY;

        // Transmit the event to the active controller.
        if (enabled
                && activeController.enabled
                && !inputLocked) {
            activeController.scrolled(amount);
        }
        return false;
    }

    /**
     * Activate the camera controller.
     */
    public final void activate() {
        // Existing controllers, such as those built by setCameraSettings, are reused. Every call
        // makes the tween controller active again.
        this.enabled = true;
        if (this.tween == null) {
            this.tween = new OrbitCameraController(
                    camera,
                    scene,
                    cameraSettings,
                    VisualizationScreen.defaultMode);
        }
        if (this.freeLook == null) {
            this.freeLook = new FreeLookController(camera, scene);
        }
        this.activeController = this.tween;
    }

    /**
     * Deactivate the camera controller.
     */
    public final void deactivate() {
        // Dropping the controllers discards their saved state. The next activate builds new ones,
        // which save the camera pose current at that moment.
        this.enabled = false;
        this.freeLook = null;
        this.tween = null;
        this.activeController = null;
    }

    @Override
    public final void init() {
        //do nothing
    }

    @Override
    public final void update() {
        if (enabled
                && activeController != null) {
            activeController.update();
        }
    }

    @Override
    public final void resize(int width, int height) {
        //do nothing
    }

    @Override
    public final void hide() {
        //do nothing
    }

    @Override
    public final void pause() {
        //do nothing
    }

    @Override
    public final void resume() {
        //do nothing
    }

    @Override
    public final void dispose() {
        //do nothing
    }

    @Override
    public final void onChanged() {
        //do nothing
    }

    @Override
    public final void onModeChangedDetailed(
            final RenderMode previous,
            final RenderMode current,
            final Resettable resettable) {
        // Only the viewer mode turns control on. The listed modes turn it off, and any other mode
        // leaves it unchanged.
        switch (current) {
            case RENDER_MODE_WHITE_PAGE_EDITOR:
            case RENDER_MODE_AR:
            case RENDER_MODE_EDITOR:
            case RENDER_MODE_FREEZE:
            case RENDER_MODE_Y_UP_EDITION:
            case RENDER_MODE_LINE_EDITOR:
            case RENDER_MODE_WHITE_PAGE_VIEWER:
                this.deactivate();
                break;
            case RENDER_MODE_VIEWER:
                this.activate();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onModeChanged(
            final RenderMode previous,
            final RenderMode current) {
        // resetView needs enabled, so this has an effect only once activate has run.
        if (current == RenderMode.RENDER_MODE_VIEWER) {
            resetView(true);
        }
    }

    /**
     * Dynamic value assignment of "cameraSettings" field.
     */
    public final void setCameraSettings(
            PoiPlacementController cameraSettings) {
        // Both controllers are always replaced, even while enabled. activeController is not
        // reassigned here; only activate and the S key set it.
        this.cameraSettings = cameraSettings;
        // Initialize the controllers responsible for moving the camera.
        this.freeLook = new FreeLookController(this.camera, this.scene);
        this.tween = new OrbitCameraController(
                this.camera,
                this.scene,
                this.cameraSettings,
                VisualizationScreen.defaultMode);
    }

    /**
     * Animates the camera so that it frames the given model.
     *
     * @param target the point representation to look at.
     * @param model  the model whose bounds are framed.
     */
    public final void animateFit(
            final BasePointRepresentation target,
            final Furniture2 model) {
        // tween must exist, so activate or setCameraSettings has to have run. No fit starts unless
        // the animator is in STEP_ONE.
        final CameraAnimator animator = tween.animator;
        final int step = animator.state;
        if (step != CameraAnimator.AnimationPhase.STEP_ONE) {
            return;
        }
        final OrientedBoundingBox fitting = model.getBounds();
        // sizeBox is the largest of the three dimensions components.
        final float sizeBox = Math.max(
                fitting.dimensions.x,
                Math.max(
                        fitting.dimensions.y,
                        fitting.dimensions.z));
        final Vector3 modelCenter = fitting.getCenter(new Vector3());
        final Vector3 intermediate = new Vector3(animator.settings.direction);
        Vector3 source = target.getWorldPosition();
        final Vector3 face = target.getRestingFace();
        // A dot product above 0.8 with Y means the face points within about 36.87 degrees of
        // straight up. Such a face is tilted by half a Z unit, rotated by the root's world
        // rotation, and normalized.
        if (face.dot(Vector3.Y) > 0.8f) {
            face.add(Vector3.Z.cpy().scl(0.5f))
                    .mul(SceneNode.getRoot(target).getWorldRotation())
                    .nor();
        }
        // Distance at which the box diagonal fills the field of view: diagonal / (2 * tan(fov /
        // 2)). Example: fov 60 degrees gives tan 30 degrees = 0.577 and a denominator of 1.155, so
        // a diagonal of 2 yields about 1.73.
        final float s = fitting.getDimensionsInto(new Vector3()).len()
                / ((float) Math.tan(
                animator.settings.camera.fieldOfView * MathUtils.degreesToRadians / 2.0f) * 2.0f);
        // A point of interest that hides its markers is aimed at the centre of its selection
        // bounds, but only when those bounds are valid.
        if (target.asPoi() != null && target.asPoi().poiState == PoiRepresentation.PoiState.HIDDEN) {
            OrientedBoundingBox selectionBounds = target.asPoi().anchorItem.getSelectionBounds();
            if (selectionBounds.hasVolume()) {
                source = selectionBounds.getCenter(new Vector3());
            }
        }
        // Example: a sizeBox of 100 puts the height 40 units above the source.
        final float targetHeight = source.y + sizeBox / 2.5f;
        float targetAngle = OrbitTweenAccessor.angleOf(face);
        // Point-of-interest targets get 10 extra degrees and are shifted sideways, perpendicular
        // to Y and the face, by a third of sizeBox.
        if (target.asPoi() != null) {
            targetAngle += 10;
            source.add(Vector3.Y.cpy().crs(face.cpy()).setLength(sizeBox / 3));
        }
        // 0 and 360 are the same heading. Choosing 360 when the camera's current angle is above
        // 180 keeps the target numerically close to the current value.
        if (targetAngle == 0 && OrbitTweenAccessor.angleOf(
                animator.camera.getCamera().position.cpy().sub(modelCenter))
                > 180) {
            targetAngle = 360;
        }
        // The target is set on the class itself, not on this animator.
        OrbitTweenAccessor.setTarget(modelCenter);
        Timeline timeline = Timeline.createParallel();
        final Tween targetTween = Tween.to(animator.camera, 4, 2.0f)
                .target(source.x, source.y, source.z);
        targetTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(targetTween);
        final Tween labelTween = Tween.to(animator.camera, 5, 2.0f)
                .target(intermediate.x,
                        intermediate.y,
                        intermediate.z);
        labelTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(labelTween);
        final Tween angleTween = Tween.to(animator.camera, 6, 2.0f)
                .target(targetAngle).build();
        angleTween.path(new AngleTweenPath());
        angleTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(angleTween);
        final Tween distanceTween = Tween.to(animator.camera, 7, 2.0f)
                .target(s);
        distanceTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(distanceTween);
        final Tween heightTween = Tween.to(animator.camera, 2, 2.0f)
                .target(targetHeight);
        heightTween.ease(TweenEquations.easeInOutExpo);
        timeline = timeline.push(heightTween);
        timeline.setCallbackTriggers(9);
        timeline.setCallback(new CameraAnimator.AnimationCallback(
                animator.camera,
                animator.settings.manager.connector,
                animator.world));
        timeline.start(animator.tweenManager);
    }

    /**
     * Animates the camera from one point of view to another.
     *
     * @param xToY if true, animates towards the end pose, else towards the
     *             start pose.
     */
    public final void animateToPose(boolean xToY) {
        final CameraAnimator animator = tween.animator;
        final int step = animator.state;
        // Going towards the end pose is only allowed from STEP_ONE. Going towards the start pose
        // is allowed from any phase except STEP_THREE.
        if ((xToY
                && step == CameraAnimator.AnimationPhase.STEP_ONE)
                || (!xToY
                && step != CameraAnimator.AnimationPhase.STEP_THREE)) {
            final Vector3 shift;
            final Vector3 moveTo;
            final Vector3 stateChange;
            final Vector3 labelOffset;
            if (xToY) {
                shift = animator.pathEnd.shift;
                moveTo = animator.pathEnd.target;
                stateChange = animator.pathEnd.position;
                labelOffset = animator.pathEnd.labelOffset;
            } else {
                shift = animator.pathStart.shift;
                moveTo = animator.pathStart.target;
                stateChange = animator.pathStart.position;
                labelOffset = animator.pathStart.labelOffset;
            }
            // Example: target (0,0,0) and position (3,0,4) give a distance of 5.
            final float distance = moveTo.dst(stateChange);
            final float turnTo = OrbitTweenAccessor.angleOf(
                    stateChange.cpy().sub(moveTo));
            // A zero shift means the pose has already been reached.
            if (!shift.isZero()) {
                animator.killAll();
                Timeline timeline = Timeline.createParallel();
                final Tween targetTween = Tween.to(animator.camera, 4, 2.0f)
                        .target(moveTo.x, moveTo.y, moveTo.z);
                targetTween.ease(TweenEquations.easeInOutExpo);
                timeline = timeline.push(targetTween);
                final Tween labelTween = Tween.to(animator.camera, 5, 2.0f)
                        .target(labelOffset.x, labelOffset.y, labelOffset.z);
                labelTween.ease(TweenEquations.easeInOutExpo);
                timeline = timeline.push(labelTween);
                final Tween distanceTween = Tween.to(animator.camera, 7, 2.0f)
                        .target(distance);
                distanceTween.ease(TweenEquations.easeInOutExpo);
                timeline = timeline.push(distanceTween);
                final Tween heightTween = Tween.to(animator.camera, 2, 2.0f)
                        .target(stateChange.y);
                heightTween.ease(TweenEquations.easeInOutExpo);
                timeline = timeline.push(heightTween);
                final Tween angleTween = Tween.to(animator.camera, 1, 2.0f)
                        .target(turnTo);
                angleTween.path(new AngleTweenPath());
                final Tween builtAngleTween = angleTween.build();
                builtAngleTween.ease(TweenEquations.easeInOutExpo);
                timeline = timeline.push(builtAngleTween);
                timeline.setCallbackTriggers(9);
                timeline.setCallback(new CameraAnimator.AnimationCallback(
                        animator.camera,
                        animator.settings.manager.connector,
                animator.world));
                timeline.start(animator.tweenManager);
                // The pose's own shift vector is zeroed in place. Calling again in the same
                // direction does nothing until something sets it non-zero again.
                shift.set(Vector3.Zero);
            }
        }
    }

    /**
     * Records the camera's pose as the start pose, the one that switchPose(false) and
     * animateToPose(false) go back to; its shift is the camera's offset from the pivot.
     */
    public final void recordPose() {
        final CameraState pose = tween.animator.pathStart;
        tween.copyStateTo(pose);
        pose.shift.set(pose.position).sub(pose.pivot);
    }

    /**
     * Goes directly to the start or the end point of view.
     *
     * @param xToY if true, goes to the end pose, else to the start pose.
     */
    public final void switchPose(boolean xToY) {
        // This applies the pose at once, with no phase check, no animation, and no change to
        // shift.
        final CameraAnimator animator = tween.animator;
        final CameraState pose = xToY ? animator.pathEnd : animator.pathStart;
        animator.camera.applyState(pose.position, pose.direction, pose.up);
    }
}
