/*
 * Holds the editable list of shape vertices and a touch tolerance scaled by screen density, scale
 * and zoom. setPoints, insertPoint, removePoint and a movePoint that finds its point all change
 * the list and then notify the optional listener. indexOfPointNear maps a touch to a vertex using
 * the tolerance, getClosedPoints returns the outline with the first point repeated, and
 * distanceToSegment is a static geometry helper.
 */
package com.talrerel.osmose.visualization.gdxengine.scene.shape;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

public final class ShapeModel implements Disposable {
    private int tolerance;
    public float scale;
    private float zoom;
    public final ModelListener listener;
    public final List<Vector2> points;

    public interface ModelListener {
        void onModelChanged();
    }

    public ShapeModel(ModelListener listener) {
        this.scale = 1.0f;
        this.zoom = 1.0f;
        this.points = new ArrayList();
        this.listener = listener;
        updateTolerance();
    }

    public final void setZoom(float newZoom) {
        this.zoom = newZoom;
        updateTolerance();
    }

    public final void updateTolerance() {
        // Truncated to int, so density 2, scale 1 and zoom 1.5 give 90. scale is public, so after
        // it changes this must be called again.
        this.tolerance = (int) (Gdx.graphics.getDensity() * 30.0f * this.scale * this.zoom);
    }

    public final void setPoints(List<Vector2> pts) {
        this.points.clear();
        // addAll copies references, so the Vector2 objects are shared with the caller's list, and
        // movePoint here changes them there as well.
        this.points.addAll(pts);
        if (this.listener != null) {
            this.listener.onModelChanged();
        }
    }

    private static double squaredDistance(double bx, double by, double px, double py) {
        return ((bx - px) * (bx - px)) + ((by - py) * (by - py));
    }

    // Squared distance from p to segment ab; with continuousLine, squared distance from the projection of p to the nearer endpoint
    public static double distanceToSegment(Vector2 p, Vector2 a, Vector2 b, boolean continuousLine) {
        double l2 = squaredDistance(a.x, a.y, b.x, b.y);
        // Example: a=(0,0), b=(10,0), p=(5,3) gives l2=100, t=0.5, projection (5,0) and result 9;
        // p=(-2,0) gives t=-0.2, so the result is 4, the distance to a. With continuousLine,
        // p=(12,1) projects to (12,0), which is 4 from b.
        if (continuousLine || Double.valueOf(l2).compareTo(Double.valueOf(0.0d)) != 0) {
            double t = (((p.x - a.x) * (b.x - a.x)) + ((p.y - a.y) * (b.y - a.y))) / l2;
            if (continuousLine || !(t < 0.0d)) {
                if (continuousLine || !(t > 1.0d)) {
                    Vector2 projection = new Vector2((float) (((double) a.x) + ((b.x - a.x) * t)), (float) (((double) a.y) + ((b.y - a.y) * t)));
                    if (continuousLine) {
                        return Math.min(squaredDistance(a.x, a.y, projection.x, projection.y), squaredDistance(b.x, b.y, projection.x, projection.y));
                    }
                    return squaredDistance(p.x, p.y, projection.x, projection.y);
                }
                return squaredDistance(p.x, p.y, b.x, b.y);
            }
            return squaredDistance(p.x, p.y, a.x, a.y);
        }
        // Without continuousLine, a zero-length segment (a equals b) falls back to the distance to
        // a.
        return squaredDistance(p.x, p.y, a.x, a.y);
    }

    public final void insertPoint(Vector2 newPoint, int index) {
        // ArrayList.add throws IndexOutOfBoundsException for an index outside 0..size(), and then
        // the listener is not called.
        this.points.add(index, newPoint);
        if (this.listener != null) {
            this.listener.onModelChanged();
        }
    }

    public final Vector2 removePoint(int index) {
        Vector2 removedPoint = this.points.remove(index);
        if (this.listener != null) {
            this.listener.onModelChanged();
        }
        return removedPoint;
    }

    public final int indexOfPointNear(Vector2 point) {
        for (int i = 0; i < this.points.size(); i++) {
            // Returns the first point in list order that lies within tolerance, not the nearest
            // one; with a tolerance of 0 only exact hits match.
            if (this.points.get(i).dst(point) <= this.tolerance) {
                return i;
            }
        }
        return -1;
    }

    public final Vector2 getPoint(int index) {
        if (index < 0 || index >= this.points.size()) {
            return null;
        }
        return this.points.get(index);
    }

    public final void movePoint(int index, int x, int y) {
        Vector2 point = getPoint(index);
        if (point != null) {
            point.set(x, y);
            if (this.listener != null) {
                this.listener.onModelChanged();
            }
        }
    }

    public final List<Vector2> getClosedPoints() {
        List<Vector2> result = new ArrayList<>(this.points);
        // Two or fewer points come back unchanged; three points give four entries, the last being
        // the first point again.
        if (result.size() > 2) {
            result.add(result.get(0));
        }
        return result;
    }

    @Override
    public final void dispose() {
        this.points.clear();
    }
}
