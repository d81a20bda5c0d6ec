/*
 * Holds shared font rendering values: a translucent dark shadow color, a quaternion turning 90
 * degrees backwards around the X axis, and a factory for FreeType font parameters.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/**
 * Constants for font rendering.
 */
public final class FontParams {

    public static final Color shadowColor = new Color(0.1f, 0.1f, 0.1f, 0.8f);

    public static FreeTypeFontGenerator.FreeTypeFontParameter createFontParameter(
        final int size, final Color color, final float borderWidth, final Color borderColor
    ) {
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Each argument replaces the library default only when it is usable: a zero size, a null
        // color or border color, or a negative border width keeps the default, while
        // borderStraight is always set to false.
        if (size != 0) {
            parameter.size = size;
        }
        if (color != null) {
            parameter.color = color;
        }
        if (borderWidth >= 0) {
            parameter.borderWidth = borderWidth;
        }
        if (borderColor != null) {
            parameter.borderColor = borderColor;
        }
        parameter.borderStraight = false;
        return parameter;
    }

    public static final Quaternion flatRotation = new Quaternion(Vector3.X, -90);
}
