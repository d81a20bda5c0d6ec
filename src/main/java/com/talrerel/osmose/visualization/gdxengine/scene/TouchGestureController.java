/*
 * Turns raw touch events into gestures: press, tap (click), long press, single-finger pan and
 * scroll, and two-finger pinch zoom. Per-pointer start and current positions live in a shared
 * TouchState. touchDown admits up to three pointers, touchDragged classifies movement against
 * density-scaled slop distances, and touchUp emits the click or pan end, drops the pointer and
 * calls onRelease when the last finger lifts. A Timer task reports a long press 0.8 s after the
 * first finger goes down, unless a second finger, a drag or a release cancels it. Press, click,
 * pan and long-press y values are flipped to bottom-up; scroll and zoom receive unflipped screen
 * values.
 */
package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Input controller for pan, drag and zoom gestures. Transfers everything
 * from start to finish to a {@link TouchListener}
 */
public final class TouchGestureController extends InputAdapter implements Disposable {

  private final TouchListener listener;
  private final TouchState touchState = new TouchState();

  private final int dragSlop;
  private final int panSlop;
  private final int zoomSlop;

  public TouchGestureController(TouchListener listener) {
    this.listener = listener;

    // Thresholds scale with screen density; at density 2 the drag slop is 16 pixels and the pan
    // and zoom slops are 40.
    dragSlop = (int) (Gdx.graphics.getDensity() * 8);
    panSlop = (int) (Gdx.graphics.getDensity() * 20);
    zoomSlop = (int) (Gdx.graphics.getDensity() * 20);
  }

  @Override
  public final boolean touchDown(int x, int y, int pointer, int button) {
    boolean handled = false;
    // A pointer is ignored if a drag is already under way, if three pointers are already down, or
    // if it is already tracked; the event then goes to InputAdapter.
    if (!touchState.dragStarted
        && touchState.pointers.size() < 3
        && !touchState.pointers.contains(pointer)) {
      touchState.pointers.add(pointer);
      touchState.startPoints.put(pointer, new Vector2(x, y));
      touchState.currentPoints.put(pointer, new Vector2(x, y));
      // Only the first pointer sets tapPending back to true, so a second finger cancels any
      // pending click.
      touchState.tapPending = false;
      switch (touchState.pointers.size()) {
        case 1:
          touchState.tapPending = true;
          // The task is told which pointer to report and is scheduled only if it is not already
          // pending.
          longPressTask.pointer = pointer;
          if (!longPressTask.isScheduled()) {
            Timer.schedule(longPressTask, 0.8f);
          }
          // Anchor for the single-finger scroll distance and deltas.
          touchState.lastPoint = new Vector2(x, y);
          break;
        case 2:
          // Baseline that later pinch distances are compared against.
          touchState.lastPinchDistance = pinchDistance();
          break;
      }
      // A second or third finger cancels the long press.
      if (!touchState.tapPending) {
        longPressTask.cancel();
      }
      // Sent for every accepted pointer with y flipped; with a 1000-pixel-high screen, y = 200
      // becomes 800.
      if (listener != null) listener.press(x, flipY(y));
      handled = true;
    }
    return handled || super.touchDown(x, y, pointer, button);
  }

  @Override
  public final boolean touchDragged(int x, int y, int pointer) {
    boolean handled = false;
    if (touchState.pointers.contains(pointer)) {
      // Updates the stored vector in place, which is the object pinchDistance reads.
      touchState.currentPoints.get(pointer).set(x, y);
      Vector2 startPoint = touchState.startPoints.get(pointer);
      switch (touchState.pointers.size()) {
        case 1:
          // Once two pointers have moved, a single remaining finger does nothing until all
          // pointers are lifted and multiTouch is cleared.
          if (!touchState.multiTouch) {
            // false when the listener consumed the pan, which then suppresses scrolling
            boolean scrollAllowed;
            // After scrolling has begun, the pan listener is no longer consulted and the movement
            // only scrolls.
            if (!touchState.panStarted) {
              if (!touchState.dragStarted) {
                // Movement still within dragSlop of the start point sends no pan, but scrolling
                // may still proceed.
                if (!(Vectors.distance(startPoint, new Vector2(x, y)) > dragSlop)) {
                  scrollAllowed = true;
                } else {
                  // The first move beyond dragSlop sends START; later moves send MIDDLE. Both pass
                  // the pointer's own start point with y flipped.
                  touchState.dragStarted = true;
                  if (listener != null)
                    scrollAllowed = !listener.pan(
                        DragPhase.START,
                        x,
                        flipY(y),
                        (int) startPoint.x,
                        flipY((int) startPoint.y));
                  else
                    scrollAllowed = true;
                  handled = true;
                }
              } else if (listener != null) {
                scrollAllowed = !listener.pan(
                    DragPhase.MIDDLE,
                    x,
                    flipY(y),
                    (int) startPoint.x,
                    flipY((int) startPoint.y));
                handled = true;
              } else {
                scrollAllowed = true;
                handled = true;
              }
            } else {
              scrollAllowed = true;
            }
            // Scrolling waits until the finger is more than panSlop away from lastPoint, then
            // reports lastPoint minus the new point with y negated. For example, with a slop of
            // 20, moving from (100,100) to (130,100) gives a distance of 30, so scroll(-30, 0) is
            // sent. After that, every move scrolls and advances lastPoint.
            if (scrollAllowed) {
              Vector2 dragPoint = new Vector2(x, y);
              if (!touchState.panStarted) {
                if (Vectors.distance(touchState.lastPoint, dragPoint) > panSlop) {
                  touchState.panStarted = true;
                  if (listener != null)
                    listener.scroll(
                        (int) Vectors.deltaX(touchState.lastPoint, dragPoint),
                        (int) -Vectors.deltaY(touchState.lastPoint, dragPoint));
                  touchState.lastPoint = dragPoint;
                  handled = true;
                }
              } else {
                if (listener != null)
                  listener.scroll(
                      (int) Vectors.deltaX(touchState.lastPoint, dragPoint),
                      (int) -Vectors.deltaY(touchState.lastPoint, dragPoint));
                touchState.lastPoint = dragPoint;
                handled = true;
              }
            }
          }
          break;
        case 2:
          // Marks the gesture as multi-touch, which stops single-finger handling until every
          // finger is up.
          touchState.multiTouch = true;
          double currentDistance = pinchDistance();
          Vector2 centralPoint = null;
          Vector2 p1, p2;
          if (touchState.pointers.size() == 2) {
            p1 = touchState.currentPoints.get(touchState.pointers.get(0));
            p2 = touchState.currentPoints.get(touchState.pointers.get(1));
            centralPoint = new Vector2((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
          }
          // Zoom starts once the pinch distance differs from the baseline by more than zoomSlop.
          // dDist is the old distance minus the new one, so spreading fingers gives a negative
          // value: baseline 200 and current 250 give zoom(cx, cy, -50). The centre is the
          // unflipped midpoint.
          if (!touchState.zoomStarted) {
            if (Math.abs(touchState.lastPinchDistance - currentDistance) > zoomSlop) {
              touchState.zoomStarted = true;
              if (listener != null)
                listener.zoom(
                    (int) centralPoint.x,
                    (int) centralPoint.y,
                    (int) (touchState.lastPinchDistance - currentDistance));
              touchState.lastPinchDistance = currentDistance;
              handled = true;
            }
          } else {
            if (listener != null)
              listener.zoom(
                  (int) centralPoint.x,
                  (int) centralPoint.y,
                  (int) (touchState.lastPinchDistance - currentDistance));
            touchState.lastPinchDistance = currentDistance;
            handled = true;
          }
          break;
        default:
          // Three pointers only mark multi-touch and emit nothing.
          touchState.multiTouch = true;
          break;
      }
      // A started drag cancels the pending click and the long press.
      if (touchState.tapPending && touchState.dragStarted) {
        touchState.tapPending = false;
        longPressTask.cancel();
      }
    }
    return handled || super.touchDragged(x, y, pointer);
  }

  @Override
  public final boolean touchUp(int x, int y, int pointer, int button) {
    boolean handled = false;
    if (touchState.pointers.contains(pointer)) {
      // A tap still pending on release becomes a click at the release point, with y flipped.
      if (touchState.tapPending) {
        longPressTask.cancel();
        if (listener != null) listener.click(x, flipY(y));
        handled = true;
      }
      // Ends the pan with this pointer's release point and its start point.
      if (touchState.dragStarted) {
        touchState.dragStarted = false;
        Vector2 startPoint = touchState.startPoints.get(pointer);
        if (listener != null)
          listener.pan(
              DragPhase.END, x, flipY(y), (int) startPoint.x, flipY((int) startPoint.y));
        handled = true;
      }
      if (touchState.panStarted) {
        touchState.panStarted = false;
        handled = true;
      }
      if (touchState.zoomStarted) {
        touchState.zoomStarted = false;
        handled = true;
      }
      // The cast makes List.remove delete the pointer by value rather than by index.
      touchState.pointers.remove((Integer) pointer);
      touchState.startPoints.remove(pointer);
      touchState.currentPoints.remove(pointer);
      // With fewer than two pointers left, the scroll anchor and the pinch baseline are dropped.
      if (touchState.pointers.size() < 2) {
        touchState.lastPoint = null;
        touchState.lastPinchDistance = 0;
      }
      // When no pointers remain and a listener is set, multiTouch is cleared and onRelease is
      // called.
      if (listener != null && touchState.pointers.isEmpty()) {
        touchState.multiTouch = false;
        listener.onRelease();
      }
    }
    return handled || super.touchUp(x, y, pointer, button);
  }

  private double pinchDistance() {
    // Zero unless exactly two pointers are tracked.
    return touchState.pointers.size() == 2
        ? Vectors.distance(
        touchState.currentPoints.get(touchState.pointers.get(0)),
        touchState.currentPoints.get(touchState.pointers.get(1)))
        : 0;
  }

  private static int flipY(int y) {
    // Converts a top-down screen y to bottom-up using the screen height.
    return Gdx.graphics.getHeight() - y;
  }

  /**
   * Clears the gesture state and notifies the listener if a gesture was in progress.
   */
  public final void reset() {
    // The listener is notified only if at least one pointer was down.
    boolean notify = !touchState.pointers.isEmpty();
    touchState.pointers.clear();
    touchState.startPoints.clear();
    touchState.currentPoints.clear();
    touchState.dragStarted = false;
    touchState.multiTouch = false;
    touchState.panStarted = false;
    touchState.lastPoint = null;
    touchState.zoomStarted = false;
    touchState.lastPinchDistance = 0;
    touchState.tapPending = false;
    longPressTask.cancel();
    if (notify && listener != null) listener.onReset();
  }

  /** Clears the state without notifying listeners */
  @Override
  public final void dispose() {
    // Clears the same TouchState fields as reset, without calling the listener.
    touchState.pointers.clear();
    touchState.startPoints.clear();
    touchState.currentPoints.clear();
    touchState.dragStarted = false;
    touchState.multiTouch = false;
    touchState.panStarted = false;
    touchState.lastPoint = null;
    touchState.zoomStarted = false;
    touchState.lastPinchDistance = 0;
    touchState.tapPending = false;
  }

  public enum DragPhase {
    START,
    MIDDLE,
    END
  }

  public interface TouchListener {
    /**
     * Occurs when the controller is reset while a gesture was in progress.
     */
    void onReset();

    /**
     * Occurs when the last finger is lifted.
     */
    void onRelease();

    /**
     * Occurs upon each accepted touch down
     */
    void press(int x, int y);

    /**
     * Occurs upon single finger movement. Returning true suppresses scrolling.
     */
    boolean pan(DragPhase phase, int x, int y, int startX, int startY);

    /**
     * Occurs upon single finger movement beyond the pan threshold
     */
    void scroll(int dx, int dy);

    /**
     * Occurs upon 2 fingers movements
     */
    void zoom(int centerX, int centerY, int dDist);

    /**
     * Occurs when the gesture should be considered as a click
     */
    void click(int x, int y);

    /**
     * Occurs when a gesture has stayed at its start point for a long time
     */
    void longPress(int x, int y);
  }

  /**
   * Gesture state shared by the three touch handlers and by LongPressTask.
   */
  private static final class TouchState {
    private final Map<Integer, Vector2> startPoints = new HashMap<>(2);
    private final Map<Integer, Vector2> currentPoints = new HashMap<>(2);
    private final List<Integer> pointers = new ArrayList<>();

    /**
     * Set once the first finger passes dragSlop; while it is true, no new pointers are admitted.
     */
    private boolean dragStarted;
    private boolean multiTouch;

    private boolean panStarted;
    private Vector2 lastPoint;

    private boolean zoomStarted;
    private double lastPinchDistance;

    /**
     * True only while a single finger is down and has neither dragged nor been held long enough
     * for a long press.
     */
    private boolean tapPending;
  }

  private final LongPressTask longPressTask = new LongPressTask();

  private final class LongPressTask extends Timer.Task {

    private int pointer;

    @Override
    public final void run() {
      touchState.tapPending = false;
      Vector2 startPoint = touchState.startPoints.get(pointer);
      if (listener != null && startPoint != null) {
        listener.longPress(
            (int) startPoint.x, flipY((int) startPoint.y));
      }
    }
  }
}
