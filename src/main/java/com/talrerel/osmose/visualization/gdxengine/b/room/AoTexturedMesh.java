/*
 * Builds a group holding one or two extruded profile meshes that share one material and an
 * ambient-occlusion texture loaded from a fixed asset path. The primary profile is always built
 * from primaryVertices. A secondary profile is added only when secondaryVertices is given. Those
 * vertices first go through Outline.rotate with an identity quaternion and a point height above
 * wallPosition. The group is then translated by half the width and minus half the height, and its
 * children are refreshed.
 */
package com.talrerel.osmose.visualization.gdxengine.b.room;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.outline.io.Outline;
import com.talrerel.core.model.texture.Symmetry;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.collision.LayerKey;
import com.talrerel.osmose.visualization.gdxengine.objects.ExtrudedModel;

public final class AoTexturedMesh extends Group implements LayerKey
{
    private final float                    width;
    private final float                    height;
    private final boolean                  doubleSided;
    private final Symmetry                 aoTexture;
    private final Array<Vector3>           primaryVertices;
    private       Array<Vector3>           secondaryVertices;
    private final Material                 material;

    public AoTexturedMesh(final float width, final float height,
	  final Array<Vector3> primaryVertices,
	  final Array<Vector3> secondaryVertices, final Material material,
	  Vector3 wallPosition)
    {
    	super();

	this.width = width;
	this.height = height;
	// Always false here and passed to both profiles.
	this.doubleSided = false;

	// A null wallPosition becomes the origin, so with height 720 the point given to Outline.rotate
	// is (0, 720, 0).
	if (wallPosition == null)
	    wallPosition = new Vector3();

	this.aoTexture = new Symmetry(
	      new Texture("3d/profiles/materials/ao_uv.jpg"));
	this.primaryVertices = primaryVertices;

	if (secondaryVertices != null)
	{
	    this.secondaryVertices =
		  Outline.rotate(secondaryVertices, new Quaternion(),
			Vector3.Y.cpy().scl(this.height).add(wallPosition));
	}

	this.material = material;

	final ExtrudedModel profilePrimary = new ExtrudedModel(
	      this.aoTexture, this.primaryVertices, this.width,
	      Symmetry.Side.PRIMARY, this.material, this.doubleSided);
	this.addChild(profilePrimary);
	profilePrimary.setTarget(this);

	// Checks the field rather than the parameter; without secondary vertices it stays null and
	// only the primary profile exists.
	if (this.secondaryVertices != null)
	{
	    final ExtrudedModel profileSecondary = new ExtrudedModel(
		  this.aoTexture, this.secondaryVertices, this.width,
		  Symmetry.Side.SECONDARY, this.material, this.doubleSided);
	    this.addChild(profileSecondary);
	    profileSecondary.setTarget(this);
	}

	// For width 600 and height 720 the shift is (300, -360, 0).
	this.translate(
	      new Vector3(this.width / 2.0f, -(this.height / 2.0f), 0), false);

	this.refreshChildren();
    }
}
