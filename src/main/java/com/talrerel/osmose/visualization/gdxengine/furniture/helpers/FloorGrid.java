package com.talrerel.osmose.visualization.gdxengine.furniture.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.objects.Floor;
import com.talrerel.osmose.visualization.gdxengine.objects.LineSet;

/** Decoration / helper elements used to simplify the scene edition.<br>
 * Draws either a textured grid floor or a grid of lines with highlighted
 * axes. */
public final class FloorGrid extends Group
{
    /** Default grid color (white). */
    public static final Color       DEFAULT_COLOR = new Color(1f, 1f, 1f, 1f);
    /** Green color of the axis lines. */
    private static final Color      LINE_COLOR    = new Color(0.223f, 0.905f,
	  0.094f, 1.000f);
    /** Textured grid floor. */
    public Floor                    grid;

    /** Create a new {@link FloorGrid}.
     * @param size
     *            Floor grid size
     * @param orientation
     *            - {@link Model3D.Orientation#floor}: will create a grid floor,
     *            with color gradient when the position is below -1<br>
     *            - {@link Model3D.Orientation#wall}: will create an orthogonal
     *            floor
     * @param orientationPos
     *            Grid position (motherPlane position), updated in place */
    public FloorGrid(final float size, final Model3D.Orientation orientation,
	  final Vector3 orientationPos)
    {
    	super();

    	setName("FloorGrid");

    	final Vector3 orientationVector = new Vector3();
	boolean useGradient = false;
	// orientationPos belongs to the caller and is modified here, so the caller sees the adjusted y
	// or z. floor and floor_and_wall behave identically.
	switch (orientation)
	{
	    case floor: // horizontal floor
	        {
	    	    // The gradient test must read y before the next line overwrites it with -0.5.
	    	    useGradient = orientationPos.y < -1f;
	    	    orientationVector.set(Vector3.Y);
	    	    orientationPos.y = -0.5f; // grid y position
	        }
		break;
	    case wall: // vertical wall
	        {
	    	    // The z offset is additive, so passing the same vector again moves it 1 further
	    	    // each time.
	    	    orientationVector.set(Vector3.Z);
	    	    // grid position on Z axis
	    	    orientationPos.z += 1.0f;
	        }
		break;
	    case floor_and_wall: // horizontal floor
	        {
	    	    useGradient = orientationPos.y < -1f;
	    	    orientationVector.set(Vector3.Y);
	    	    orientationPos.y = -0.5f; // grid y position
	        }
		break;
	    // An unrecognised orientation leaves orientationVector at zero, and the Floor is still
	    // built with it.
	    default:
	    	Gdx.app.log("FloorGrid", "Erreur orientation non reconnue");
		break;
	}

	// A copy is passed, so later changes to the caller's vector do not reach the grid.
	this.grid = new Floor(orientationVector,
	      new Texture("3d/textures/grille.png"), orientationPos.cpy(),
	      size, useGradient);
	this.grid.setTarget(this); // On associe notre target au modelInstance
	// On construit le model
	this.grid.build();
	this.addChild(this.grid);
	// Built hidden and unregistered, so a caller has to show it explicitly.
	this.setRegistered(false);
	this.moving = false;
	this.visible = false;
    }

    /** Create a new {@link FloorGrid} made of lines, with highlighted
     * axes. */
    public FloorGrid(final Color color)
    {
	super();

	LineSet currentLines = new LineSet();
	this.addChild(currentLines);
	currentLines.setTarget(this);
	currentLines.setColor(color);
	currentLines.thickness = 5.0f;

	float size = 10000.0f;
	float space = 500.0f;

	Vector3 from = new Vector3();
	Vector3 to = new Vector3();

	// (2 * 10000 + 500) / 500 = 41 passes, so i runs from 0 to 40 and lines fall every 500 from
	// -10000 to 10000. i = 20 is the centre line at 0. It is skipped here and drawn below in green
	// as an axis.
	for (int i = 0; i < ((size * 2 + space) / space); i++)
	{
	    // the middle lines are drawn as axes below
	    if (i != (size * 2 / space) / 2)
	    {
		// Line parallel to the X axis
		from.set(-size, 0f, i * space - size);
		to.set(size, 0f, i * space - size);
		currentLines.addLine(from.cpy(), to.cpy());

		// Line parallel to the Z axis
		from.set(i * space - size, 0f, size);
		to.set(i * space - size, 0f, -size);
		currentLines.addLine(from.cpy(), to.cpy());
	    }
	}
	currentLines.build();

	// A separate LineSet, so the axes can take LINE_COLOR while the grid keeps the given color.
	LineSet axis = new LineSet();
	this.addChild(axis);
	axis.setTarget(this);
	axis.setColor(FloorGrid.LINE_COLOR);
	axis.thickness = 5.0f;

	// This line represent the X Axis
	from.set(-size, 0f, 0);
	to.set(size, 0f, 0);
	axis.addLine(from.cpy(), to.cpy());

	// This line represent the Z Axis
	from.set(0, 0f, size);
	to.set(0, 0f, -size);
	axis.addLine(from.cpy(), to.cpy());
	axis.build();

	// Like the textured variant, it starts hidden and unregistered.
	this.moving = false;
	this.setRegistered(false);
	this.visible = false;
    }

}
