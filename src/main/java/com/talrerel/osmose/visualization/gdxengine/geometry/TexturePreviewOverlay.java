package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.objects.TextOverlay;

/**
 * display texture file overlay.
 */
public final class TexturePreviewOverlay extends Group {

    /**
     * Miniature display parameters.
     */
    public static final class ImageParams {
        public final String filePath;
        public final int height;

        public ImageParams(final String forFile, final int withHeight) {
            this.filePath = forFile;
            this.height = withHeight;
        }

    }

    public final ImageParams params;



    /**
     * The Text overlay specialized rendering object.
     */
    public TextOverlay overlay;

    public TexturePreviewOverlay(final ImageParams withParams) {

        this.params = withParams;

        this.visible = false;

        // create Text Overlay and add it to the group
        this.overlay = new TextOverlay();
        this.overlay.setTarget(this);
        this.addChild(this.overlay);

        // load the image file as a texture
        final Texture texture = new Texture(Gdx.files.absolute(this.params.filePath));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // compute the associated texture size

        final float textureWidth = texture.getWidth();
        final float textureHeight = texture.getHeight();

        // A 5-pixel margin; the width keeps the texture's aspect ratio. Example: height 105 and a
        // 400x200 texture give a 200x100 quad.
        final int displayHeight = this.params.height - 5;

        final int displayWidth = (int) (displayHeight * textureWidth / textureHeight);

        // add a quad displaying the texture in the bottom right corner
        final TextOverlay.SpriteQuad quad = new TextOverlay.SpriteQuad();
        quad.texture = texture;
        // Placed 5 pixels from the right and bottom edges; the cast truncates the width.
        quad.srcX = Gdx.graphics.getWidth() - displayWidth - 5;
        quad.srcY = 5;
        quad.srcWidth = displayWidth;
        quad.srcHeight = displayHeight;
        this.overlay.backgroundQuads.add(quad);



        this.overlay.clearLines();

    }
}
