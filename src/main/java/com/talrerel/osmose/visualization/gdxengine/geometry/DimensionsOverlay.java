/*
 * Builds a hidden overlay group that shows a width label and a height label, drawn with a FreeType
 * font whose size follows the screen density. The constructor creates a text overlay child,
 * generates the font once, registers two label lines on one row and prepares a number format
 * capped at two fraction digits. The font lives as long as the group and is released in
 * disposeNode.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import static com.talrerel.osmose.visualization.gdxengine.geometry.Density.*;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.TextOverlay;
import com.talrerel.osmose.visualization.gdxengine.background.SceneRenderer;
import com.talrerel.osmose.visualization.gdxengine.screen.VisualizationListener;

import java.text.DecimalFormat;

/**
 * Overlay showing the width and height labels.
 */
public final class DimensionsOverlay extends Group {
    /**
     * MDPI and any density not listed fall to 22; the constructor uses this value for both the
     * generated font and the overlay size.
     */
    public static int fontSize() {
        switch (VisualizationListener.screenDensity) {
            case LDPI:
                return 15;
            case HDPI:
            case TVDPI:
                return 25;
            case XHDPI:
                return 32;
            case XXHDPI:
            case XXXHDPI:
                return 42;
            case MDPI:
            default:
                return 22;
        }
    }

    public TextOverlay textOverlay;

    public BitmapFont font;
    public DecimalFormat numberFormat;

    public DimensionsOverlay() {
        super();
        // hidden by default
        this.visible = false;

        // create the text overlay and add it to the group
        this.textOverlay = new TextOverlay();
        this.textOverlay.setTarget(this);
        this.addChild(this.textOverlay);

        // The generator is needed only to build the font and is disposed right after. The font
        // stays owned by this overlay until disposeNode.
        final FreeTypeFontGenerator generator = new FreeTypeFontGenerator(
                Gdx.files.internal("fonts/Montserrat-Regular.ttf")
        );
        this.font = generator.generateFont(
                FontParams.createFontParameter(DimensionsOverlay.fontSize(), Color.BLACK, 0, null)
        );
        generator.dispose();

        // vertical position of the labels line
        final float lineStartY = 55;
        this.textOverlay.setFontSize(DimensionsOverlay.fontSize());
        // Line indices 0 and 1 hold the width and height labels, at x 150 and 450 on the same y.
        this.textOverlay.addLineWithFont(0, 150, lineStartY, "Largeur : ", this.font);
        this.textOverlay.addLineWithFont(1, 450, lineStartY, "Hauteur : ", this.font);

        this.textOverlay.setColor(SceneRenderer.DEFAULT_COLOR);

        this.textOverlay.clearLines();

        this.numberFormat = new DecimalFormat();
        // With two fraction digits, 3.14159 is shown as 3.14.
        this.numberFormat.setMaximumFractionDigits(2);
    }

    @Override
    public final void disposeNode() {
        super.disposeNode();
        // Freed after the group's own teardown, since the font was generated here and is not a
        // child node.
        this.font.dispose();
    }
}
