/*
 * A full-screen Table anchored top-right with one menu button that slides the `HudToolbar` in and
 * out by tweening its x/y (tween type 1). The constructor registers `ToolbarTweenAccessor`,
 * creates the `TweenManager` and calls `slideOut`, so the toolbar heads to (0, 0) and the menu
 * counts as open. Clicks then alternate between the closing tween and `slideOut`, and `open` alone
 * picks the direction.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar2;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class SlidingMenu extends Table {

  public TweenManager tweenManager;
  private final float animationDuration = 0.5f;

  private AssetManager assets = null;
  private Skin skin = null;
  private boolean open = false;
  private HudToolbar toolbar = null;
  private Button menuButton = null;

  public SlidingMenu(AssetManager assets, Skin skin, HudToolbar toolbar) {
    super();

    this.assets = assets;
    this.skin = skin;

    this.toolbar = toolbar;

    this.setFillParent(true);
    this.right().top();

    // The returned row cell sets defaults for cells added after it: the menu button gets 75×75,
    // 2-pixel top and bottom padding and 5-pixel spacing.
    this.row()
        .pad(2.f, 0.f, 2.f, 0.f)
        .space(5.f)
        .height(75.f)
        .width(75.f);

    // The texture must already be loaded in the `AssetManager`, since `get` throws for assets that
    // are not loaded.
    final Texture menuTexture = this.assets.get("3d/icons/menu.png");
    final TextureRegion menuTextureRegion = new TextureRegion(menuTexture);
    final Image menuImage = new Image(menuTextureRegion);

    this.menuButton = new Button(menuImage, this.skin.get("toolbarbutton", Button.ButtonStyle.class));
    // Button index 0 means only primary clicks or touches trigger the toggle.
    this.menuButton.addListener(new ClickListener(0) {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        // Closing slides the toolbar back to x = screen width, just past the right edge where
        // HudToolbar starts.
        if (SlidingMenu.this.open) {
          // tween type 1: x/y position
          aurelienribon.tweenengine.Tween.to(SlidingMenu.this.toolbar, 1, SlidingMenu.this.animationDuration)
              .target(Gdx.graphics.getWidth(), 0.f)
              .start(SlidingMenu.this.tweenManager);

          SlidingMenu.this.open = false;
        } else {
          SlidingMenu.this.slideOut();
        }
      }
    });
    this .add(this .menuButton);

    // start opened
    // ------------------------------------------------------------------------
    Tween.registerAccessor(HudToolbar.class, new ToolbarTweenAccessor());
    // The accessor must be registered before the first HudToolbar tween below. Tweens advance only
    // when tweenManager.update is called.
    this.tweenManager = new TweenManager();

    // Set false before `slideOut`, which sets it back to true, so the menu starts open.
    this.open = false;
    this.slideOut();
  }

  /**
   * `open` flips when the tween starts, not when it finishes, so a click mid-slide starts the
   * reverse tween at once.
   */
  private void slideOut() {
    // tween type 1: x/y position
    Tween.to(this.toolbar, 1, this.animationDuration)
        .target(0.f, 0.f)
        .start(this.tweenManager);
    this.open = true;
  }

}
