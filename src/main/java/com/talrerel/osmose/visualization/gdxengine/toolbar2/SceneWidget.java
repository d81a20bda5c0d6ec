/*
 * A Group that holds an `ImageSprite` controller as a child whose target is the widget itself,
 * with `activate` left to subclasses. `refresh` is blocked, so `pause` makes every child visible,
 * including the controller, before running Group's refresh; `disposeNode` drops the controller
 * after the group disposes.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar2;

import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.ImageSprite;
import com.talrerel.osmose.visualization.gdxengine.objects.Renderable2;

public abstract class SceneWidget
	extends
		Group
{

	public float baseX;
	public float baseY;

	public SceneWidget() {
		controller = new ImageSprite();
		controller.setTarget(this);
		addChild(controller);
	}

	protected ImageSprite controller;


	public abstract void activate();


	/**
	 * Final and empty, so refreshing a widget does nothing. Only pause reaches the group refresh.
	 */
	@Override
	public final void refresh() {
		
	}


	public final void pause() {
		for (Renderable2 renderable: children) {
			renderable.visible = true;
		}

		super.refresh();
	}


	@Override
	public final void disposeNode() {
		super.disposeNode();
		controller = null;
	}

}
