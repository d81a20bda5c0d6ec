package com.talrerel.osmose.visualization.gdxengine.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.ShapeModel;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.UndoHistory;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.ClearCommand;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.Command;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.DragCommand;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.command.InsertCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay actor for drawing {@link ShapeModel polygon shapes} on top of {@link TextureStage}.
 */
public abstract class ImageOverlay extends Actor
    implements Disposable, ShapeModel.ModelListener, TouchGestureController.TouchListener {
  /** A 2D shape that gets rendered on the UI. */
  public final ShapeModel polygonModel;

  /** The index of the point being dragged. */
  private int hoveredIndex;

  /** The undo history of the shape's commands. */
  final UndoHistory history;

  /** The pending {@link DragCommand}. */
  private DragCommand pendingEdit;

  /** Shape size in world units. */
  public final Vector2 worldSize;

  /** Model camera's origin. */
  private final Vector3 cameraOrigin;

  /** The half of the drawable area size. */
  private final Vector2 halfExtent;

  /** The triangulated shape's vertices. */
  private float[] vertexCoords;

  /** The vertices' indices. */
  private short[] triangleIndices;

  /** A scratch point for computations. */
  private final Vector2 scratchPoint;

  /** {@link Actor}'s {@link ShapeStyle}. */
  private final ShapeStyle style;

  /** Limits of the camera movement. */
  private int minX, maxX, minY, maxY;

  /**
   * The triangulator for filling the polygon shape.
   *
   * @see EarClippingTriangulator
   */
  protected final EarClippingTriangulator triangulator;

  /** The {@link TouchGestureController <code>touch input</code> listener}. */
  final TouchGestureController touchGestures;

  /**
   * An overlay actor for drawing {@link ShapeModel polygon shapes} on top of {@link TextureStage}.
   */
  public ImageOverlay() {
    // -1 means no point is being dragged or pressed.
    hoveredIndex = -1;
    polygonModel = new ShapeModel(this);
    history = new UndoHistory(polygonModel);
    worldSize = new Vector2();
    cameraOrigin = new Vector3();
    halfExtent = new Vector2();
    scratchPoint = new Vector2();
    triangulator = new EarClippingTriangulator();
    touchGestures = new TouchGestureController(this);
    // createStyle runs during construction, before subclass fields are initialized, so overrides
    // must not rely on them.
    style = createStyle();
  }

  @Override
  protected final void setStage(final Stage stage) {
    super.setStage(stage);
    // A new ShapeRenderer is made on every attach, and the previous one is disposed first.
    // resetCamera needs the stage, so it runs only when there is one.
    if (stage != null) {
      if (style.renderer != null) {
        style.renderer.dispose();
      }
      style.renderer = new ShapeRenderer();
      resetCamera();
    }
    // The stage must implement GestureListener. A null stage leaves the toolbar null, and the
    // refresh is skipped.
    final GestureListener toolbar = history.toolbar = (GestureListener) stage;
    history.lastButtons = null;
    if (toolbar != null) {
      history.refreshToolbar();
    }
  }

  @Override
  public final void setBounds(final float x, final float y, final float width, final float height) {
    super.setBounds(x, y, width, height);
    // Zoom is world units per local pixel, e.g. a world width of 1000 on a 500-wide actor gives 2.
    polygonModel.setZoom(worldSize.x / width);
    halfExtent.set(width / 2, height / 2);
    // setBounds calls resetCamera, which reads getStage(), so this actor must already be on a
    // stage.
    resetCamera();
    // Triangles are in local pixels, so they are rebuilt whenever the size changes.
    triangulate();
  }

  @Override
  public final void draw(final Batch batch, final float parentAlpha) {
    final ShapeStyle style = this.style;
    final List<Vector2> polygon = toScreenPoints(polygonModel.getClosedPoints());
    final float[] vertices = vertexCoords;
    final short[] indices = triangleIndices;
    if (!polygon.isEmpty() && style.renderer != null) {
      // The batch and the ShapeRenderer cannot draw at the same time. The batch is ended here and
      // restarted after the shapes.
      batch.end();
      style.renderer.setProjectionMatrix(batch.getProjectionMatrix());
      style.renderer.setTransformMatrix(batch.getTransformMatrix());
      style.renderer.translate(getX(), getY(), 0);
      // Blending is enabled so that the alpha of the style colours takes effect.
      Gdx.gl.glEnable(GL20.GL_BLEND);
      Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
      style.renderer.begin(ShapeRenderer.ShapeType.Filled);
      if (style.getStyleType().equals(ShapeStyle.StyleType.FILLED_SHAPE)
          && indices != null && vertices != null) {
        style.renderer.setColor(style.fillColor);
        for (int t = 0; t < indices.length / 3; t++) {
          // Vertices are interleaved x,y, so a triangle index times 2 is the offset of its x.
          // Triangles pointing past the array are skipped.
          final int p1 = (short) (indices[t * 3] * 2);
          final int p2 = (short) (indices[t * 3 + 1] * 2);
          final int p3 = (short) (indices[t * 3 + 2] * 2);
          if (p1 < vertices.length && p2 < vertices.length && p3 < vertices.length) {
            style.renderer.triangle(
                vertices[p1], vertices[p1 + 1],
                vertices[p2], vertices[p2 + 1],
                vertices[p3], vertices[p3 + 1]);
          }
        }
      }
      style.renderer.setColor(style.lineColor);
      final boolean filled = style.getStyleType().equals(ShapeStyle.StyleType.FILLED_SHAPE);
      // The outline counts as closed when its first and last points are equal.
      final boolean closed = polygon.get(0).equals(polygon.get(polygon.size() - 1));
      // An unfilled shape is drawn with every other segment only.
      for (int i = 0; i < polygon.size() - (!filled && closed ? 2 : 1); i++) {
        if (filled || i % 2 == 0) {
          style.renderer.rectLine(polygon.get(i), polygon.get(i + 1), style.lineWidth);
        }
      }
      style.renderer.setColor(style.pointColor);
      for (final Vector2 point : polygon) {
        style.renderer.circle(point.x, point.y, style.pointRadius);
      }
      style.renderer.end();
      batch.begin();
    }
  }

  /**
   * Undoes the last command.
   */
  public final void undo() {
    // Checked once without the lock to skip the gesture reset, and checked again inside it because
    // the stacks may have changed in between.
    if (history.canUndo()) {
      touchGestures.reset();
      synchronized (history.lock) {
        if (history.canUndo()) {
          final Command command = history.undoStack.removeFirst();
          command.revert(history.model);
          // The front of each deque is the most recent command. Trimming from the back drops the
          // oldest undone command.
          history.redoStack.addFirst(command);
          // Keeps at most 40 undone commands.
          if (history.redoStack.size() > 40) {
            history.redoStack.removeLast();
          }
          history.refreshToolbar();
        }
      }
    }
  }

  /**
   * Redoes of the last command.
   */
  public final void redo() {
    if (history.canRedo()) {
      touchGestures.reset();
      synchronized (history.lock) {
        if (history.canRedo()) {
          final Command command = history.redoStack.removeFirst();
          command.apply(history.model);
          history.push(command, false);
        }
      }
    }
  }

  /**
   * Clears all of the shape's points.
   *
   * @see ClearCommand
   */
  public final void clearShape() {
    synchronized (history.lock) {
      if (history.hasPoints()) {
        history.execute(new ClearCommand(), true);
      }
    }
  }

  /** Sets the camera back to its initial state. */
  public final void resetCamera() {
    // Needs the stage's camera to be an OrthographicCamera. cameraOrigin is taken after the reset
    // and is the reference for panning and for the movement bounds.
    final OrthographicCamera camera = (OrthographicCamera) getStage().getCamera();
    camera.zoom = 1;
    camera.setToOrtho(false);
    cameraOrigin.set(getStage().getCamera().position);
    updateBounds();
  }

  /**
   * Renders {@link #polygonModel} to a {@link Pixmap}.
   *
   * @param flippedY Whether the coordinate system's Y axis is flipped.
   * @return The image of the shape.
   */
  public final Pixmap renderToPixmap(final boolean flippedY) {
    final List<Vector2> polygon = polygonModel.getClosedPoints();
    final Pixmap pixmap;
    // The image is one pixel per world unit, truncated to int. RGB565 has no alpha, so the
    // background is opaque white.
    final int w = (int) worldSize.x;
    final int h = (int) worldSize.y;
    pixmap = new Pixmap(w, h, Pixmap.Format.RGB565);
    pixmap.setColor(Color.WHITE);
    pixmap.fill();
    // With fewer than 3 points the result is a blank white image.
    if (polygon.size() >= 3) {
      final float[] vertices = new float[polygon.size() * 2];
      for (int i = 0; i < polygon.size(); i++) {
        final Vector2 vertex = polygon.get(i);
        vertices[i * 2] = vertex.x;
        // With h = 100 and y = 30: flippedY stores 70, and the fill below draws at 100 - 70 = 30.
        // Otherwise it draws at 70.
        vertices[i * 2 + 1] = flippedY ? h - vertex.y : vertex.y;
      }
      final short[] triangles = triangulator.computeTriangles(vertices).toArray();
      pixmap.setColor(Color.BLACK);
      for (int i = 0; i < triangles.length / 3; i++) {
        final short p1 = (short) (triangles[i * 3] * 2);
        final short p2 = (short) (triangles[i * 3 + 1] * 2);
        final short p3 = (short) (triangles[i * 3 + 2] * 2);
        // Math.max clamps rows that would fall above the top edge to row 0.
        pixmap.fillTriangle(
            (int) vertices[p1],
            (int) Math.max(0, h - vertices[p1 + 1]),
            (int) vertices[p2],
            (int) Math.max(0, h - vertices[p2 + 1]),
            (int) vertices[p3],
            (int) Math.max(0, h - vertices[p3 + 1])
        );
      }
    }
    return pixmap;
  }

  /** @return A {@link String} representing the model. */
  public final String describe() {
    return UndoHistory.serialize(history.model.points, 3);
  }

  /** Triangulates {@link #polygonModel}'s shape to store {@link #vertexCoords}. */
  private void triangulate() {
    final List<Vector2> polygon = toScreenPoints(polygonModel.getClosedPoints());
    // Fewer than 3 points cannot form a triangle. The null arrays make draw skip the fill.
    if (polygon.size() < 3) {
      vertexCoords = null;
      triangleIndices = null;
    } else {
      vertexCoords = new float[polygon.size() * 2];
      for (int i = 0; i < polygon.size(); i++) {
        final Vector2 point = polygon.get(i);
        vertexCoords[i * 2] = point.x;
        vertexCoords[i * 2 + 1] = point.y;
      }
      final short[] trianglesToDraw = triangulator.computeTriangles(vertexCoords).toArray();
      triangleIndices = new short[trianglesToDraw.length];
      System.arraycopy(trianglesToDraw, 0, triangleIndices, 0, trianglesToDraw.length);
    }
  }

  /**
   * Executes the given {@link Command}.
   *
   * @param command A new {@link Command} to execute.
   * @param pushToHistory Whether to push the {@link Command} into the {@link #history}.
   */
  public final void applyCommand(final Command command, final boolean pushToHistory) {
    history.execute(command, pushToHistory);
  }

  @Override
  public final void press(final int x, final int y) {
    final Vector2 q = screenToLocal(x, y);
    hoveredIndex = polygonModel.indexOfPointNear(q);
  }

  @Override
  public final void click(final int x, final int y) {
    final Vector2 p = screenToLocal(x, y);
    onVertexMoved(polygonModel.indexOfPointNear(p), p);
  }

  @Override
  public final void longPress(final int x, final int y) {
    final Vector2 p = screenToLocal(x, y);
    onVertexSelected(polygonModel.indexOfPointNear(p));
  }

  @Override
  public final boolean pan(final TouchGestureController.DragPhase phase,
      final int x0, final int y0, final int x1, final int y1) {
    boolean didInsert = true;
    final Vector2 start = screenToLocal(x0, y0);
    final Vector2 end = screenToLocal(x1, y1);
    // A drag picks its point at the gesture's start, not at the earlier press.
    if (phase.equals(TouchGestureController.DragPhase.START)) {
      hoveredIndex = polygonModel.indexOfPointNear(end);
    }
    if (hoveredIndex != -1) {
      switch (phase) {
        case START:
          final Vector2 p = polygonModel.getPoint(hoveredIndex);
          // Records where the point was before the drag, so the command can revert it.
          pendingEdit = new DragCommand(hoveredIndex, (int) p.x, (int) p.y);
          break;
        case END:
          pendingEdit.endX = (int) start.x;
          pendingEdit.endY = (int) start.y;
          // Only the finished drag enters the history.
          synchronized (history.lock) {
            history.push(pendingEdit, true);
          }
          pendingEdit = null;
          break;
        default:
          break;
      }
      // Each phase moves the point live, without a history entry. Returning false when no point is
      // picked lets the gesture go elsewhere.
      applyCommand(new InsertCommand(hoveredIndex, (int) start.x, (int) start.y), false);
    } else didInsert = false;
    return didInsert;
  }

  @Override
  public final void scroll(final int deltaX, final int deltaY) {
    final OrthographicCamera orthographicCamera = (OrthographicCamera) getStage().getCamera();
    final float scale = orthographicCamera.zoom;
    // The pan is scaled by zoom, e.g. a 10-unit scroll at zoom 2 moves the camera 20 units. It is
    // then kept within the bounds.
    getStage().getCamera().translate(deltaX * scale, scale * deltaY, 0);
    clampCamera();
  }

  @Override
  public final void zoom(final int x, final int y, final int amount) {
    scratchPoint.set(x, y);
    final float minScale = 0.2f;
    final float maxScale = 2.0f;
    // Adds amount/1000 to the zoom and clamps it to [0.2, 2], e.g. zoom 1 with amount 300 gives
    // 1.3, and with amount 1500 gives 2.
    final float newScale = (float) Math.max(
        minScale, Math.min(
            maxScale, ((OrthographicCamera) getStage().getCamera()).zoom - -amount / 1000.0));
    final float deltaScale = newScale - ((OrthographicCamera) getStage().getCamera()).zoom;
    ((OrthographicCamera) getStage().getCamera()).zoom = newScale;
    // The camera shifts in proportion to the change in zoom and the pointer offset from
    // halfExtent.
    final float deltaX = Vectors.deltaX(halfExtent, scratchPoint);
    final float deltaY = -Vectors.deltaY(halfExtent, scratchPoint);
    getStage().getCamera().translate(deltaX * deltaScale, deltaScale * deltaY, 0);
    // The model's scale and tolerance follow the camera zoom. The bounds depend on the zoom, so
    // they are recomputed and the camera is clamped.
    polygonModel.scale = newScale;
    polygonModel.updateTolerance();
    updateBounds();
  }

  @Override
  public final void onRelease() {
    hoveredIndex = -1;
  }

  @Override
  public final void onReset() {
    pendingEdit = null;
    hoveredIndex = -1;
  }

  /**
   * Re-triangulates {@link #polygonModel}'s shape to store {@link #vertexCoords}.
   *
   * @see #triangulate()
   */
  @Override
  public final void onModelChanged() {
    triangulate();
  }

  /**
   * Converts the given screen coordinates to local ones.
   *
   * @param x The X coordinate on the screen.
   * @param y The Y coordinate on the screen.
   */
  public final Vector2 screenToLocal(final int x, final int y) {
    final Vector2 point = parentToLocalCoordinates(new Vector2(x, y));
    final float scale = ((OrthographicCamera) getStage().getCamera()).zoom;
    // Scales the point to unscale it later with the model's camera.
    point.x = halfExtent.x - (halfExtent.x - point.x) * scale;
    point.y = halfExtent.y - scale * (halfExtent.y - point.y);
    // Corrects the point with the amount that the camera has moved.
    final Vector3 position = getStage().getCamera().position;
    point.x -= cameraOrigin.x - position.x;
    point.y -= cameraOrigin.y - position.y;
    // Converts the point to world units.
    point.x = point.x * worldSize.x / getWidth();
    point.y = point.y * worldSize.y / getHeight();
    return point;
  }

  /**
   * @param polygon Points in world units.
   * @return The given points in local units.
   */
  private List<Vector2> toScreenPoints(final List<Vector2> polygon) {
    final List<Vector2> screenPoints = new ArrayList<Vector2>(polygon.size());
    for (final Vector2 point : polygon) {
      screenPoints.add(new Vector2(
          point.x * getWidth() / worldSize.x,
          point.y * getHeight() / worldSize.y
      ));
    }
    return screenPoints;
  }

  /** Updates the bounds of the camera movement. */
  private void updateBounds() {
    final float zoom = ((OrthographicCamera) getStage().getCamera()).zoom;
    // Example with width 400: zoom 0.5 gives dx 400, and minX = origin - 60 - 100. Zoom 2 gives dx
    // -200, and minX = origin - 240 + 50.
    final float dx = getWidth() / zoom - getWidth();
    final float divisor = 4;
    final float dxf = dx / divisor;
    final float dy = getHeight() / zoom - getHeight();
    final float dyf = dy / divisor;
    final double boundsRadius = 0.3f;
    minX = (int) (cameraOrigin.x - (getWidth() * boundsRadius) * zoom - dxf);
    maxX = (int) (cameraOrigin.x + getWidth() * boundsRadius * zoom + dxf);
    minY = (int) (cameraOrigin.y - getHeight() * boundsRadius * zoom - dyf);
    maxY = (int) (cameraOrigin.y + getHeight() * boundsRadius * zoom + dyf);
    clampCamera();
  }

  /** Clamps the camera's movement between {@link #minX}, {@link #maxX}, etc. */
  private void clampCamera() {
    final Vector3 position = getStage().getCamera().position;
    // Clamps to the integer bounds computed in updateBounds.
    position.x = Math.max(minX, Math.min(maxX, position.x));
    position.y = Math.max(minY, Math.min(maxY, position.y));
  }

  /** @inheritDoc */
  @Override
  public void dispose() {
    // Each part is disposed separately, and a null one is skipped.
    if (polygonModel != null) polygonModel.dispose();
    if (history != null) history.dispose();
    if (style != null) style.dispose();
    if (touchGestures != null) touchGestures.dispose();
  }

  /**
   * Creates a new {@link ShapeStyle}.
   *
   * @return A new {@link ShapeStyle}.
   */
  protected abstract ShapeStyle createStyle();

  /**
   * The {@link TouchGestureController <code>touch input</code> listener}.
   *
   * @param index The tapped point index.
   */
  protected abstract void onVertexSelected(final int index);

  /**
   * The {@link TouchGestureController <code>touch input</code> listener}.
   *
   * @param index The moved point index.
   * @param to The new point position.
   */
  protected abstract void onVertexMoved(final int index, final Vector2 to);
}
