/*
 * Provides an input processor and toolbar listener that accepts every call and acts on none. Each
 * input and toolbar callback returns false, and dispose, reset and commit have empty bodies.
 * Returning false from a libGDX InputProcessor method marks the event as unhandled, so an input
 * multiplexer passes it on to the next processor. This lets the class fill a processor slot
 * without consuming any input.
 */
package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasePointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.toolbar.FloatingToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.OffsetToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ToolbarListener;

/**
 * An input handler that ignores all input.
 */
public final class InactiveInputHandler
    implements InputProcessor, Disposable, ToolbarListener
{

  public BasePointRepresentation touchHandler;
  public FloatingToolbar overlay;
  public OffsetToolbar hud;
  public boolean enabled;

  private final CameraRig scene;

  public InactiveInputHandler(CameraRig scene)
  {
    this.scene = scene;
  }

  @Override
  public final boolean keyDown(int keycode)
  {
    // False marks the key event as unhandled, so any later processor still receives it.
    return false;
  }

  @Override
  public final boolean keyUp(int keycode)
  {
    return false;
  }

  @Override
  public final boolean keyTyped(char character)
  {
    return false;
  }

  @Override
  public final boolean touchDown(int screenX, int screenY, int pointer,
                                 int button)
  {
    // Touches are reported as unhandled, so processors after this one still see them.
    return false;
  }

  @Override
  public final boolean touchUp(int screenX, int screenY, int pointer,
                               int button)
  {
    return false;
  }

  @Override
  public final boolean touchDragged(int screenX, int screenY, int pointer)
  {
    return false;
  }

  @Override
  public final boolean mouseMoved(int screenX, int screenY)
  {
    return false;
  }

  @Override
  public final boolean scrolled(float amountX, float amountY)
  {
    return false;
  }

  @Override
  public final void dispose()
  {
  }

  @Override
  public final void reset()
  {
  }

  @Override
  public final void commit()
  {
  }

  @Override
  public final boolean onUp(int pointer)
  {
    // Toolbar direction presses are likewise reported as unhandled.
    return false;
  }

  @Override
  public final boolean onDown(int pointer)
  {
    return false;
  }

  @Override
  public final boolean onLeft(int pointer)
  {
    return false;
  }

  @Override
  public final boolean onRight(int pointer)
  {
    return false;
  }



}
