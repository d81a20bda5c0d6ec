package com.talrerel.osmose.visualization.gdxengine.furniture.helpers;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.geometry.EngineException;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;
import com.talrerel.osmose.visualization.gdxengine.objects.TextOverlay;

/** A simple 2D text object displayed on top of the scene3d. */
public final class Text2D extends Group
{
	public Vector2     screenPosition;
	public float       height;
	public float       width;

	/** underlying {@link TextOverlay} */
	TextOverlay        text;

	/**
	 * Builds a single line at index 0. The returned array gives width at [0] and height at [1].
	 */
	public Text2D(final String content, final BitmapFont font)
	{
		super();

		this.screenPosition = new Vector2();
		this.visible = false;
		this.setName("Text2D");
		this.setRegistered(false);
		this.moving = false;

		// create a new text 2D element.
		this.text = new TextOverlay();
		this.addChild(this.text);
		final float[] index = this.text.addLineWithFont(0, 0f, 0f, content, font);
		this.text.padBackground();

		this.width = index[0];
		this.height = index[1];
	}

	public final void setPosition(final Vector2 position)
	{
		this.screenPosition.set(position);
		// Only the first line is moved. A null line raises EngineException, after screenPosition has
		// already been updated.
		TextOverlay.TextLine textLine = this.text.lines.get(0);
		if (textLine == null)
			throw new EngineException(
				"Unable to set a text line that do not exists");
		textLine.x = position.x;
		textLine.y = position.y;
	}

	/**
	 * Showing through a parent or show() has no effect; releaseLines() is the only path that makes
	 * this visible.
	 */
	@Override
	public final void show()
	{
		// Does nothing: use releaseLines() to show the text.
	}

	/** Makes all renderables visible, then shows this node. */
	public final void releaseLines()
	{
		// Renderables are flagged visible before the node itself is shown and registered.
		for (Renderable2 renderable : this.children)
			renderable.visible = true;
		super.show();
	}

	/** Replaces the text of the first {@link TextOverlay} line and updates the
	 * size. */
	public final void setText(final String newString)
	{
		final float[] index = this.text.setLine(0, newString);
		this.width = index[0];
		this.height = index[1];
	}

	@Override
	public final void disposeNode()
	{
		super.disposeNode();
		// Also disposes the overlay's font, which is then unusable by anything else that holds it.
		this.text.font.dispose();
	}

	public final void setAlpha(final float alpha)
	{
		this.text.alpha = alpha;
	}
}
