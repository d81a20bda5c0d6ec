/*
 * Shows short feedback text at a screen point in black: it fades in while rising, then fades out.
 * The label stays hidden until its first use.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public final class PopupLabel extends Label {

  public PopupLabel(Skin skin) {
    super("default", skin);
    setFillParent(false);
    setVisible(false);
    setColor(Color.BLACK);
  }

  /**
   * Plays animation to make text appear at point, move up and disappear.
   */
  public void showAt(int x, int y) {
    // Clearing actions and zeroing alpha restart the animation on rapid repeats. The 20 px rise
    // takes 0.5 s, so the fade-out starts after 0.5 s. The whole run lasts 0.8 s and leaves the
    // label visible but transparent.
    this.clearActions();
    this.getColor().a = 0f;
    if (!this.isVisible()) this.setVisible(true);
    this.setPosition(x, y);
    final Vector2 target = new Vector2(x, y + 20);
    this.addAction(
        Actions.sequence(
            Actions.parallel(Actions.fadeIn(0.3f), Actions.moveTo(target.x, target.y, 0.5f)),
            Actions.fadeOut(0.3f)));
  }
}
