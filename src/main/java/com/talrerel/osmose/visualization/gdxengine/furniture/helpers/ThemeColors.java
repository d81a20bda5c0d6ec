package com.talrerel.osmose.visualization.gdxengine.furniture.helpers;

import com.badlogic.gdx.graphics.Color;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;

/**
 *
 * Cette classe est un nuancier qui sera déstiné à simplifier l'accès à la
 * palette de couleur de l'application.
 *
 */

public final class ThemeColors extends Group
{
	/** Default Theme's color */
	private static final Color GREEN   = new Color(0.000f, 0.850f, 0.000f, 1.000f);
}
