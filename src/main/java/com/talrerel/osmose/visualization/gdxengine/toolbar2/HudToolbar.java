/*
 * Builds a full-width row of five image buttons at the top of the screen and wires each click to
 * the shared CommandFactory singleton. Undo and redo move commands between the queue's executed
 * and undone stacks themselves, while explode, reset camera and test delegate to factory methods.
 * Every texture and the button style are fetched from the AssetManager and Skin inside the
 * constructor, so both must be ready before construction. Errors from undo or redo are logged
 * through Gdx.app and passed to ExceptionBus rather than rethrown.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar2;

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
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.osmose.visualization.gdxengine.furniture.collision.CollisionException;
import com.talrerel.osmose.visualization.gdxengine.commands.Command;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandFactory;
import com.talrerel.osmose.visualization.gdxengine.commands.CommandQueue;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ExplodeCommand;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryNoRoomException;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.ExceptionBus;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.FurnitureNoRoomException;

import java.io.FileNotFoundException;

/**
 * Main image toolbar to be displayed over the 3D visualization.
 *
 */
public class HudToolbar extends Table {
  private AssetManager assets = null;
  private Skin skin = null;
  private boolean loaded = false;

  private boolean visible = false;

  private boolean locked = false;

  private Button undoButton = null;
  private Button redoButton = null;
  private Button splitButton = null;

  /**
   * Every icon must already be loaded in assets, since AssetManager.get throws for assets that are
   * not loaded. The skin must also define a "toolbar" ButtonStyle.
   */
  public HudToolbar(AssetManager assets, Skin skin) {
    super();
      
    this.assets = assets;
    this.skin = skin;
      
    // Fill parent sizes the table to its parent, and center().top() aligns the content to the top
    // centre, so the buttons sit in one centred row at the top.
    this.setFillParent(true);
    this.center().top();
      
    // Undo button
    // ------------------------------------------------------------------------
    this.row()
        .pad(2.f, 0.f, 2.f, 0.f)
        .space(5.f)
        .height(75.f)
        .width(75.f);



    // The row settings above give each button a 75 by 75 cell, 5 apart, with 2 of padding above
    // and below.
    final Texture undoTexture = this.assets.get("3d/icons/undo.png");
    // Wrapping the whole texture in a region lets Image show it as a drawable; the same three
    // steps repeat for each button.
    final TextureRegion undoTextureRegion = new TextureRegion(undoTexture);
    final Image undoImage = new Image(undoTextureRegion);

    // All five buttons share the skin's "toolbar" style, so changing that entry restyles every
    // button.
    final Button undoButton = new Button(undoImage, this .skin.get("toolbar", Button.ButtonStyle.class));
    // ClickListener(0) reacts only to the primary button.
    undoButton.addListener(new ClickListener(0) {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        // The queue is read on each click rather than at construction, so the listener always
        // works on the queue the factory holds at that moment.
        final CommandQueue queue = CommandFactory.instance.queue;
        // Undo pops from the undo stack and pushes onto the redo stack only on success. A command
        // whose undo throws ends up on neither stack.
        if (!queue.executed.isEmpty()) {
          final Command command = queue.executed.pop();
          try {
            // queue.debug is passed through to the command and also gates the debug logging below.
            command.cancel(queue.debug);
            if (queue.debug) {
              Gdx.app.debug("UNDO:", command.toString());
            }
            queue.undone.add(command);
          } catch (GdxRuntimeException e) {
            Gdx.app.error("[UNDO] Flush error : ", e.getMessage());
            Gdx.app.error("[UDNO] Failed to execute command : ", command.toString());
            // The error is logged first, then handed to ExceptionBus; the click handler itself
            // does not rethrow.
            ExceptionBus.report(e);
          }
        } else if (queue.debug) {
          // An empty undo stack is a no-op, logged only in debug mode.
          Gdx.app.debug("UNDO:", "empty");
        }
      }
    });
    this .add(undoButton);



    final Texture redoTexture = this.assets.get("3d/icons/redo.png");
    final TextureRegion redoTextureRegion = new TextureRegion(redoTexture);
    final Image redoImage = new Image(redoTextureRegion);

    final Button redoButton = new Button(redoImage, this.skin.get("toolbar", Button.ButtonStyle.class));
    redoButton.addListener(new ClickListener(0) {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        final CommandQueue queue = CommandFactory.instance.queue;
        // Redo mirrors undo. On success the command moves back to the undo stack; on failure it is
        // dropped after the error is posted.
        if (!queue.undone.isEmpty()) {
          final Command command = queue.undone.pop();
          try {
            // FileNotFoundException is checked, so execute must declare it; this is why redo
            // catches more types than undo, whose cancel is guarded only against
            // GdxRuntimeException.
            command.execute(queue.debug);
            if (queue.debug) {
              Gdx.app.debug("REDO:", command.toString());
            }
            queue.executed.add(command);
          } catch (GdxRuntimeException | CollisionException | FileNotFoundException | AccessoryException
              | AccessoryNoRoomException | FurnitureNoRoomException e) {
            Gdx.app.error("[REDO] Flush error : ", e.getMessage());
            Gdx.app.error("[REDO] Failed to execute command : ", command.toString());
            // Unlike undo, redo also prints the stack trace before reporting.
            e.printStackTrace();
            ExceptionBus.report(e);
          }
        } else if (queue.debug) {
          Gdx.app.debug("REDO:", "empty");
        }
      }
    });
    // Cells are added in order, so the toolbar reads undo, redo, explode, reset camera, test from
    // left to right.
    this.add(redoButton);



    final Texture explodeTexture = this.assets.get("3d/icons/eclatement.png");
    final TextureRegion explodeTextureRegion = new TextureRegion(explodeTexture);
    final Image explodeImage = new Image(explodeTextureRegion);

    final Button splitButton = new Button(explodeImage, skin.get("toolbar", Button.ButtonStyle.class));
    splitButton.addListener(new ClickListener(0) {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        final CommandFactory factory = CommandFactory.instance;
        // Explode is not run here directly: it is built with the factory's current context and
        // handed to factory.push, so its execution and recording follow the factory's rules rather
        // than this listener's.
        factory.push(new ExplodeCommand(factory.context));
      }
    });
    this .add(splitButton);



    final Texture resetCameraTexture = this.assets.get("3d/icons/resetcamera.png");
    final TextureRegion resetCameraTextureRegion = new TextureRegion(resetCameraTexture);
    final Image resetCameraImage = new Image(resetCameraTextureRegion);

    final Button resetCameraButton = new Button(resetCameraImage, this.skin.get("toolbar", Button.ButtonStyle.class));
    resetCameraButton.addListener(new ClickListener(0) {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        // Reset is delegated entirely to the factory; this button keeps no state.
        CommandFactory.instance.createReset();
      }
    });
    this .add(resetCameraButton);

    final Texture testTexture = this.assets.get("3d/icons/test.png");
    final TextureRegion testRegion = new TextureRegion(testTexture);
    final Image testImage = new Image(testRegion);

    final Button testButton = new Button(testImage, this.skin.get("toolbar", Button.ButtonStyle.class));
    testButton.addListener(new ClickListener(0) {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        // Passes the current flag, then flips it, so clicks alternate true, false, true, starting
        // from true.
        CommandFactory.instance.createDelayed(null, -1L, HudToolbar.this.testFlag);
        HudToolbar.this.testFlag = !HudToolbar.this.testFlag;
      }
    });
    this .add(testButton);

    // Start hidden past the right edge of the screen
    // ------------------------------------------------------------------------
    this.setX(this.getX() + Gdx.graphics.getWidth());

  }

  /**
   * Package-private state of the test button. Its initializer sets it to true before the
   * constructor body runs, and each click flips it.
   */
  boolean testFlag = true;

}
