/*
 * Routes libGDX touch events and toolbar callbacks to one of three manipulation tools, chosen by
 * an integer mode, and keeps a floating menu and an offset HUD toolbar in step with that tool.
 * beginTouch reads the permission flags in viewSettings, picks a mode, starts the tool and
 * forwards the first press. touchDown, touchDragged and touchUp then feed the first finger to the
 * tool and turn a second finger into a two-finger rotate gesture. When that gesture ends, reset or
 * commit switches to navigation or to the nudge tool. The direction callbacks queue a
 * HoldRepeater, which applies one step at once and repeats it after half a second while the button
 * stays held.
 */
package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.talrerel.osmose.visualization.gdxengine.drag.DragController;
import com.talrerel.osmose.visualization.gdxengine.drag.DragTool;
import com.talrerel.osmose.visualization.gdxengine.drag.GridController;
import com.talrerel.osmose.visualization.gdxengine.drag.RotateController;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.geometry.PickingInputProcessor;
import com.talrerel.osmose.visualization.gdxengine.geometry.Stopwatch;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Orientation;
import com.talrerel.osmose.visualization.gdxengine.scene2.CameraRig;
import com.talrerel.osmose.visualization.gdxengine.scene2.ItemManager;
import com.talrerel.osmose.visualization.gdxengine.scene2.SelectionSet;
import com.talrerel.osmose.visualization.gdxengine.toolbar.FloatingToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.MenuView;
import com.talrerel.osmose.visualization.gdxengine.toolbar.OffsetToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.ToolbarListener;

/**
 * Touch input handler that drives the current tool and its overlays.
 */
public final class TouchInputHandler
    implements InputProcessor, Disposable, ToolbarListener
{
  protected final ItemManager engine;
  public boolean enabled;
  public boolean locked;
  public MenuView overlay;
  public OffsetToolbar hudOverlay;
  public SelectionSet viewSettings;
  public boolean paused;
  /**
   * True between startTool and stopTool; most event handlers forward to the tool only while this
   * is set.
   */
  public boolean toolActive;
  public boolean overlayVisible;
  public boolean hudVisible;
  public DragController navigationTool;
  public RotateController selectionTool;
  public DragTool zoomTool;
  /**
   * The tool currently receiving input, chosen by setMode; it is null for modes with no tool, such
   * as PLACE_FLOOR.
   */
  public GridController tool;
  private final CameraRig scene;
  private final HoldRepeater holdTask = new HoldRepeater();
  /**
   * Where the first finger went down. The value -1,-1 means no press is recorded, which turns off
   * the tap test in touchUp.
   */
  private final Vector2 pressStart = new Vector2(-1, -1);
  private final Vector2 dragCurrent = new Vector2(-1, -1);
  /**
   * Latest first-finger position, replayed as pointer 0 when a second finger starts a rotation.
   */
  private final Vector2 dragStart = new Vector2(-1, -1);
  /**
   * Times how long a direction button has been held; HoldRepeater and HoldWatcher share it.
   */
  private final Stopwatch stopwatch;

  /**
   * Current ToolMode constant. It stays 0 until a mode is set, and updateTouch treats 0 as no
   * mode.
   */
  private int mode;
  private int buttonType;

  public TouchInputHandler(ItemManager engine, CameraRig scene)
  {
    this.scene = scene;
    enabled = true;
    locked = false;
    this.engine = engine;
    stopwatch = new Stopwatch();
  }

  public final void enable()
  {
    enabled = true;
    locked = false;
  }

  public final void disable()
  {
    // stopTool pauses the tool only while enabled is true, so it must run before enabled is
    // cleared.
    stopTool();

    if (overlayVisible) {
      overlay.hide();
      if (hudVisible) {
        hudOverlay.hide();
      }
    }
    enabled = false;
  }

  /**
   * Ignored while disabled. NAVIGATE and PLACE_WALL share navigationTool, ZOOM uses selectionTool
   * (the RotateController) and SELECT uses zoomTool (the DragTool). Any other value, including
   * PLACE_FLOOR, leaves no tool.
   */
  private void setMode(int mode)
  {
    if (!enabled) {
      return;
    }

    this.mode = mode;
    switch (this.mode) {
          case TouchInputHandler.ToolMode.NAVIGATE:
          case TouchInputHandler.ToolMode.PLACE_WALL:
            tool = navigationTool;
            break;
          case TouchInputHandler.ToolMode.ZOOM:
            tool = selectionTool;
            break;
          case TouchInputHandler.ToolMode.SELECT:
            tool = zoomTool;
            break;
          default:
            tool = null;
            break;
        }
  }

  /**
   * Does nothing when disabled or already active. Otherwise it invalidates every item and resumes
   * the current tool, so toolActive stays false when no tool is selected.
   */
  private void startTool()
  {
    if (!enabled) {
      return;
    }
    if (toolActive) {
      return;
    }
    for (Furniture2 item : this.engine.items) {
      item.invalidate(false, true);
    }
    if (tool != null) {
      tool.onResume();
      toolActive = true;
    }
  }

  /**
   * Invalidates items even while disabled, but pauses the tool only when the handler is enabled
   * and the tool is active.
   */
  private void stopTool()
  {
    for (Furniture2 item : this.engine.items) {
      item.invalidate(false, true);
    }

    if (tool != null && enabled) {
      if (toolActive) {
        tool.onPause();
        toolActive = false;
      }
    }
  }

  @Override
  public final boolean keyDown(int keycode)
  {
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
  public final boolean touchDown(int screenX, int screenY, int pointer, int button)
  {
    if (!enabled || locked) {
      return false; // disabled or locked, pass the event on
    }

    /**
     * DOWN pointer pressed
     */
    if (pointer == 0) {
      // Records both the press and the drag origin: touchUp uses them to tell a tap from a drag,
      // and a later second finger replays this point.
      if (toolActive) {
        dragStart.set(screenX, screenY);
        pressStart.set(screenX, screenY);

        if (tool != null) {
          tool.touchDown(screenX, screenY, pointer);
        }
      }
      // Returns false so the first finger's events still reach later processors.
      return false;
    }
    else {
      // Empty settings allow everything, since 0x7 sets the navigate (0x1), select (0x2) and zoom
      // (0x4) bits. Example: flags 0x3 gives can_zoom false, so a second finger is ignored.
      int flags   = viewSettings.isNotEmpty() ? viewSettings.flags : 0x7;
      boolean can_zoom  = (flags & 0x4) == 0x4 && viewSettings.orientation != Orientation.floor_and_wall;

      if (can_zoom && pointer == 1) {
        // If the tool is ready to accept input,
        // start zooming.
        if (toolActive && tool != selectionTool) {
          dragCurrent.set(screenX, screenY);
          // Hide any existing nubs
          if (overlayVisible) {
            if (((FloatingToolbar) overlay).isVisible()) {
              overlay.hide();
            }
            if (hudVisible) {
              if (hudOverlay.isVisible()) {
                hudOverlay.hide();
              }
            }
          }
          // Switch to zoom mode.
          if (tool != null) {
            // Pauses the old tool and switches to the rotate tool. It then replays the first
            // finger's last position as pointer 0 and this finger as pointer 1, so the rotate tool
            // sees both touches from the start.
            tool.onPause();
          }
          setMode(ToolMode.ZOOM);
          tool.onResume();
          tool.setTarget(this.engine.itemGroup);

          tool.touchDown((int) dragStart.x, (int) dragStart.y, 0);
          tool.touchDown((int) dragCurrent.x, (int) dragCurrent.y, 1);
        }
        // selection rotation
        else if (toolActive && tool == selectionTool) {
          // Already rotating, so only the new second-finger point is passed on.
          dragCurrent.set(screenX, screenY);
          tool.touchDown((int) dragCurrent.x, (int) dragCurrent.y, 1);
        }
      }
    }
    // True consumes the event while a tool is running.
    return toolActive;
  }

  @Override
  public final boolean touchUp(int screenX, int screenY, int pointer, int button)
  {
    if (!enabled || locked) {
      return false; // disabled or locked, pass the event on
    }

    /**
     * UP pointer released
     */
    if (pointer == 0) {
      // no dragging, which means it's still a tap and we can ignore
      if (tool != selectionTool) {
        // Use a slop to give us some wiggle room.
        if (toolActive && pressStart.x >= 0 && pressStart.y >= 0 &&
            Vector2.dst(pressStart.x, pressStart.y, screenX, screenY) <= PickingInputProcessor.tapSlop) {
          // A release within tapSlop of a recorded press counts as a tap, so the tool gets no
          // touchUp and the event is passed on.
          return false;
        }
        else if (toolActive && this.engine.container.nodes.size > 0) {
          // show the overlays again at the first node's screen position
          Vector3 pivot = this.scene.perspectiveCamera.project(this.engine.container.nodes.first().position.cpy());
          if (overlayVisible) {
            overlay.show((int) pivot.x, (int) (Gdx.graphics.getHeight() - pivot.y));
            if (hudVisible) {
              hudOverlay.show((int) pivot.x, (int) (Gdx.graphics.getHeight() - pivot.y));
            }
          }
        }
        // reset tool
        if (tool != null) tool.touchUp();
      }
    }

    // end the selection tool's interaction once no finger is down
    if (toolActive && !Gdx.input.isTouched() && tool == selectionTool) {
      // Reached only once no finger is touching, whichever pointer was lifted last.
      tool.touchUp(); // end the drag rotation
      if (overlayVisible) {
        // An expanded floating toolbar commits to the nudge tool; otherwise the handler returns to
        // navigation. Both paths stop and restart the tool, which replaces tool.
        if (((FloatingToolbar) overlay).expanded) {
          commit();
        }
        else {
          reset();
        }
      }
      else {
        reset();
      }
      // toolActive is tested again because reset or commit restarted the tool, which leaves it
      // false when the new mode has no tool.
      if (toolActive && this.engine.container.nodes.size > 0) {
        // show the overlays again at the first node's screen position
        Vector3 pivot = this.scene.perspectiveCamera.project(this.engine.container.nodes.first().position.cpy());
        if (overlayVisible) {
          overlay.show((int) pivot.x, (int) (Gdx.graphics.getHeight() - pivot.y));
          if (hudVisible) {
            hudOverlay.show((int) pivot.x, (int) (Gdx.graphics.getHeight() - pivot.y));
          }
        }
      }
    }

    if (tool != null) {
      if (tool == selectionTool) {
        // Lifting only the second finger ends that finger's part of the rotation while the first
        // finger stays with the tool.
        if (pointer == 1) {
          tool.touchUp();
        }
      }
    }
    return toolActive;
  }

  @Override
  public final boolean touchDragged(int screenX, int screenY, int pointer)
  {
    if (!enabled || locked) {
      return false; // disabled or locked, pass the event on
    }

    /**
     * DRAGGED pointer moved while down
     */

    if (pointer == 0) {
      // Movement is forwarded only after the finger leaves the tap slop around pressStart.
      if (toolActive && pressStart.dst(screenX, screenY) > PickingInputProcessor.tapSlop) {

        // dragStart follows the finger, so a second finger placed now replays the current point.
        dragStart.set(screenX, screenY);

        if (overlayVisible) {
          if (((FloatingToolbar) overlay).isVisible()) {
            overlay.hide();
          }
          if (hudVisible) {
            if (hudOverlay.isVisible()) {
              hudOverlay.hide();
            }
          }
        }
        if (tool != null) {
          tool.touchDragged(screenX, screenY, pointer);
        }
      }
      return false;
    }
    // A second finger moves only the rotate tool.
    if (pointer == 1 && toolActive && tool == selectionTool) {
      tool.touchDragged(screenX, screenY, pointer);
    }
    return toolActive;
  }

  @Override
  public final boolean mouseMoved(int screenX, int screenY)
  {
    return false; // not handled, pass it on
  }

  @Override
  public final boolean scrolled(float amountX, float amountY)
  {
    return false;// we didn't know what to do with this scroll,so pass it on
  }

  /**
   * Clearing pressStart makes the next release skip the tap test. Navigation snapping is turned
   * off again.
   */
  public final void cancel()
  {
    stopTool();
    if (overlayVisible) {
      overlay.hide();
      if (hudVisible) {
        hudOverlay.hide();
      }
    }
    pressStart.set(-1, -1);
    this.navigationTool.setSnapping(false);
  }

  /**
   * Picks the first allowed mode in the order navigate, zoom, select, and returns early when none
   * is allowed. Example: flags 0x6 with an orientation other than floor_and_wall allows select and
   * zoom, giving ZOOM with the menu shown. Flags 0x1 with floor_and_wall gives PLACE_WALL with
   * both overlays hidden.
   */
  public final void beginTouch(int screenX, int screenY)
  {
    // A 20 ms vibration confirms the touch.
    Gdx.input.vibrate(20);
    int flags   = viewSettings.isNotEmpty() ? viewSettings.flags : 0x7;
    boolean select    = (flags & 0x2)  == 0x2 && viewSettings.orientation != Orientation.floor_and_wall;
    boolean navigate  = (flags & 0x1) == 0x1;
    boolean zoom      = (flags & 0x4) == 0x4 && viewSettings.orientation != Orientation.floor_and_wall;

    // Overlays are shown only when selection is permitted.
    overlayVisible = select;

    if (overlayVisible) {
      overlay.setEnabled(overlayVisible);
      if (hudVisible) {
        hudOverlay.setEnabled(overlayVisible);
      }
    }
    else {
      overlay.hide();
      hudOverlay.hide();
    }

    int tmode;
    if (navigate) {
      if (viewSettings.orientation == Orientation.floor_and_wall) {
        tmode = ToolMode.PLACE_WALL;
      }
      else {
        tmode = ToolMode.NAVIGATE;
      }
    }
    else if (zoom) {
      tmode = ToolMode.ZOOM;
    }
    else {
      if (!select) {
        return;
      }
      tmode = ToolMode.SELECT;
    }

    if (overlayVisible) {
      overlay.setToolType(tmode);
      if (hudVisible) {
        hudOverlay.setToolType(tmode);
      }
    }
    setMode(tmode);
    this.engine.rebuildItemGroup();
    // updateOverlays runs before startTool, so its toolActive checks see the state from before
    // this call; navigation snapping is set on explicitly below.
    updateOverlays();
    startTool();
    if (overlayVisible) {
      overlay.show(screenX, screenY);
      if (hudVisible) {
        hudOverlay.show(screenX, screenY);
      }
    }

    this.navigationTool.setSnapping(true);
    // Feeds the opening press to the new tool as the first finger.
    tool.touchDown(screenX, screenY, 0);
  }

  /**
   * While a mode is set, re-checks the permissions and falls back to PLACE_WALL or NAVIGATE, by
   * orientation, when ZOOM or SELECT is no longer allowed. NAVIGATE and PLACE_WALL are kept. It
   * then moves the menu to the given point and updates the HUD's tool type, showing the HUD only
   * if it is hidden.
   */
  public final void updateTouch(int screenX, int screenY)
  {
    int flags   = viewSettings.isNotEmpty() ? viewSettings.flags : 0x7;
    boolean select    = (flags & 0x2)  == 0x2 && viewSettings.orientation != Orientation.floor_and_wall;
    boolean zoom      = (flags & 0x4) == 0x4 && viewSettings.orientation != Orientation.floor_and_wall;

    if (mode != 0) {
      // fall back to navigation when the current mode is no longer allowed
      switch (mode) {
            case ToolMode.ZOOM:
              if (!zoom) {
                setMode(viewSettings.orientation == Orientation.floor_and_wall ? ToolMode.PLACE_WALL : ToolMode.NAVIGATE);
              }
              break;
            case ToolMode.SELECT:
              if (!select) {
                setMode(viewSettings.orientation == Orientation.floor_and_wall ? ToolMode.PLACE_WALL : ToolMode.NAVIGATE);
              }
              break;
          }

      if (overlayVisible) {
        overlay.show(screenX, screenY);
        if (hudVisible) {
          hudOverlay.setToolType(mode);
          if (!hudOverlay.isVisible()) {
            hudOverlay.show(screenX, screenY);
          }
        }
      }
    }
  }

  /**
   * Turns each tool's own flag on only while that tool's mode is current and the tool is active.
   * Example: in ZOOM with toolActive true, the rotate tool is reset with true, while navigation
   * snapping and zoomTool snapping are off.
   */
  public final void updateOverlays()
  {
    if (selectionTool != null) {
      selectionTool.reset(mode == ToolMode.ZOOM && toolActive);
    }
    if (navigationTool != null) {
      navigationTool.setSnapping(
        (mode == ToolMode.NAVIGATE ||
        mode == ToolMode.PLACE_WALL) &&
        toolActive
      );
    }
    if (zoomTool != null) {
      zoomTool.setSnap(mode == ToolMode.SELECT && toolActive);
    }
  }

  /**
   * Returns to NAVIGATE by stopping, switching, retargeting and restarting the tool. If the HUD is
   * hidden, it is shown at the current pointer position.
   */
  @Override
  public final void reset()
  {
    stopTool();
    setMode(ToolMode.NAVIGATE);
    refreshTool();

    if (hudVisible) {
      hudOverlay.setToolType(ToolMode.NAVIGATE);
          if (!hudOverlay.isVisible()) {
        hudOverlay.show(Gdx.input.getX(), Gdx.input.getY());
      }
    }
    startTool();
  }

  /**
   * Same sequence as reset, but switches to SELECT.
   */
  @Override
  public final void commit()
  {
    stopTool();
    setMode(ToolMode.SELECT);
    refreshTool();
    if (hudVisible) {
      hudOverlay.setToolType(ToolMode.SELECT);
          if (!hudOverlay.isVisible()) {
        hudOverlay.show(Gdx.input.getX(), Gdx.input.getY());
      }
    }
    startTool();
  }

  /**
   * Each direction callback stores its action, restarts the hold via scheduleHold and reports
   * whether the given button is pressed. onUp stores PRESS, onDown RELEASE, onLeft DRAG and
   * onRight HOVER; in navigation these become offsets (0,-5), (0,5), (-5,0) and (5,0).
   */
  @Override
  public final boolean onUp(int pointer)
  {
    buttonType = TouchAction.PRESS;
    holdTask.scheduleHold(buttonType, mode, pointer);
    return Gdx.input.isButtonPressed(pointer);
  }

  @Override
  public final boolean onDown(int pointer)
  {
    buttonType = TouchAction.RELEASE;
    holdTask.scheduleHold(buttonType, mode, pointer);
    return Gdx.input.isButtonPressed(pointer);
  }

  @Override
  public final boolean onLeft(int pointer)
  {
    buttonType = TouchAction.DRAG;
    holdTask.scheduleHold(buttonType, mode, pointer);
    return Gdx.input.isButtonPressed(pointer);
  }

  @Override
  public final boolean onRight(int pointer)
  {
    buttonType = TouchAction.HOVER;
    holdTask.scheduleHold(buttonType, mode, pointer);
    return Gdx.input.isButtonPressed(pointer);
  }

  /**
   * Calls all tool's teardown methods.
   */
  @Override
  public final void dispose()
  {
    if (navigationTool != null) {
      navigationTool.dispose();
      navigationTool.disposeNode();
    }
    if (zoomTool != null) {
      zoomTool.dispose();
      zoomTool.disposeNode();
    }

    if (selectionTool != null) {
      selectionTool.dispose();
      selectionTool.disposeNode();
    }

    navigationTool  = null;
    zoomTool        = null;
    selectionTool   = null;
  }

  /**
   * Rebuilds the item group on every call but retargets only an active, unlocked tool. updateTouch
   * may change the mode first, so the target goes to the tool chosen there.
   */
  public final void refreshTool()
  {
    this.engine.rebuildItemGroup();
    if (tool != null && toolActive && !locked) {
      if (overlayVisible) {
        updateTouch(Gdx.input.getX(), Gdx.input.getY());
      }
      tool.setTarget(this.engine.itemGroup);
    }
  }

  /**
   * Scheduled half a second after the first step. If the button is still down and the repeater is
   * idle, it starts the fast repeat.
   */
  private final class HoldWatcher extends Timer.Task
  {
    int button;

    @Override
    public final void run()
    {
      if (Gdx.input.isButtonPressed(button)) {
        HoldRepeater repeater = holdTask;

        // Requires more than 0.5 s on the stopwatch that was started at the first step.
        if ((stopwatch.getElapsed() > 0.5f)
            && (!repeater.isScheduled())) {
          // Repeats at the frame time, capped at about 33 ms.
          Timer.schedule(repeater, Math.min(Gdx.graphics.getDeltaTime(),
                                            0.033333335f));
        }
      }
    }
  }

  /**
   * Applies one step for the mode captured when the hold began, so repeats keep that mode even if
   * the handler's mode changes mid-hold.
   */
  private final class HoldRepeater extends Timer.Task
  {
    private int action;
    private int button;
    private int mode;
    private boolean firstTick;
    private HoldWatcher watcher;

    /**
     * Resets the stopwatch and marks the next run as the first tick. Posting runs the task on the
     * next frame; a run already queued just picks up the new values.
     */
    public final void scheduleHold(int action, int mode, int button)
    {
      stopwatch.reset();

      this.action = action;
      this.button = button;
      this.mode = mode;
      firstTick = true;

      if (!isScheduled()) {
        Timer.post(this);
      }
    }

    @Override
    public final void run()
    {
      // Perform the action.
      switch (mode) {
            case ToolMode.NAVIGATE:
            case ToolMode.PLACE_WALL:
              switch (action) {
                    case TouchAction.PRESS:
                      navigationTool.moveBySelection(
                        new Vector2(0, -5), firstTick
                      );
                      break;
                    case TouchAction.RELEASE:
                      navigationTool.moveBySelection(
                        new Vector2(0, 5), firstTick
                      );
                      break;
                    case TouchAction.DRAG:
                      navigationTool.moveBySelection(
                        new Vector2(-5, 0), firstTick
                      );
                      break;
                    case TouchAction.HOVER:
                      navigationTool.moveBySelection(
                        new Vector2(5, 0), firstTick
                      );
                      break;
                  }
              break;
            case ToolMode.ZOOM:
              // In ZOOM and SELECT only PRESS and RELEASE do anything, and PLACE_FLOOR has no case
              // at all.
              switch (action) {
                    case TouchAction.PRESS:
                      selectionTool.rotateLeft();
                      break;
                    case TouchAction.RELEASE:
                      selectionTool.rotateRight();
                      break;
                  }
              break;
            case ToolMode.SELECT:
              switch (action) {
                    case TouchAction.PRESS:
                      zoomTool.nudgeForward(firstTick);
                      break;
                    case TouchAction.RELEASE:
                      zoomTool.nudgeBack(firstTick);
                      break;
                  }
              break;
          }

      // If the button is still pressed:
      if (Gdx.input.isButtonPressed(button)) {
        // After the first tick, wait 0.5 seconds before repeating.
        if (firstTick) {
          // After the first step, HoldWatcher waits 0.5 s before repeating starts.
          firstTick = false;
          watcher = new HoldWatcher();
          watcher.button = button;
          stopwatch.start();
          if (!watcher.isScheduled()) {
            Timer.schedule(watcher, 0.5f);
          }
        }
        // Otherwise, reschedule on the usual delay timescale.
        else {
          // Later steps reschedule at the capped frame interval until the button is released.
          Timer.schedule(this, Math.min(Gdx.graphics.getDeltaTime(),
                                        0.033333335f));
        }
      }
    }
  }

  /**
   * Integer action codes 1 to 4, stored by the direction callbacks. copyValues returns a fresh
   * array, so callers cannot change the shared one.
   */
  public static final class TouchAction
  {
    public static final int PRESS = 1;
    public static final int RELEASE = 2;
    public static final int DRAG = 3;
    public static final int HOVER = 4;
    private static final int[] valuesArray = new int[]{PRESS, RELEASE, DRAG, HOVER};

    public static int[] copyValues()
    {
      return TouchAction.valuesArray.clone();
    }

    protected TouchAction()
    {
    }
  }

  /**
   * Integer mode codes. None is 0, which the handler treats as no mode yet, and setMode gives
   * PLACE_FLOOR no tool.
   */
  public static final class ToolMode
  {
    public static final int NAVIGATE = 1;
    public static final int ZOOM = 2;
    public static final int SELECT = 3;
    public static final int PLACE_WALL = 4;
    public static final int PLACE_FLOOR = 5;
    private static final int[] valuesArray = new int[]{NAVIGATE, ZOOM, SELECT, PLACE_WALL, PLACE_FLOOR};

    public static int[] copyValues()
    {
      return ToolMode.valuesArray.clone();
    }

    protected ToolMode()
    {
    }
  }
}
