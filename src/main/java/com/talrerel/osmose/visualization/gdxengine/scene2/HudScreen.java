/*
 * Builds and runs the heads-up layer, a scene2d Stage holding a HudToolbar and a SlidingMenu. init
 * loads the toolbar icons into primaryAssets, builds a Skin with createSkin, and inserts the stage
 * at the front of the shared InputMultiplexer. update advances the sliding menu's tweens and the
 * stage's actions, and render draws the stage. init, update and render each do their work only
 * while initialized is true.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ToolbarScreen;
import com.talrerel.osmose.visualization.gdxengine.toolbar2.SlidingMenu;
import com.talrerel.osmose.visualization.gdxengine.toolbar2.HudToolbar;

public final class HudScreen extends AssetCleanup implements ScreenLifecycle {
    public Stage stage;
    public boolean initialized;

    public Skin skin;

    /**
     * Owned by the caller, which also routes input to other processors; this class only inserts
     * the stage into it.
     */
    private final InputMultiplexer inputMultiplexer;

    public HudScreen(final InputMultiplexer inputMultiplexer) {
        this.inputMultiplexer = inputMultiplexer;
    }


    /**
     * Static, so primaryAssets is a static field, and the icon textures it fetches must already be
     * loaded; init calls finishLoading before calling this. Styles are registered under string
     * keys such as "toolbarbutton", and widgets using the skin find them by those keys.
     */
    public static Skin createSkin() {
        Skin skin = new Skin();
        // A single white pixel becomes the "white" texture, and newDrawable("white", color) tints
        // it, so every flat colour background below comes from this one texture.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        skin.add("white", new Texture(pixmap));
        // The pixels are uploaded when the Texture is made, so the pixmap can be freed right away.
        pixmap.dispose();
        FreeTypeFontGenerator fontGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Montserrat-Regular.ttf"));
        // The default FreeTypeFontParameter settings decide the font's size; the generator is
        // disposed once the font has been generated.
        skin.add("default", new Label.LabelStyle(fontGenerator.generateFont(new FreeTypeFontGenerator.FreeTypeFontParameter()), Color.WHITE));
        fontGenerator.dispose();

        // The "toolbar" style sets no up drawable, so the button shows no background until it is
        // hovered (faint translucent grey) or pressed (fully transparent Color.CLEAR).
        Button.ButtonStyle style = new Button.ButtonStyle();
        style.down = skin.newDrawable("white", Color.CLEAR);
        style.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("toolbar", style);

        Button.ButtonStyle toolbarItemStyle = new Button.ButtonStyle();
        // Four states for toolbar buttons: translucent light grey at rest, opaque darker grey
        // while pressed, a lighter grey at alpha 0.8 when checked, and the shared faint hover
        // tint.
        toolbarItemStyle.up = skin.newDrawable("white", new Color(0.9f, 0.9f, 0.9f, 0.4f));
        toolbarItemStyle.down = skin.newDrawable("white", new Color(0.521f, 0.521f, 0.498f, 1f));
        toolbarItemStyle.checked = skin.newDrawable("white", new Color(0.705f, 0.721f, 0.733f, 0.8f));
        toolbarItemStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("toolbarbutton", toolbarItemStyle);

        Button.ButtonStyle buttonMoveSelStyle = new Button.ButtonStyle();
        // The icon styles from here on share one pattern: the plain icon when up, the _SELECTED
        // icon when pressed or checked, and the faint grey hover tint; each TextureRegion spans
        // the whole texture.
        buttonMoveSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_MOVE))));
        buttonMoveSelStyle.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_MOVE_SELECTED))));
        buttonMoveSelStyle.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_MOVE_SELECTED))));
        buttonMoveSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonMoveSel", buttonMoveSelStyle);

        Button.ButtonStyle buttonUpSelStyle = new Button.ButtonStyle();
        buttonUpSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_UP))));
        buttonUpSelStyle.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_UP_SELECTED))));
        buttonUpSelStyle.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_UP_SELECTED))));
        buttonUpSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonUpSel", buttonUpSelStyle);

        Button.ButtonStyle buttonRotateSelStyle = new Button.ButtonStyle();
        buttonRotateSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_ROTATE))));
        buttonRotateSelStyle.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_ROTATE_SELECTED))));
        buttonRotateSelStyle.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(ToolbarScreen.ICON_ROTATE_SELECTED))));
        buttonRotateSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonRotateSel", buttonRotateSelStyle);

        Button.ButtonStyle buttonReplaceSelStyle = new Button.ButtonStyle();
        buttonReplaceSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_REPLACE))));
        buttonReplaceSelStyle.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_REPLACE_SELECTED))));
        buttonReplaceSelStyle.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_REPLACE_SELECTED))));
        buttonReplaceSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonReplaceSel", buttonReplaceSelStyle);

        Button.ButtonStyle buttonDeleteSelStyle = new Button.ButtonStyle();
        buttonDeleteSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_DELETE))));
        buttonDeleteSelStyle.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_DELETE_SELECTED))));
        buttonDeleteSelStyle.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_DELETE_SELECTED))));
        buttonDeleteSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonDeleteSel", buttonDeleteSelStyle);

        Button.ButtonStyle buttonColorSelStyle = new Button.ButtonStyle();
        buttonColorSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_THEMES))));
        buttonColorSelStyle.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_THEMES_SELECTED))));
        buttonColorSelStyle.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_THEMES_SELECTED))));
        buttonColorSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonColorSel", buttonColorSelStyle);

        Button.ButtonStyle buttonRotateAccSelStyle = new Button.ButtonStyle();
        buttonRotateAccSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_ROTATE))));
        buttonRotateAccSelStyle.down = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_ROTATE_SELECTED))));
        buttonRotateAccSelStyle.checked = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_ROTATE_SELECTED))));
        buttonRotateAccSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonRotateAccSel", buttonRotateAccSelStyle);

        Button.ButtonStyle buttonCloseSelStyle = new Button.ButtonStyle();
        // The close style has only up and hover drawables, so it looks the same when pressed and
        // has no checked look.
        buttonCloseSelStyle.up = skin.newDrawable(new TextureRegionDrawable(new TextureRegion((Texture) primaryAssets.get(SelectionToolbar.ICON_CLOSE))));
        buttonCloseSelStyle.over = skin.newDrawable("white", new Color(0.8f, 0.8f, 0.8f, 0.2f));
        skin.add("buttonCloseSel", buttonCloseSelStyle);

        return skin;
    }

    /**
     * Kept as a field because update drives its tweenManager every frame.
     */
    private SlidingMenu toolBar;

    @Override
    public void init() {
        if (initialized) {

            // finishLoading completes the queued icons before createSkin and the toolbars read
            // from primaryAssets.
            primaryAssets.load("3d/icons/eclatement.png", Texture.class);
            primaryAssets.load("3d/icons/resetcamera.png", Texture.class);
            primaryAssets.load("3d/icons/move.png", Texture.class);
            primaryAssets.load("3d/icons/resize.png", Texture.class);
            primaryAssets.load("3d/icons/rotate.png", Texture.class);
            primaryAssets.load("3d/icons/test.png", Texture.class);
            primaryAssets.load("3d/icons/add.png", Texture.class);
            primaryAssets.load("3d/icons/undo.png", Texture.class);
            primaryAssets.load("3d/icons/redo.png", Texture.class);
            primaryAssets.load("3d/icons/menu.png", Texture.class);

            primaryAssets.finishLoading();
            skin = createSkin();

            stage = new Stage();
            // Index 0 places the stage ahead of every processor already in the multiplexer, so HUD
            // widgets handle input first, and events they handle don't reach the processors
            // behind.
            inputMultiplexer.addProcessor(0, stage);

            HudToolbar toolbar2 = new HudToolbar(primaryAssets, skin);

            toolBar = new SlidingMenu(primaryAssets, skin, toolbar2);

            // Actors added later are drawn above and hit-tested before earlier ones, so the
            // sliding menu sits over the toolbar.
            stage.addActor(toolbar2);
            stage.addActor(toolBar);

            // With transform on, the toolbar's children are drawn through its matrix so that
            // scaling and rotation apply; the sliding menu turns it off, which skips the extra
            // batch flush.
            toolbar2.setTransform(true);
            toolBar.setTransform(false);

        }

    }

    @Override
    public void resize(final int width, final int height) {
        // currently nothing
    }

    @Override
    public void show() {
        // nothing
    }

    @Override
    public void hide() {
        // nothing
    }

    @Override
    public void render() {
        if (initialized) {
            // Draws without acting; update must run each frame for actions and tweens to advance.
            stage.draw();
        }
    }

    @Override
    public void update() {
        if (initialized) {
            // Tweens get the raw frame time, but stage actions are capped at 1/30 s: after a 0.1 s
            // stall the tweens advance 0.1 s while the actions advance about 0.033 s.
            toolBar.tweenManager.update(Gdx.graphics.getDeltaTime());
            stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
        }
    }

    @Override
    public void dispose() {
        // nothing
    }
}
