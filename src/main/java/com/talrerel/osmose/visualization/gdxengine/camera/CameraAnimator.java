/*
 * Drives camera motion for a scene with the Universal Tween Engine. update either snaps the orbit
 * camera to the framing position or starts a parallel timeline that orbits, descends and moves the
 * pivot, while moveCamera offers a single eased step toward the same framing. The constructor
 * registers the orbit and overlay accessors in the engine's global registry, so tween types 1, 2
 * and 4 on the camera and type 1 on an overlay resolve through them. AnimationCallback brackets
 * each timeline: on begin it clears camera.enabled and fades the overlay out, and on completion it
 * restores both and settles the scene layout. All tweens live in the one TweenManager owned here,
 * which dispose and killAll clear.
 */
package com.talrerel.osmose.visualization.gdxengine.camera;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionOverlay;
import com.talrerel.osmose.visualization.gdxengine.geometry.GeometryUtils;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPlacementController;

/**
 * Orchestrates animation of scene cameras.
 */
public final class CameraAnimator implements Disposable {
  /**
   * The framing the camera is driven toward, taken from camera.scene and refreshed from the item
   * group at the start of each update.
   */
  public final CameraFraming settings;
  public final OrbitCameraController camera;
  public final PoiPlacementController world;
  /**
   * Runs the camera and overlay tweens.
   */
  public final TweenManager tweenManager;
  /**
   * Starts at AnimationPhase.STEP_ONE, and nothing in this class assigns it afterwards.
   */
  public int state;
  final CameraState pathStart, pathEnd;
  private final Interpolation interpolation = Interpolation.circleIn;
  private final float duration = 4;
  /**
   * Progress read by moveCamera but not advanced in this class, so the eased fraction min(1,
   * elapsed / 4) changes only when other code updates it.
   */
  float elapsed;

  /**
   * Accessor registration is global to the tween engine, so each new animator replaces the earlier
   * registrations for these two classes.
   */
  CameraAnimator( OrbitCameraController camera, PoiPlacementController levelController ) {
    this.camera = camera;
    this.world = levelController;
    this.settings = camera.scene;
    this.tweenManager = new TweenManager();
    this.pathStart = new CameraState();
    this.pathEnd = new CameraState();
    this.state = AnimationPhase.STEP_ONE;
    Tween.registerAccessor( OrbitCameraController.class, new OrbitTweenAccessor() );
    Tween.registerAccessor( DimensionOverlay.class, new ScalarTweenAccessor() );
  }

  /**
   * A duration of exactly zero snaps the camera to the framing position (grid-rounded with 100),
   * passing null direction and up, and moves the pivot to the item-group center only while a
   * floating item exists. Any other duration first lifts the camera 3000 units above the framing
   * position, aimed at the target, and then tweens it back down. The parameter shadows the
   * duration field, which only moveCamera uses.
   */
  public void update( float duration ) {
    settings.applyState( settings.manager.getItemGroup() );
    if ( duration == 0 ) {
      final Vector3 position =
        new Vector3( settings.position.x, settings.position.y, settings.position.z );
      camera.applyState( GeometryUtils.roundToGrid( position, 100 ), null, null );
      if ( settings.manager.hasFloatingItem() ) {
        camera.pivot = settings.getState().getCenter( new Vector3() );
      }
    } else {
      final Vector3 position =
        new Vector3( settings.position.x, settings.position.y + 3000f, settings.position.z );
      // The direction runs from the lifted, unrounded position toward the target, so the first
      // frame already faces it.
      camera.applyState( GeometryUtils.roundToGrid( position, 100 ),
        settings.target.cpy().sub( position ).nor(), null );
      // Revolve around the pivot, move to the target height and move the pivot to the target
      Timeline timeline = Timeline.createParallel();
      // With yaw 30, the angle tween ends at an absolute heading of 390, which rotateAround
      // reaches by turning through the difference from the current heading, while the height tween
      // lowers to the framing y.
      timeline
        .push( Tween.to( camera, 1, duration ).target( 360 + settings.yaw ) )
        .push( Tween.to( camera, 2, duration ).target( settings.position.y ) )
        .push( Tween.to( camera, 4, duration )
          .target( settings.target.x, settings.target.y, settings.target.z ) );
      // Notify the callback on begin (1) and complete (8)
      timeline.setCallbackTriggers(9);
      // The overlay handed to the callback is settings.manager.connector, and the callback checks
      // it for null before use.
      timeline.setCallback(new AnimationCallback( camera, settings.manager.connector, this.world ));
      timeline.start( tweenManager );
    }
  }

  /**
   * Uses tween type 1 of the registered overlay accessor to reach 1 or 0 over 0.2 in the manager's
   * time units, and it advances only as tweenManager is updated.
   */
  public void fade( DimensionOverlay piece, boolean visible ) {
    final float fullAlpha = visible ? 1f : 0f;
    final Timeline timeline = Timeline.createSequence().push(
      Tween.to( piece, 1, 0.2f ).target( fullAlpha ) );
    timeline.start( tweenManager );
  }

  @Override public void dispose() {
    tweenManager.killAll();
  }

  /**
   * Advances one eased step toward the framing and mutates both arguments. direction becomes the
   * unit vector from the incoming position to the pivot, and updatedPosition is rotated, raised or
   * lowered, and pushed along that direction. Each correction closes a fraction f =
   * circleIn(min(1, elapsed / 4)) of its remaining gap; at elapsed 2, f = 1 - sqrt(1 - 0.25) ≈
   * 0.134.
   */
  public void moveCamera( Vector3 updatedPosition, Vector3 direction ) {
    // The pivot closes fraction f of its gap to the item-group center.
    camera.pivot.add(
      settings.getState().getCenter( new Vector3() ).cpy().sub( camera.pivot ).scl(
        interpolation.apply( Math.min( 1f, elapsed / duration ) )
      )
    );
    // The direction is fixed here, before the position moves, and the distance correction below
    // reuses it.
    direction.set( camera.pivot.cpy().sub( updatedPosition ).nor() );
    updatedPosition.sub( settings.getState().getCenter( new Vector3() ) );
    float angleTo = OrbitTweenAccessor.angleOf( updatedPosition );
    // Adds circleIn(min(0.7, elapsed / 4)) degrees, at most about 0.29, to the current heading
    // around the center.
    angleTo += interpolation.apply( Math.min( 0.7f, elapsed / duration ) );
    // Place it around coordinate
    OrbitTweenAccessor
      .rotateAround( angleTo, updatedPosition.add( settings.getState().getCenter( new Vector3() ) ), settings.getState().getCenter( new Vector3() ) );
    // The height moves fraction f toward the framing y, upward when below it and downward
    // otherwise.
    if ( updatedPosition.y < settings.position.y ) {
      updatedPosition.add(
        Vector3.Y.cpy().setLength( ( settings.position.y - updatedPosition.y ) *
          interpolation.apply( Math.min( 1f, elapsed / duration ) ) ) );
    } else {
      updatedPosition.add(
        Vector3.Y.cpy().scl( -1 ).setLength( ( updatedPosition.y - settings.position.y ) *
          interpolation.apply( Math.min( 1f, elapsed / duration ) ) ) );
    }
    // Distance is measured to the already moved pivot. When too close, the position backs away
    // against direction, and otherwise it moves along direction, each time by fraction f of the
    // difference to settings.distance.
    final float updatedDistance = updatedPosition.dst( camera.pivot );
    if ( updatedDistance < settings.distance ) {
      updatedPosition.add(
        direction.cpy().scl( -1 ).setLength( ( settings.distance - updatedDistance )  *
          interpolation.apply( Math.min( 1f, elapsed / duration ) ) ) );
    } else {
      updatedPosition.add(
        direction.cpy().setLength( ( updatedDistance - settings.distance )  *
          interpolation.apply( Math.min( 1f, elapsed / duration ) ) ) );
    }
  }

  /**
   * Stops every tween and sets camera.enabled back to true, repeating that one completion step.
   * The overlay fade-in and the scene settling done by AnimationCallback are not repeated.
   */
  public void killAll() {
    tweenManager.killAll();
    camera.enabled = true;
  }

  /**
   * Phase values for state; this class assigns only STEP_ONE.
   */
  public static interface AnimationPhase {
    int STEP_ONE = 1;
    int STEP_TWO = 2;
    int STEP_THREE = 3;
  }

  /**
   * Reacts only to BEGIN and COMPLETE, and any other event type passes through the switch
   * unchanged.
   */
  public static final class AnimationCallback implements TweenCallback {
    private final OrbitCameraController camera;
    private final DimensionOverlay piece;
    private final PoiPlacementController scene;
    /**
     * Built for the camera timelines of the animator, the camera controller and the scene.
     */
    public AnimationCallback( OrbitCameraController camera, DimensionOverlay piece, PoiPlacementController scene ) {
      this.camera = camera;
      this.piece = piece;
      this.scene = scene;
    }
    @Override
    public void onEvent( int type, BaseTween<?> source ) {
      // A null camera makes every event a no-op.
      if ( camera == null ) {
        return;
      }
      switch( type ) {
        // The overlay fades back in when its model shows labels or it has bounds, and the idle
        // timer restarts. An opened scene or a pending show takes precedence over a closed scene
        // or a pending hide, choosing IconType.FIRST with commitShow ahead of IconType.SECOND with
        // commitHide.
        case TweenCallback.COMPLETE:
          camera.autoFocusing = false;
          if ( piece != null && ( ( piece.model != null && piece.model.labelsVisible ) || piece.bounds != null ) ) {
            piece.hideLabels = false;
            camera.animator.fade( piece, true );
          }
          if ( camera != null ) {
            camera.enabled = true;
            camera.idleTimer.start();
          }
          if ( scene != null ) {
            scene.settled = true;
            if ( scene.isOpened() || scene.pendingShow ) {
              scene.applyLayout( BasePointRepresentation.IconType.FIRST );
              scene.commitShow();
            } else if ( scene.isClosed() || scene.pendingHide ) {
              scene.applyLayout( BasePointRepresentation.IconType.SECOND );
              scene.commitHide();
            }
          }
          break;
        // Mirrors completion: labels are hidden and faded out, the scene is marked unsettled, and
        // the camera stays disabled for the length of the timeline.
        case TweenCallback.BEGIN:
          if ( piece != null && ( ( piece.model != null && piece.model.labelsVisible ) || piece.bounds != null ) ) {
            piece.hideLabels = true;
            camera.animator.fade( piece, false );
          }
          if ( scene != null ) {
            scene.settled = false;
          }
          if ( camera != null ) {
            camera.enabled = false;
          }
      }
    }
  }
}
