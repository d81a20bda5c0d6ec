/*
 * Surrounds a Profile with two 2000-wide side wall panels, a floor panel and, when the profile is
 * under 2500 high, an upper panel filling the gap to 2500. Each panel's size and position are
 * derived from the profile's width, height and depth and from half the X size of its top rail
 * outline.
 */
package com.talrerel.osmose.visualization.gdxengine.b.room;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.outline.io.Outline;
import com.talrerel.osmose.visualization.gdxengine.collision2.OrientedBoundingBox;
import com.talrerel.osmose.visualization.gdxengine.furniture.PanelItem;
import com.talrerel.osmose.visualization.gdxengine.collision.CompositeNode;

/** Side walls and floor around a profile, plus an upper panel when the
 * profile is lower than 2500. */
public final class RoomBoundary extends CompositeNode
{
    private final Profile  room;

    public RoomBoundary(final Profile room)
    {
	super();

	this.room = room;

	// Half the top rail width; together with the 18 offset it sets the Z of the wall panels.
	final float ew = Outline
		.measureSize(this.room.topRailVertices).x / 2.0f;
	final PanelItem leftItem = new PanelItem(2000, this.room.profileHeight,
	      this.room.materials.wallMaterial);
	leftItem.rotate(Vector3.X, -90.0f, true);
	// The centre sits 1000 outside the profile edge, half the panel width; for profileWidth 800
	// that is x = 1400.
	leftItem.translate(new Vector3(this.room.profileWidth * 0.5f + 1000,
	      this.room.profileHeight * 0.5f,
	      -this.room.profileDepth + ew + 18f), true);

	final PanelItem rightItem = new PanelItem(2000, this.room.profileHeight,
	      this.room.materials.wallMaterial);
	rightItem.rotate(Vector3.X, -90.0f, true);
	rightItem.translate(new Vector3(-this.room.profileWidth * 0.5f - 1000,
	      this.room.profileHeight * 0.5f,
	      -this.room.profileDepth + ew + 18f), true);

	// For profileDepth 600 the floor is 3600 deep with its centre at z = -600 + 1800 = 1200; y =
	// -5 keeps it just below zero.
	final PanelItem floorItem = new PanelItem(4000 + this.room.profileWidth,
	      3000 + this.room.profileDepth, this.room.materials.floorMaterial);
	floorItem.translate(
	      new Vector3(0, -5,
		    -this.room.profileDepth + (3000 + this.room.profileDepth)
			  * 0.5f),
	      true);

	this.addChild(rightItem);
	this.addChild(leftItem);
	this.addChild(floorItem);

	if (this.room.profileHeight < 2500f)
	{
	    // For profileHeight 2000, h = 500 and the panel centre is at y = 2250.
	    final float h = 2500f - this.room.profileHeight;
	    final PanelItem roofItem = new PanelItem(
	          4000 + this.room.profileWidth, h, this.room.materials.wallMaterial);
	    roofItem.rotate(Vector3.X, -90.0f, true);
	    roofItem.translate(
		  new Vector3(0, h * 0.5f + this.room.profileHeight,
			-this.room.profileDepth + ew + 18f),
		  true);
	    this.addChild(roofItem);
	}
    }

    /**
     * A parent CompositeNode skips null child bounds when merging, so this node adds nothing to
     * its parent's box.
     */
    @Override
    public final OrientedBoundingBox getBounds()
    {
	return null;
    }

}
