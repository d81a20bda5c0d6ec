/*
 * Turns mouse, touch, wheel and keyboard input into a camera that orbits, pans and zooms around a
 * pivot point, with velocities that decay over frames to give inertia. The input handlers only set
 * flags and velocities, or move a captured position straight away for pinch and wheel. `update`,
 * called once per frame, integrates keyboard motion, rotation about the pivot and panning of pivot
 * and camera together, then damps the velocities. Every candidate position passes through
 * `constrainPosition`, which commits it with `applyState` and records it in `previousPosition`.
 * Idle time and the POI controller's state drive auto-focus through the `CameraAnimator`, whose
 * tweens advance at the end of `update`.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.TimeUtils;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.Density;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.geometry.PickingInputProcessor;
import com.talrerel.osmose.visualization.gdxengine.geometry.Stopwatch;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

import java.util.Map;

/** Allows rotating, moving and zooming the camera with the mouse or the keyboard, including inertia. */
public class OrbitCameraController extends AbstractCameraController implements Disposable {
    /** Unifies the panning, rotating and zooming based on the screen density. */
    private static Tuning tuning;
    /**
     * Holds the values that drag, pinch and scroll actually read; `setSensitivity` copies `tuning`
     * into it. Both fields are static and are replaced by every constructor, so the most recently
     * built controller's sensitivity applies to all instances.
     */
    private static Tuning defaultTuning;
    /**
     * Built in the constructor; `restoreState` and `update` reach its tween manager, camera,
     * settings, world and elapsed time through it.
     */
    public final CameraAnimator animator;
    /**
     * Measures time since the last touch. `touchDown` and `setAutoFocusDelay` reset it, `update`
     * starts it, and its elapsed time is compared with `autoFocusDelay` and with 30.
     */
    final Stopwatch idleTimer;
    /** Last position accepted by the constraints */
    private final Vector3 previousPosition = new Vector3();
    private final PoiPlacementController poiController;
    /** The camera is looking at and rotates around the pivot */
    Vector3 pivot;
    /**
     * Track whether pointers 0 and 1 are down; `update` clears both whenever the input reports no
     * touch at all, so a missed touchUp cannot leave them set.
     */
    private boolean firstTouchDown;
    private boolean secondTouchDown;
    /**
     * Last screen positions of pointers 0 and 1; `touchDragged` overwrites them after each event,
     * so every drag delta is measured from the previous event and not from the press.
     */
    private final Vector2 firstTouch;
    private final Vector2 secondTouch;
    /**
     * Start of the current tap window; it is only refreshed when a press comes more than 500 ms
     * after it, so rapid presses keep the first timestamp and position.
     */
    private long lastTapMillis;
    private final Vector2 lastTapPosition;
    /** Direction of the drag on the screen */
    private Vector2 firstDragDirection = new Vector2(0, 0);
    private Vector2 secondDragDirection = new Vector2(0, 0);
    /**
     * Sign of the velocity at the moment it was set. Damping subtracts direction times damping and
     * clamps to zero once the product of direction and velocity turns negative, so velocity falls
     * to zero without reversing.
     */
    private int yawDirection = 1;
    private int pitchDirection = 1;
    /**
     * Damping per frame. `touchDragged` recomputes it as a tenth of the velocity's magnitude, with
     * a floor of 0.2 for rotation and 1.0 for panning. For example, yaw velocity 4 gives damping
     * 0.4, so the velocity reaches zero after ten frames.
     */
    private float yawDamping = 0.2f;
    private float pitchDamping = 0.2f;
    private float panDampingX = 5.0f;
    private float panDampingY;
    /**
     * Yaw and pitch are degrees per frame passed to `Vector3.rotate`; the pan values are world
     * units added to both pivot and position each frame.
     */
    private float yawVelocity;
    private float pitchVelocity;
    private float panVelocityX;
    private float panVelocityY;
    private int panDirectionX;
    private int panDirectionY;
    /** Used to compute display-independent timesteps that account for timing deviations between frames */
    private long lastFrameMillis;
    /**
     * Set while a zoom key is held and read by every `update` call.
     */
    private boolean zoomingIn;
    private boolean zoomingOut;
    /**
     * The left button selects orbiting in a one-finger drag; the middle and right buttons select
     * panning. A held middle button also zeroes the pan velocity every frame, so middle-button
     * panning has no inertia.
     */
    private boolean orbitButtonHeld;
    private boolean secondaryButtonHeld;
    private boolean tertiaryButtonHeld;
    /** Idle time after which to automatically move the camera to focus on the selection, negative to disable */
    private float autoFocusDelay;
    /**
     * Result of the latest `constrainPosition` call, true only when a position was committed.
     * `update` forces it to false while auto-focusing.
     */
    boolean collided;
    /** Flag to know if the camera is moving to focus on the selection automatically */
    boolean autoFocusing;
    /**
     * While set, `update` neither starts the idle timer nor auto-focuses.
     */
    boolean locked;
    /** Saved camera state */
    private Vector3 entryPosition;
    private Vector3 entryUp;
    private Vector3 entryDirection;
    private Vector3 savedPivot;

    /**
     * Order matters here: `previousPosition` and `pivot` must be set before `constrainPosition`
     * reads them, and `tuning` must exist before `setSensitivity` writes into it.
     */
    public OrbitCameraController(
            final Camera newCamera,
            final CameraFraming event,
            final PoiPlacementController poiController,
            final int speed) {
        super(ControllerType.FREE_LOOK, newCamera, event);
        tuning = new Tuning();
        defaultTuning = new Tuning();
        this.poiController = poiController;
        // Capture
        final Vector3 position = newCamera.position.cpy(), direction = newCamera.direction.cpy(), up = newCamera.up.cpy();
        previousPosition.set(position);
        pivot = event.target.cpy();
        // Pre-apply constraints
        constrainPosition(position);
        // Save with captured position
        saveState(position, direction, up);
        firstTouchDown = false;
        secondTouchDown = false;
        firstTouch = new Vector2();
        secondTouch = new Vector2();
        enabled = true;
        // Starting the tap window at construction means a press within 500 ms of creation falls
        // inside the window and does not open a new one.
        lastTapMillis = TimeUtils.millis();
        lastTapPosition = new Vector2(0, 0);
        animator = new CameraAnimator(this, poiController);
        idleTimer = new Stopwatch();
        // Negative disables auto-focus until `setAutoFocusDelay` is called.
        autoFocusDelay = -1;
        setSensitivity(speed);
    }

    /**
     * Picks pan, zoom and rotate speeds from the speed level and
     * `VisualizationListener.screenDensity`, then copies them into `defaultTuning`. A level or
     * density with no matching case leaves `tuning` as it was, and those values are still copied.
     * For example, MEDIUM on XHDPI gives pan 1, zoom 2.5 and rotate 15. Because the method writes
     * into the static `tuning`, a controller must have been constructed before it is called.
     */
    public static void setSensitivity(final int sensitivity) {
        switch (sensitivity) {
            case SpeedLevel.LOW:
                switch (VisualizationListener.screenDensity) {
                    // LDPI has no statements of its own and falls through to the MDPI values.
                    case Density.LDPI:
                    case Density.MDPI:
                        tuning.panSpeed = 1.1f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 1 * 1f;
                        break;
                    case Density.HDPI:
                        tuning.panSpeed = 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 1 * 1f;
                        break;
                    case Density.XHDPI:
                        tuning.panSpeed = 1 * 1f;
                        tuning.zoomSpeed = 1.5f * 1f;
                        tuning.rotateSpeed = 10 * 1f;
                        break;
                    case Density.TVDPI:
                        tuning.panSpeed = 0.8f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 1 * 1f;
                        break;
                    case Density.DEFAULT:
                        tuning.panSpeed = 0.8f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 1 * 1f;
                        break;
                    case Density.XXHDPI:
                        tuning.panSpeed = 0.7f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 1 * 1f;
                        break;
                    case Density.XXXHDPI:
                        tuning.panSpeed = 3f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 1 * 1f;
                        break;
                }
                break;
            case SpeedLevel.MEDIUM:
                switch (VisualizationListener.screenDensity) {
                    case Density.LDPI:
                    case Density.MDPI:
                        tuning.panSpeed = 1.3f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 2 * 1f;
                        break;
                    case Density.HDPI:
                        tuning.panSpeed = 1.5f * 1f;
                        tuning.zoomSpeed = 1f * 1f;
                        tuning.rotateSpeed = 2 * 1f;
                        break;
                    case Density.XHDPI:
                        tuning.panSpeed = 1 * 1f;
                        tuning.zoomSpeed = 2.5f * 1f;
                        tuning.rotateSpeed = 15 * 1f;
                        break;
                    case Density.TVDPI:
                        tuning.panSpeed = 0.9f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 2 * 1f;
                        break;
                    case Density.DEFAULT:
                        tuning.panSpeed = 1 * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 2 * 1f;
                        break;
                    case Density.XXHDPI:
                        tuning.panSpeed = 1 * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 2 * 1f;
                        break;
                    case Density.XXXHDPI:
                        tuning.panSpeed = 3f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 2 * 1f;
                        break;
                }
                break;
            case SpeedLevel.HIGH:
                switch (VisualizationListener.screenDensity) {
                    case Density.LDPI:
                    case Density.MDPI:
                        tuning.panSpeed = 1.5f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 3 * 1f;
                        break;
                    case Density.HDPI:
                        tuning.panSpeed = 1.5f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 3 * 1f;
                        break;
                    case Density.XHDPI:
                        tuning.panSpeed = 2 * 1f;
                        tuning.zoomSpeed = 4 * 1f;
                        tuning.rotateSpeed = 20 * 1f;
                        break;
                    case Density.TVDPI:
                        tuning.panSpeed = 1.1f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 3 * 1f;
                        break;
                    case Density.DEFAULT:
                        tuning.panSpeed = 1.2f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 3 * 1f;
                        break;
                    case Density.XXHDPI:
                        tuning.panSpeed = 1.2f * 1f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 3 * 1f;
                        break;
                    case Density.XXXHDPI:
                        tuning.panSpeed = 3f;
                        tuning.zoomSpeed = 1 * 1f;
                        tuning.rotateSpeed = 3 * 1f;
                        break;
                }
                break;
        }
        // Only `defaultTuning` is read by the input handlers, so this copy is what makes the new
        // speeds take effect.
        defaultTuning.panSpeed = tuning.panSpeed;
        defaultTuning.zoomSpeed = tuning.zoomSpeed;
        defaultTuning.rotateSpeed = tuning.rotateSpeed;
    }

    @Override
    public final void restoreState(final boolean animate) {
        if (animate) {
            // Abort previous animation
            animator.tweenManager.killAll();
            // Animate camera back to default state
            final Vector3 position = new Vector3(), direction = new Vector3(), up = new Vector3();
            animator.camera.captureState(position, direction, up);
            final OrientedBoundingBox bound = animator.settings.getState();
            // Nothing is tweened unless the settings' box has volume; `autoFocusing` is still
            // cleared afterwards.
            if (bound != null && bound.hasVolume()) {
                final Vector3 dimensions = new Vector3(), finalTarget = new Vector3();
                bound.getCenter(finalTarget);
                bound.getDimensionsInto(dimensions);
                // Chooses the yaw end value so the tween turns the short way. With settings yaw 10
                // and current yaw 350, 350 is above 190, so the target becomes 370 and the camera
                // turns 20 degrees instead of 340.
                float finalYaw = animator.settings.yaw;
                final float currentYaw = OrbitTweenAccessor.angleOf(position.cpy().sub(finalTarget));
                if (currentYaw > (180 + animator.settings.yaw)) {
                    finalYaw = 360 + animator.settings.yaw;
                }
                // `epsilonEquals` with tolerance 1 compares each axis. When the camera is away
                // from the saved position, the first node's labels or POIs are faded to an alpha
                // of 0.001.
                if (!position.epsilonEquals((animator.settings.position), 1f)) {
                    if (animator.settings.manager.container.isNotEmpty()) {
                        final Furniture2 hovered = animator.settings.manager.container.nodes.first();
                        if (hovered != null && hovered.labelsVisible) {
                            animator.world.animateAlphaPosition(hovered, 0.001f);
                        } else if (hovered != null && hovered.poisVisible) {
                            animator.world.animateAlpha(hovered, 0.001f);
                        }
                    }
                }
                // No timeline is built when the camera is within 100 units of the saved position
                // and within 5 degrees of the target yaw.
                if (position.cpy().sub(animator.settings.position).len() > 100f || Math.abs(currentYaw - finalYaw) > 5.0f) {
                    final float finalDistance = animator.settings.position.dst(animator.settings.target);
                    // The box centre is handed to `OrbitTweenAccessor` before any tween is built.
                    OrbitTweenAccessor.setTarget(finalTarget);
                    Tween tween = Tween.to(animator.camera, 4, 2.0f).target(animator.settings.target.x, animator.settings.target.y, animator.settings.target.z);
                    tween.ease(TweenEquations.easeInOutExpo);
                    // All five tweens run in parallel for 2 seconds. The one pushed next sets no
                    // easing, so it uses the tween library's default.
                    Timeline timeline = Timeline.createParallel().push(tween);
                    timeline = timeline.push(Tween.to(animator.camera, 5, 2.0f).target(animator.settings.direction.x, animator.settings.direction.y, animator.settings.direction.z));
                    tween = Tween.to(animator.camera, 6, 2.0f).target(finalYaw);
                    tween.ease(TweenEquations.easeInOutExpo);
                    timeline = timeline.push(tween);
                    tween = Tween.to(animator.camera, 7, 2.0f).target(finalDistance);
                    tween.ease(TweenEquations.easeInOutExpo);
                    timeline = timeline.push(tween);
                    final Tween heightTween = Tween.to(animator.camera, 2, 2.0f).target(animator.settings.position.y);
                    heightTween.ease(TweenEquations.easeInOutExpo);
                    timeline = timeline.push(heightTween);
                    timeline.setCallbackTriggers(9);
                    // The callback receives the camera, the manager's connector and the world.
                    timeline.setCallback(new CameraAnimator.AnimationCallback(animator.camera, animator.settings.manager.connector, animator.world));
                    timeline.start(animator.tweenManager);
                }
            }
            // Prevent any auto rotation while resetting the previous camera state
            autoFocusing = false;
        } else {
            // Saves the scene's position, with the unit vector toward `scene.target` as the
            // direction. It then resets the pivot to that target before the base class restores
            // without animation, so later orbiting centres on it.
            saveState(scene.position.cpy(), scene.target.cpy().sub(scene.position.cpy()).nor(), scene.direction.cpy());
            pivot = scene.target.cpy();
            super.restoreState(false);
        }
    }

    /**
     * Changes `position` in place and returns true only when it committed a position via
     * `applyState`. There are three cases. If the candidate lies on the far side of the pivot from
     * `previousPosition` (their offsets more than 90 degrees apart), it is only recorded. If it is
     * within 0.1 of `previousPosition` on every axis, nothing happens. Otherwise the height,
     * collision or minimum-distance, tilt and maximum-distance rules are applied.
     */
    private boolean constrainPosition(final Vector3 position) {
        if (previousPosition.cpy().sub(pivot).nor().dot(position.cpy().sub(pivot).nor()) < 0.0) {
            previousPosition.set(position);
        } else if (previousPosition.epsilonEquals(position, 0.1f)) {
        } else {
            // The distance is taken before the height is lifted so the rescale below can keep it.
            final float length = pivot.dst(position);
            Vector3 direction = pivot.cpy().sub(position.cpy()).nor();
            Vector3 right = Vector3.Y.cpy().crs(direction.cpy()).nor();
            Vector3 up = direction.cpy().crs(right.cpy().nor());
            // The static zoomSpeed of CameraFraming acts as the minimum camera height here.
            // After lifting y, the offset is rescaled so the distance to the pivot stays the same,
            // and up is reset to world Y.
            if (position.y < CameraFraming.zoomSpeed) {
                position.y = CameraFraming.zoomSpeed;
                // Example: pivot at the origin, candidate (30, -40, 0) at distance 50, minimum
                // height 10. y becomes 10, and the offset (30, 10, 0) is rescaled to length 50,
                // giving about (47.4, 15.8, 0).
                position.set(pivot.cpy().add(position.cpy().sub(pivot).setLength(length)));
                direction = pivot.cpy().sub(position.cpy()).nor();
                up.set(Vector3.Y);
            }
            // Group constraints
            final Vector3 camToOrigin = position.cpy().sub(pivot.cpy());
            final float currentDistance = camToOrigin.len();
            final Vector3 camDirection = camToOrigin.nor();
            // Collisions are checked only when enabled and exactly one item is selected; otherwise
            // only the minimum distance is enforced.
            if (scene.collisionsEnabled && scene.manager.container.isSingle()) {
                // Push the camera out of the parts of the single selected item
                final Map<Furniture2, OrientedBoundingBox> partBounds = scene.manager.container.nodes.first().getLayers();
                final OrientedBoundingBox cameraBounds = new OrientedBoundingBox(position, Vector3.Z, new Vector3(500.0f, 500.0f, 500.0f));
                // Motion since the last accepted position; each intersecting part subtracts it
                // once.
                final Vector3 motion = position.cpy().sub(previousPosition);
                for (final OrientedBoundingBox partBound : partBounds.values()) {
                    if (cameraBounds.intersects(partBound)) {
                        position.add(penetration(motion).scl(-1.0f));
                    }
                }
            } else if (currentDistance <= scene.minDistance) {
                // Pushes out to exactly the minimum: with minDistance 200 and currentDistance 150,
                // the camera moves 50 units further along the offset.
                position.add(camDirection.scl(scene.minDistance - currentDistance));
            }
            // Keep the camera from tilting further than 85 degrees from the vertical
            final double yAngle = 1f * Math.acos(Vector3.Y.cpy().dot(up));
            if (yAngle < 1.483529806137085) {
                // `currentDistance` was measured before any collision or minimum-distance push.
                if (currentDistance <= scene.maxDistance) {
                    applyState(position, direction, up);
                    previousPosition.set(position);
                } else {
                    // Pulls back to the maximum: with maxDistance 1000 and currentDistance 1200,
                    // the camera moves 200 units toward the pivot.
                    position.add(camToOrigin.nor().scl(scene.maxDistance - currentDistance));
                    applyState(position, direction, up);
                    previousPosition.set(position);
                }
                return true;
            } else {
                // A camera tilted past the limit is neither applied nor recorded, so the previous
                // state stays.
                return false;
            }
        }
        return false;
    }

    public final void lookAt(final Vector3 target) {
        // The direction runs from the target toward the pivot. Null is passed as the position, so
        // only the orientation is handed to `applyState`.
        final Vector3 direction = (pivot.cpy().sub(target.cpy())).nor();
        final Vector3 right = (Vector3.Y.cpy().crs(direction.cpy())).nor();
        final Vector3 up = direction.cpy().crs(right.cpy().nor());
        applyState(null, direction, up);
    }

    @Override
    public final void keyDown(final int keycode) {
        // Only sets flags that `update` consumes each frame, except SPACE, which starts an
        // animated restore at once.
        switch (keycode) {
            case Keys.UP:
                movingUp = true;
                break;
            case Keys.DOWN:
                movingDown = true;
                break;
            case Keys.LEFT:
                movingLeft = true;
                break;
            case Keys.RIGHT:
                movingRight = true;
                break;
            case Keys.SPACE:
                restoreState(true);
                break;
            case Keys.MINUS:
            case Keys.PAGE_DOWN:
                zoomingOut = true;
                break;
            case Keys.PLUS:
            case Keys.PAGE_UP:
                zoomingIn = true;
                break;
        }
    }

    @Override
    public final void keyUp(final int keycode) {
        // Clears the matching flags; SPACE has no release action.
        switch (keycode) {
            case Keys.UP:
                movingUp = false;
                break;
            case Keys.DOWN:
                movingDown = false;
                break;
            case Keys.LEFT:
                movingLeft = false;
                break;
            case Keys.RIGHT:
                movingRight = false;
                break;
            case Keys.MINUS:
            case Keys.PAGE_DOWN:
                zoomingOut = false;
                break;
            case Keys.PLUS:
            case Keys.PAGE_UP:
                zoomingIn = false;
                break;
        }
    }

    @Override
    public final void touchDown(final int screenX, final int screenY, final int pointer, final int button) {
        // Any press cancels auto-focus and restarts idle counting when auto-focus is enabled, even
        // when the delay of 0 then causes an early return.
        if (autoFocusDelay >= 0) {
            idleTimer.reset();
            autoFocusing = false;
        }
        if (autoFocusDelay == 0) {
            return;
        }
        if (button == Buttons.LEFT || button == Buttons.MIDDLE || button == Buttons.RIGHT) {
            // Update previous state
            if (button == Buttons.LEFT) {
                orbitButtonHeld = true;
            } else if (button == Buttons.MIDDLE) {
                secondaryButtonHeld = true;
            } else if (button == Buttons.RIGHT) {
                tertiaryButtonHeld = true;
            }
            if (pointer == 0) {
                firstTouch.set(screenX, screenY);
                if (!firstTouchDown) {
                    firstTouchDown = true;
                }
            } else if (pointer == 1) {
                secondTouch.set(screenX, screenY);
                if (!secondTouchDown) {
                    secondTouchDown = true;
                }
            }
            // Detect tap
            final long lastTapMillis = this.lastTapMillis;
            if (TimeUtils.millis() - lastTapMillis < 500f) {
                // Desktop and web require the exact pixel for a repeated tap; Android and iOS
                // accept any point within `tapSlop` on each axis.
                if (Gdx.app.getType() != Application.ApplicationType.Android
                        && Gdx.app.getType() != Application.ApplicationType.iOS) {
                    if (screenX == (int) lastTapPosition.x && screenY == (int) lastTapPosition.y) {
                        // Double tap: no action
                    }
                } else if (PickingInputProcessor.isWithinTolerance(screenX, (int) lastTapPosition.x, PickingInputProcessor.tapSlop)
                        && PickingInputProcessor.isWithinTolerance(screenY, (int) lastTapPosition.y, PickingInputProcessor.tapSlop)) {
                    // Double tap: no action
                }
            } else {
                this.lastTapMillis = TimeUtils.millis();
                lastTapPosition.set(screenX, screenY);
            }
        }
    }

    @Override
    public final void touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        if (autoFocusDelay == 0) {
            return;
        }
        // When the camera has not moved since its last committed position, releasing hides the POI
        // display.
        if (enabled && !isPositionChanged()) {
            poiController.toggleDisplay(false);
        }
        if (button == Buttons.LEFT || button == Buttons.MIDDLE || button == Buttons.RIGHT) {
            // Update previous state
            if (button == Buttons.LEFT) {
                orbitButtonHeld = false;
            } else if (button == Buttons.MIDDLE) {
                secondaryButtonHeld = false;
            } else if (button == Buttons.RIGHT) {
                tertiaryButtonHeld = false;
            }
            // Unset move flags
            if (pointer == 0) {
                // Releasing pointer 0 near the tap start counts as a tap and stops all inertia at
                // once.
                if (lastTapPosition.dst(screenX, screenY) < PickingInputProcessor.tapSlop) {
                    // Cancel movement immediately
                    yawVelocity = 0.0f;
                    pitchVelocity = 0.0f;
                    panVelocityX = 0.0f;
                    panVelocityY = 0.0f;
                    if (enabled) {
                        poiController.toggleDisplay(false);
                    }
                }
                firstTouchDown = false;
            } else if (pointer == 1) {
                secondTouchDown = false;
            }
        }
    }

    @Override
    public final void touchDragged(final int screenX, final int screenY, final int pointer) {
        if (autoFocusDelay == 0) {
            return;
        }
        if (firstTouchDown) {
            if (!secondTouchDown) {
                if (orbitButtonHeld) {
                    // Screen size in millimeters
                    final float w = Gdx.graphics.getWidth() / Gdx.graphics.getPpiX() * 25.4f;
                    final float h = Gdx.graphics.getHeight() / Gdx.graphics.getPpiY() * 25.4f;
                    // Rotating around the object
                    final float yawVelocity = 360f * defaultTuning.rotateSpeed * (screenX - firstTouch.x) / w / Gdx.graphics.getFramesPerSecond() * -1.0f;
                    final float pitchVelocity = 360f * defaultTuning.rotateSpeed * (screenY - firstTouch.y) / h / Gdx.graphics.getFramesPerSecond() * 1.0f;
                    // On WebGL a zero delta keeps the previous velocity; elsewhere every event
                    // overwrites it, including with zero.
                    if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
                        if (yawVelocity != 0) {
                            this.yawVelocity = yawVelocity;
                            yawDirection = yawVelocity < 0 ? -1 : 1;
                        }
                        if (pitchVelocity != 0) {
                            this.pitchVelocity = pitchVelocity;
                            pitchDirection = pitchVelocity < 0 ? -1 : 1;
                        }
                    } else {
                        this.yawVelocity = yawVelocity;
                        yawDirection = yawVelocity < 0 ? -1 : 1;
                        this.pitchVelocity = pitchVelocity;
                        pitchDirection = pitchVelocity < 0 ? -1 : 1;
                    }
                } else if (secondaryButtonHeld || tertiaryButtonHeld) {
                    // Translating the camera
                    final Vector3 position = new Vector3(), direction = new Vector3(), up = new Vector3();
                    captureState(position, direction, up);
                    // Lower zoom translate less
                    final float zoomLevel = position.len() / savedPosition.len();
                    float panVelocityX = (screenX - firstTouch.x) * zoomLevel;
                    float panVelocityY = (screenY - firstTouch.y) * zoomLevel;
                    if (panVelocityX != 0) {
                        this.panVelocityX = panVelocityX;
                        panDirectionX = panVelocityX < 0 ? -1 : 1;
                    }
                    if (panVelocityY != 0) {
                        this.panVelocityY = panVelocityY;
                        panDirectionY = panVelocityY < 0 ? -1 : 1;
                    }
                }
            } else {
                // Only the pointer that fired the event has a new position; the other keeps its
                // stored one.
                final Vector2 firstCurrentPosition = firstTouch.cpy();
                final Vector2 secondCurrentPosition = secondTouch.cpy();
                if (pointer == 0) {
                    firstCurrentPosition.set(screenX, screenY);
                } else if (pointer == 1) {
                    secondCurrentPosition.set(screenX, screenY);
                }
                final Vector3 position = new Vector3(), direction = new Vector3(), up = new Vector3();
                captureState(position, direction, up);
                // Compute distance and direction between fingers
                final float distance = secondTouch.cpy().sub(firstTouch).len();
                final float newDistance = secondCurrentPosition.cpy().sub(firstCurrentPosition).len();
                final Vector2 firstDirection = firstCurrentPosition.cpy().sub(firstTouch);
                final Vector2 secondDirection = secondCurrentPosition.cpy().sub(secondTouch);
                // The drag direction is only updated when the integer delta is non-zero, so
                // sub-pixel jitter keeps the last direction.
                if ((int) firstDirection.x != 0 || (int) firstDirection.y != 0) {
                    firstDragDirection = firstDirection.cpy().nor();
                }
                if ((int) secondDirection.x != 0 || (int) secondDirection.y != 0) {
                    secondDragDirection = secondDirection.cpy().nor();
                }
                // Average movement of both fingers
                firstDirection.add(secondDirection).scl(1f / 2.0f);
                // Dot product to check if each finger is moving in the same direction
                final double cosAngle = firstDragDirection.dot(secondDragDirection);
                // A cosine between 0.9 and 1 means the fingers move within about 26 degrees of
                // each other, which is treated as a two-finger pan.
                if (cosAngle < 1.1f && cosAngle > 0.9f) {
                    final float zoomLevel = position.len() / savedPosition.len();
                    final float velocityX = firstDirection.x * defaultTuning.panSpeed * 1f * zoomLevel;
                    final float velocityY = zoomLevel * (firstDirection.y * defaultTuning.panSpeed * 1f);
                    this.panVelocityX = velocityX;
                    panDirectionX = this.panVelocityX < 0 ? -1 : 1;
                    this.panVelocityY = velocityY;
                    panDirectionY = this.panVelocityY < 0 ? -1 : 1;
                    // Pinch zoom only when not already panning
                } else if (this.panVelocityX == 0 && this.panVelocityY == 0) {
                    // Example: fingers spread apart by 20 px with zoomSpeed 1 move the camera 100
                    // units forward along its direction; pinching together moves it back.
                    position.add(direction.cpy().nor().scl((newDistance - distance) * 5f * defaultTuning.zoomSpeed));
                    collided = constrainPosition(position);
                }
            }
            if (pointer == 0) {
                firstTouch.set(screenX, screenY);
            } else if (pointer == 1) {
                secondTouch.set(screenX, screenY);
            }
        }
        if (panVelocityX != 0) {
            // A tenth of the current magnitude, floored at 1, so panning coasts for about ten
            // frames. For example, velocity 50 gives damping 5.
            panDampingX = Math.abs(panVelocityX) / 10.0f;
            if (panDampingX < 1.0f) {
                panDampingX = 1.0f;
            }
        }
        if (panVelocityY != 0) {
            panDampingY = Math.abs(panVelocityY) / 10.0f;
            if (panDampingY < 1.0f) {
                panDampingY = 1.0f;
            }
        }
        if (yawVelocity != 0) {
            yawDamping = Math.abs(yawVelocity) / 10.0f;
            if (yawDamping < 0.2f) {
                yawDamping = 0.2f;
            }
        }
        if (pitchVelocity != 0) {
            pitchDamping = Math.abs(pitchVelocity) / 10.0f;
            if (pitchDamping < 0.2f) {
                pitchDamping = 0.2f;
            }
        }
        // Moving more than `tapSlop + 5` pixels from the tap start shows the POI display.
        if (enabled && lastTapPosition.dst(screenX, screenY) > (PickingInputProcessor.tapSlop + 5)) {
            poiController.toggleDisplay(true);
        }
    }

    @Override
    public final void scrolled(final int amount) {
        if (autoFocusDelay == 0) {
            return;
        }
        // Translate along look/cam direction
        final Vector3 position = new Vector3(), direction = new Vector3(), up = new Vector3();
        captureState(position, direction, up);
        // One wheel step with zoomSpeed 1 moves 0.6 * 250 = 150 units; positive amounts move
        // backward. The result is constrained immediately rather than in the next `update`.
        position.add(direction.cpy().nor().scl(-amount * 0.6f * 250.0f * defaultTuning.zoomSpeed));
        collided = constrainPosition(position);
    }

    @Override
    public final void update() {
        if (!Gdx.app.getInput().isTouched()) {
            firstTouchDown = false;
            secondTouchDown = false;
        }
        final long currentFrameMillis = TimeUtils.millis();
        if (lastFrameMillis == 0) {
            lastFrameMillis = currentFrameMillis;
        }
        // Timestep in units of 16 ms, so keyboard motion scales with frame time. A 32 ms frame
        // gives 2, which doubles the key rotation to 1.2 degrees.
        final float timeStep = (currentFrameMillis - lastFrameMillis) / 16.0f;
        final Vector3 position = new Vector3();
        final Vector3 direction = new Vector3();
        final Vector3 up = new Vector3();
        captureState(position, direction, up);
        // @formatter:off
        final Vector3 right = up.cpy().crs(direction.cpy()).nor();
         // These rotations run before the pivot is subtracted, so `Vector3.rotate` turns the
         // position about axes through the world origin.
         if (movingRight                        ) position.rotate(up.cpy()   ,           0.6f * timeStep             );
         if (movingLeft                         ) position.rotate(up.cpy()   ,           0.6f * timeStep * -1.0f     );
         if (movingUp                           ) position.rotate(right.cpy(),           0.6f * timeStep             );
         if (movingDown                         ) position.rotate(right.cpy(),           0.6f * timeStep * -1.0f     );
         if (zoomingIn                          ) position.add   (direction.cpy().nor().scl(0.6f * timeStep * 100.0f));
         if (zoomingOut                         ) position.add   (direction.cpy().nor().scl(timeStep * -0.6f * 100.0f));
         // Subtracting the pivot makes yaw (about world Y) and pitch (about the right axis) orbit
         // around the pivot; adding it back restores world coordinates.
         position.sub(pivot);
         // Move yaw and pitch
         position.rotate(Vector3.Y.cpy(), yawVelocity);
         position.rotate(right.cpy(), pitchVelocity);
         position.add(pivot);
         // Damp rotation
         if(firstTouchDown && Gdx.app.getType() == Application.ApplicationType.WebGL) {
             yawVelocity   = 0;
             pitchVelocity = 0;
         } else {
	         yawVelocity    -= yawDirection    * yawDamping;
	         pitchVelocity  -= pitchDirection  * pitchDamping;
	         if(yawDirection   * yawVelocity   < 0) yawVelocity   = 0;
	         if(pitchDirection * pitchVelocity < 0) pitchVelocity = 0;
         } 
         // Transform
         this.pivot.add(up.cpy().nor().scl(panVelocityY));
         this.pivot.add(right.cpy().nor().scl(panVelocityX));
         position.add(up.cpy().nor().scl(panVelocityY)).add(right.cpy().nor().scl(panVelocityX));
         // Damp translation
         if(secondaryButtonHeld) {
             panVelocityX = 0;
             panVelocityY = 0;
         } else {
	         panVelocityX -= panDirectionX * panDampingX;
	         panVelocityY -= panDirectionY * panDampingY;
	         if(panDirectionX * panVelocityX < 0) panVelocityX = 0;
	         if(panDirectionY * panVelocityY < 0) panVelocityY = 0;
         }
         // Hide the POI once the camera has stopped moving
         if(enabled) {
	         // The POI is hidden only when the last constrain committed, the camera has stayed at
	         // that position, and no pointer is down.
	         if(collided) {
	        	 if(!isPositionChanged()) {
	                 if(!firstTouchDown && !secondTouchDown) poiController.toggleDisplay(false);
	        	 }
	         }
         }
         
         // @formatter:on
        // Start the idle timer if it is stopped or once the camera has settled
        if (autoFocusDelay >= 0 && enabled && !locked && (collided && !isPositionChanged() || !idleTimer.running)) {
            idleTimer.start();
        }
        // Auto-focus after `autoFocusDelay` applies only while the POI controller reports neither
        // opened nor closed; otherwise the 30-second refresh below applies.
        if (!poiController.isOpened() && !poiController.isClosed()) {
            // Ensure auto focus is enabled
            if (autoFocusDelay >= 0) {
                if (enabled && !locked) {
                    if (idleTimer.getElapsed() >= autoFocusDelay && scene.manager.container.isNotEmpty()) {
                        // The first clause fires only while elapsed is within 0.1 of the delay,
                        // acting as a one-shot window. With a delay of 0, it instead fires each
                        // time 4 seconds of animator time have passed.
                        if (GeometryUtils.isWithin(idleTimer.getElapsed(), autoFocusDelay, 0.1f) || autoFocusDelay == 0 && animator.elapsed / 4f >= 1) {
                            animator.elapsed = 0;
                            autoFocusing = true;
                        }
                        if (autoFocusing) {
                            // The animator receives this frame's candidate position and direction
                            // before they are constrained below.
                            animator.moveCamera(position, direction);
                        }
                    }
                }
            }
        } else {
            if (idleTimer.getElapsed() >= 30 && Gdx.app.getType() != Application.ApplicationType.WebGL) {
                // Refresh the current POI after 30 idle, except on WebGL
                if (GeometryUtils.isWithin(idleTimer.getElapsed(), 30, 0.1f) || autoFocusDelay == 0 && animator.elapsed / 4f >= 1) {
                    // Closes the current POI before auto-focus restarts.
                    poiController.closeDisplay(poiController.currentPoi, poiController.isOpened(), true);
                    animator.elapsed = 0;
                    autoFocusing = true;
                }
                if (autoFocusing) {
                    animator.moveCamera(position, direction);
                }
            }
        }
        // Move camera
        lastFrameMillis = currentFrameMillis;
        // Forcing false while auto-focusing keeps the POI-hide and timer-restart checks from
        // reacting to the animation's own motion.
        collided = constrainPosition(position) && !autoFocusing;
        // Update the animator
        final float deltaTime = Gdx.graphics.getDeltaTime();
        // Tweens advance by the real frame delta in seconds, and `animator.elapsed` accumulates
        // the same seconds for the 4-second checks.
        animator.tweenManager.update(deltaTime);
        animator.elapsed += deltaTime;
    }

    @Override
    public final void onEnter() {
        // Snapshots the camera and pivot so `onExit` can return to them.
        entryPosition = camera.position.cpy();
        entryDirection = camera.direction.cpy();
        entryUp = camera.up.cpy();
        savedPivot = pivot.cpy();
    }

    @Override
    public final void onExit() {
        // Restores only if `onEnter` ran; clearing the snapshot afterwards makes a second `onExit`
        // do nothing.
        if (entryPosition != null) {
            pivot = savedPivot;
            applyState(entryPosition, entryDirection, entryUp);
        }
        entryPosition = null;
        entryDirection = null;
        entryUp = null;
        savedPivot = null;
    }

    private boolean isPositionChanged() {
        // Compares the distance between the last committed position and the camera's current
        // position with 0, at tolerance 0.1.
        return !(GeometryUtils.isWithin(previousPosition.dst(camera.position), 0, 0.1f));
    }

    /**
     * How far the camera box went into an overlapping part: the last motion, which is undone.
     */
    private static Vector3 penetration(final Vector3 motion) {
        // Returns a copy so the caller's `scl(-1)` does not change `motion`, which is reused for
        // every intersecting part.
        return motion.cpy();
    }

    public final void copyStateTo(final CameraState state) {
        // The pivot is included so the copied state also carries the orbit centre.
        state.position.set(camera.position);
        state.direction.set(camera.direction);
        state.up.set(camera.up);
        state.pivot.set(pivot);
    }

    @Override
    public void dispose() {
        if (animator != null) animator.dispose();
    }


    /**
     * Negative disables auto-focus. 0 also blocks pointer input and makes auto-focus repeat every
     * 4 seconds of animator time. Resetting the timer counts the new delay from now.
     */
    public final void setAutoFocusDelay(final float delay) {
        autoFocusDelay = delay;
        idleTimer.reset();
    }

    /**
     * Plain holder for the three speeds; fields start at 0 until `setSensitivity` fills them.
     */
    public static final class Tuning {
        public float rotateSpeed;
        public float panSpeed;
        public float zoomSpeed;
    }

    public static final class SpeedLevel {
        /**
         * The values 1, 2 and 3 are the cases matched in `setSensitivity`.
         */
        public static final int LOW = 1;
        public static final int MEDIUM = LOW + 1;
        public static final int HIGH = LOW + 2;
        // Convenience array
        private static final int[] levels;

        static {
            levels = new int[]{
                    LOW, MEDIUM, HIGH
            };
        }

        /**
         * Returns a clone so callers cannot change the internal array.
         */
        public static int[] values() {
            return levels.clone();
        }

        protected SpeedLevel() {
        }
    }


}
