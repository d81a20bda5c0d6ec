/*
 * Loads the alarm-clock textures and model through the shared asset manager, builds an instance,
 * hangs several parts under the "Sphere" node and adds a looping two-second rotation about Y to
 * that node. create must run before update, because update steps the animation controller that
 * create builds. After the base update, update advances the rotation by each frame's delta time.
 */
package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodeAnimation;
import com.badlogic.gdx.graphics.g3d.model.NodeKeyframe;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;

public final class AlarmClockModel extends SceneModel {

  /**
   * Built in create and null until then, so update must not run before create.
   */
  AnimationController animationController;

  public final void create() {
    AssetCleanup.primaryAssets.load("3d/finder/alarm_ao.jpg", Texture.class);
    AssetCleanup.primaryAssets.load("3d/finder/bureau01.jpg", Texture.class);
    AssetCleanup.primaryAssets.load("3d/finder/bureau01_blur_06.jpg", Texture.class);
    AssetCleanup.primaryAssets.load("3d/finder/grundge02.jpg", Texture.class);
    AssetCleanup.primaryAssets.load("3d/finder/shadow.jpg", Texture.class);
    AssetCleanup.primaryAssets.load("3d/finder/time.jpg", Texture.class);
    AssetCleanup.primaryAssets.load("3d/finder/alarmclock_static.g3dj", BoundedModel.class);
    // finishLoading blocks until every queued asset is ready, including the textures the model
    // uses, so the get on the next line finds the model.
    AssetCleanup.primaryAssets.finishLoading();

    this.model = AssetCleanup.primaryAssets.get("3d/finder/alarmclock_static.g3dj", BoundedModel.class);
    this.instance = new DataModelInstance(this.model);
    MaterialSet.applyAlphaModes(this.instance);

    // Attaching the dial, glass, cylinder and cube to Sphere makes them follow its transform, so
    // animating Sphere alone turns the whole clock.
    Node node = instance.getNode("Sphere");
    instance.getNode("Timer.cadran").attachTo(node);
    instance.getNode("Glass").attachTo(node);
    instance.getNode("Cylinder.001").attachTo(node);
    instance.getNode("Cube").attachTo(node);

    Animation animation = new Animation();
    animation.duration = 2.f;
    animation.id = "rotate";

    NodeAnimation nodeAnimation = new NodeAnimation();
    nodeAnimation.node = instance.getNode("Sphere");
    float secs = 0f;
    // A duration of 2 gives a period of 0.5, so the keys sit at 0, 0.5, 1, 1.5 and 2 seconds with
    // angles -180, -90, 0, 90 and 180. Since -180 and 180 are the same orientation, the middle
    // keys are what make each cycle a full turn.
    float periodDuration = animation.duration / 4.f;
    nodeAnimation.rotation = new Array<>();
    nodeAnimation.rotation.add(new NodeKeyframe<>(secs, (new Quaternion(Vector3.Y.cpy(), -180))));
    nodeAnimation.rotation.add(new NodeKeyframe<>(secs+periodDuration, new Quaternion(Vector3.Y.cpy(), -90)));
    nodeAnimation.rotation.add(new NodeKeyframe<>(secs+periodDuration*2, new Quaternion(Vector3.Y.cpy(), 0)));
    nodeAnimation.rotation.add(new NodeKeyframe<>(secs+ periodDuration*3, new Quaternion(Vector3.Y.cpy(), 90)));
    nodeAnimation.rotation.add(new NodeKeyframe<>(animation.duration, new Quaternion(Vector3.Y.cpy(), 180)));

    animation.nodeAnimations.add(nodeAnimation);
    this.instance.animations.add(animation);

    this.animationController = new AnimationController(this.instance);
    // A loop count of -1 makes the controller repeat the animation without end.
    this.animationController.setAnimation("rotate", -1);
  }

  @Override
  public final void update() {
    super.update();
    this.animationController.update(Gdx.graphics.getDeltaTime());
  }
}
