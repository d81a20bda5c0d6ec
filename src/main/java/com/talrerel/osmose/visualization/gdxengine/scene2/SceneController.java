/*
 * Ties one item (world) and its POI representation (scene) to a selection toolbar and two
 * publishers. release hides the item and the toolbar and forgets both. emitState packs the POI's
 * keywords, name, anchor and pose, together with the item id and its root furniture's serial id,
 * into a PoiInfo. The publishers are not created here, so they must be assigned before emitState
 * or notifyReady is called.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.talrerel.events.Observable;
import com.talrerel.events.Publisher;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraFraming;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.PoiRepresentation;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.collision.SceneNode.Mode;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker.PoiInfo;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker.PoiRenderMode;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;

/** Holds the item and POI currently handled by the scene and publishes their state. */
public final class SceneController {

  public final CameraFraming cameraSettings;
  public final PoiPlacementController settings;

  public PoiRepresentation scene;
  public Item world;
  public SelectionToolbar renderer;

  public Publisher<PoiInfo> stateEvents;
  public Publisher<Boolean> readyEvents;

  public final Observable<ItemManager.TransformEvent> state;

  public SceneController(
      final Observable<ItemManager.TransformEvent> state,
      final CameraFraming cameraSettings,
      final PoiPlacementController settings) {
    super();
    this.state = state;
    this.cameraSettings = cameraSettings;
    this.settings = settings;
  }

  public void release() {
    // release acts only when world is set, and renderer must then be non-null. scene is cleared
    // too, even though only world is checked.
    if (world != null) {
      world.setMode(Mode.HIDDEN);
      renderer.hide();
      world = null;
      scene = null;
    }
  }

  /** Publishes the current POI state with the given render mode on {@link #stateEvents}. */
  public void emitState(final PoiRenderMode mode) {
    // Requires both scene and world to be set, as isActive reports. The root of world must be a
    // Furniture2, otherwise the cast throws ClassCastException.
    this.stateEvents.publish(
        new PoiInfo(
            this.scene.keywords,
            this.scene.selectedKeywords,
            this.scene.name,
            this.world.id,
            ((Furniture2) SceneNode.getRoot(this.world)).getSerialId(),
            this.scene.getScreenAnchor(),
            this.scene.exclusive,
            this.scene.position,
            this.scene.rotation,
            mode));
  }

  /**
   * After release both fields are null, so this returns false until both are assigned again.
   */
  public boolean isActive() {
    return world != null && scene != null;
  }

  public void notifyReady() {
    this.readyEvents.publish(true);
  }
}
