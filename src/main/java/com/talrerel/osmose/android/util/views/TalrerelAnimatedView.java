/*
 * Draws a shape supplied by a pluggable Painter and makes it pulse by animating the color of one
 * shared Paint. Size changes reach the painter through resize, which rebuilds its paths. onDraw
 * hands it the same Paint on each frame, and setPainter lets it add stroke or effect settings to
 * that Paint once. An ObjectAnimator fades the Paint's color from a start color to transparent
 * white and back without end, and each update invalidates the view so the next onDraw uses the new
 * color. In layout preview a fixed set of corner brackets is installed instead.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.core.analytics.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * This view allows to overlay a animated drawing for brackets and pointer in osmose
 */
public class TalrerelAnimatedView extends View {

  /**
   * Used to draw specific kind of shapes within an already sized canvas
   */
  public interface Painter {
    /* Give the current view size and ask for recomputing path */
    void resize(int width, int height);

    /* Ask to draw this shape in given view */
    void draw(Canvas canvas, Paint paint);

    /* Give the opportunity to add specific paint properties */
    void configurePaint(Paint paint);
  }

  /**
   * Null until setPainter is called; while it is null, resize and draw are skipped and the view
   * shows nothing.
   */
  private Painter painter;

  /**
   * Shared by every painter and changed by the animator; settings made by one painter's
   * configurePaint stay on it when another painter is set later.
   */
  private Paint paint;

  /** Fades the paint color while the view is in a window. */
  private ObjectAnimator paintFade;

  public TalrerelAnimatedView(Context context) {
    super(context);
    initAttributes(null);
  }

  public TalrerelAnimatedView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs);
  }

  public TalrerelAnimatedView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The animator is already started in initAttributes, so this only restarts it after
    // onDetachedFromWindow has cancelled it.
    if (!paintFade.isStarted()) {
      paintFade.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops the infinite animation so it no longer invalidates a view that has left its window.
    paintFade.cancel();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    /* Ensure the camera distance is large enough */
    setCameraDistance(10 * h);

    // Ask the painter to generate the path to draw
    if (painter != null) {
      // Painters cache the geometry computed here, and setPainter does not call resize, so a
      // painter installed after layout has no shape until the next size change.
      painter.resize(w, h);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Ask the painter to draw its shape
    if (painter != null) {
      // The paint carries whatever color the animator set most recently.
      painter.draw(canvas, paint);
    }
  }

  /** Getters / Setters **/

  public void setPainter(Painter painter) {
    this.painter = painter;
    if (painter != null) {
      // configurePaint runs once per setPainter call, not on every draw.
      this.painter.configurePaint(paint);
    }
  }

  /** Custom attribute initialization **/

  private void initAttributes(AttributeSet attrs) {

    // Use default color
    int color = Color.BLACK;

    // Views built from code pass null here and keep black as the start color.
    if (attrs != null) {
      // Review XML attributes
      Context context = getContext();
      // Reads the attribute at index 6 of this styleable; if it holds a color state list, its
      // default color replaces black.
      TypedArray a = context.obtainStyledAttributes(attrs, com.talrerel.osmose.android.acovapro.R.styleable.View);

      // Initial color
      ColorStateList backgroundStateList = a.getColorStateList(6);
      if (backgroundStateList != null) {
        color = backgroundStateList.getDefaultColor();
      }

      // The TypedArray must not be used after recycle, so the color is copied out before this
      // call.
      a.recycle();
    }

    // This View will draw its own contents
    setWillNotDraw(false);

    // Configure paint
    paint = new Paint();
    paint.setDither(true);
    // This white is only a starting value, because the animator writes the color on its updates.
    paint.setColor(0xFFFFFFFF);
    if (!isInEditMode()) {
      // Rounds path corners with a 1 dp radius, skipped in layout preview; DashedPainter replaces
      // this effect with its dash pattern.
      paint.setPathEffect(new CornerPathEffect(TextUtils2.dpToPx(getContext(), 1)));
    }
    paint.setAntiAlias(true);

    // Fade the paint color back and forth while the view is in a window, redrawing on each step
    paintFade = ObjectAnimator.ofObject(paint, "color", new ArgbEvaluator(), color, 0x00FFFFFF);

    // Redraws depend on an update listener like this one, since changing the Paint alone does not
    // invalidate the view.
    paintFade.addUpdateListener(ViewAnimationUpdater.create(this));
    paintFade.setRepeatCount(ValueAnimator.INFINITE);
    // With REVERSE and INFINITE repeats, one 1000 ms pass goes from the start color to transparent
    // white and the next pass comes back, so a full pulse lasts 2000 ms.
    paintFade.setRepeatMode(ValueAnimator.REVERSE);
    paintFade.setDuration(1000).start();

    // If we are editing the layout, draw a standard set of brackets
    if (isInEditMode()) {
      // Preview shows the brackets in the start color directly instead of relying on the
      // animation.
      paint.setColor(color);
      setPainter(new Painter() {
        // Holds the four corner brackets, rebuilt on each resize.
        private final List<Path> paths = new ArrayList<>(4);

        @Override
        public void resize(int width, int height) {
          // Generate new brackets path
          int bracketSize = width / 4;
          // Cleared first so repeated resizes replace the brackets instead of adding more of them.
          paths.clear();

          // Each bracket is a closed L-shaped outline 6 px thick whose arms are a quarter of the
          // width long; for a 200 px wide view the top-left one spans from (0,0) to (50,50).
          Path p1 = new Path();
          p1.moveTo(bracketSize, 0);
          p1.lineTo(0, 0);
          p1.lineTo(0, bracketSize);
          p1.lineTo(6, bracketSize);
          p1.lineTo(6, 6);
          p1.lineTo(bracketSize, 6);
          p1.close();
          paths.add(p1);

          Path p2 = new Path();
          p2.moveTo(width - bracketSize, 0);
          p2.lineTo(width, 0);
          p2.lineTo(width, bracketSize);
          p2.lineTo(width - 6, bracketSize);
          p2.lineTo(width - 6, 6);
          p2.lineTo(width - bracketSize, 6);
          p2.close();
          paths.add(p2);

          Path p3 = new Path();
          p3.moveTo(width, height - bracketSize);
          p3.lineTo(width, height);
          p3.lineTo(width - bracketSize, height);
          p3.lineTo(width - bracketSize, height - 6);
          p3.lineTo(width - 6, height - 6);
          p3.lineTo(width - 6, height - bracketSize);
          p3.close();
          paths.add(p3);

          Path p4 = new Path();
          p4.moveTo(bracketSize, height);
          p4.lineTo(0, height);
          p4.lineTo(0, height - bracketSize);
          p4.lineTo(6, height - bracketSize);
          p4.lineTo(6, height - 6);
          p4.lineTo(bracketSize, height - 6);
          p4.close();
          paths.add(p4);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
          // Draw generated shape
          for (Path path : paths) {
            // The brackets are filled, since nothing in preview changes the paint's style.
            canvas.drawPath(path, paint);
          }
        }

        @Override
        public void configurePaint(Paint paint) {
          // Nothing to do..
        }
      });
    }
  }

  /**
   * Dashed border painter
   */
  public static final class DashedPainter implements Painter {
    /**
     * Reused across resizes and reset before each rebuild.
     */
    private final Path path = new Path();

    private final float strokeWidth;

    public DashedPainter(int strokeWidth) {
      // Save strokeWidth
      this.strokeWidth = strokeWidth;
    }

    @Override
    public void resize(int width, int height) {
      // Reference dimensions giving the aspect ratio to fit
      Vector2 dimensions = AppController.getSettings().getPageSize();

      // Correct height
      int realHeight = (int) (dimensions.y * width / dimensions.x);
      // Fits a rectangle with the page aspect ratio into the view, first at full width and, if
      // that is too tall, at full height instead. For a 210 by 297 page in a 300 by 400 view, full
      // width needs a height of 424, which is too tall, so the width becomes 282 and the height
      // 400.
      int realWidth;
      if (realHeight > height) {
        realWidth = (int) (dimensions.x * height / dimensions.y);
        realHeight = height;
      } else {
        realWidth = width;
      }

      // The rectangle sits on the bottom edge and is centred horizontally; with the numbers above,
      // top is 0, left is 9 and right is 291.
      int top = height - realHeight;
      int left = (width - realWidth) / 2;
      int right = width - left;

      // Re-generate path
      path.reset();
      path.moveTo(left, height);
      path.lineTo(right, height);
      path.lineTo(right, top);
      path.lineTo(left, top);
      path.close();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
      canvas.drawPath(path, paint);
    }

    @Override
    public void configurePaint(Paint paint) {
      // Switches the shared paint to outlines of strokeWidth pixels with 20 px dashes and 20 px
      // gaps, replacing the CornerPathEffect set in initAttributes.
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
      paint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
    }
  }

  /**
   * Empty corner brackets painter
   */
  public static final class CornerBracketsPainter implements Painter {

    /**
     * Arm length and bar thickness of each bracket in pixels, taken from the constructor's ints.
     */
    private final float length;
    private final float thickness;

    /**
     * Holds exactly four paths, in the order top-left, top-right, bottom-right, bottom-left, so
     * resize can fetch them by index.
     */
    private final List<Path> paths = new ArrayList<>(4);

    public CornerBracketsPainter(int existingViewThickness, int existingViewLength) {
      this.thickness = existingViewThickness;
      this.length = existingViewLength;

      // Prepare the 4 paths
      paths.add(new Path());
      paths.add(new Path());
      paths.add(new Path());
      paths.add(new Path());
    }

    @Override
    public void resize(int width, int height) {
      // Top-left
      Path p1 = paths.get(0);
      // Each path is reset and redrawn as a closed L outline. With length 30 and thickness 4 in a
      // 100 by 80 view, the top-right bracket covers x 70 to 100 and y 0 to 30, with its inner
      // edge at x 96.
      p1.reset();
      p1.moveTo(length, 0);
      p1.lineTo(0, 0);
      p1.lineTo(0, length);
      p1.lineTo(thickness, length);
      p1.lineTo(thickness, thickness);
      p1.lineTo(length, thickness);
      p1.close();

      // Top-right
      Path p2 = paths.get(1);
      p2.reset();
      p2.moveTo(width - length, 0);
      p2.lineTo(width, 0);
      p2.lineTo(width, length);
      p2.lineTo(width - thickness, length);
      p2.lineTo(width - thickness, thickness);
      p2.lineTo(width - length, thickness);
      p2.close();

      // Bottom-right
      Path p3 = paths.get(2);
      p3.reset();
      p3.moveTo(width, height - length);
      p3.lineTo(width, height);
      p3.lineTo(width - length, height);
      p3.lineTo(width - length, height - thickness);
      p3.lineTo(width - thickness, height - thickness);
      p3.lineTo(width - thickness, height - length);
      p3.close();

      // Bottom-left
      Path p4 = paths.get(3);
      p4.reset();
      p4.moveTo(length, height);
      p4.lineTo(0, height);
      p4.lineTo(0, height - length);
      p4.lineTo(thickness, height - length);
      p4.lineTo(thickness, height - thickness);
      p4.lineTo(length, height - thickness);
      p4.close();
    }

    @Override
    public void configurePaint(Paint paint) {
      // Nothing to do..
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
      // Draw generated shape
      for (Path path : paths) {
        canvas.drawPath(path, paint);
      }
    }
  }

  /**
   * Pointer drawing
   */
  public static final class PointerPainter implements Painter {

    private final Path path = new Path();
    private final float width;
    /**
     * Rotation in degrees, applied around the view centre in resize; the constructor sets it to 0.
     */
    private final int angle;

    public PointerPainter(int width) {
      this.width = width;
      this.angle = 0;
    }

    @Override
    public void configurePaint(Paint paint) {
      // Nothing to do..
    }

    @Override
    public void resize(int w, int h) {
      // Calculate half sizes
      float halfHeight = h / 2f;
      float halfWidth = w / 2f;
      float halfBranchWidth = width / 2f;
      // Arrow head half-width, capped at half the view width. For w 100, h 120 and width 10, the
      // stem runs from x 45 to 55 down to y 60, the head spreads from x 30 to 70 at y 60, and the
      // tip is at (50, 120).
      float centerLength = Math.min(w / 2f, width * 2f);

      // Recalculate path
      path.reset();
      path.moveTo(halfWidth - halfBranchWidth, 0);
      path.lineTo(halfWidth - halfBranchWidth, halfHeight);
      path.lineTo(halfWidth - centerLength, halfHeight);
      path.lineTo(halfWidth, h);
      path.lineTo(halfWidth + centerLength, halfHeight);
      path.lineTo(halfWidth + halfBranchWidth, halfHeight);
      path.lineTo(halfWidth + halfBranchWidth, 0);
      path.close();

      // Rotates the finished outline about the view centre by angle degrees.
      Matrix m = new Matrix();
      m.postRotate(this.angle, w / 2, h / 2);
      path.transform(m);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
      canvas.drawPath(path, paint);
    }

  }

  /**
   * Forces a redraw so onDraw picks up the color the animator has just put on the paint.
   */
  static void handleAnimationUpdate(final TalrerelAnimatedView view, final ValueAnimator animation) {
    view.invalidate();
  }
}
