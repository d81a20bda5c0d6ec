/*
 * Tweens an angle in degrees from points[0] to points[2] along the shorter arc, wrapping through
 * 0/360 when the plain difference is 180 or more.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import aurelienribon.tweenengine.TweenPath;

public final class AngleTweenPath implements TweenPath {
    @Override
    public final float compute(final float progress, final float[] points, final int pointCount) {
        if (Math.abs(points[2] - points[0]) < 180f) {
            return points[0] + (points[2] - points[0]) * progress;
        } else {
            // Example: 10 to 350 at progress 0.5 gives (370 - 20 * 0.5) % 360 = 0.
            if (points[2] - points[0] > 0f) {
                return (points[0] + 360f - (360f - (points[2] - points[0]))
                        * progress) % 360f;

            } else {
                return (points[0] + ((points[2] - points[0]) + 360f) * progress) % 360f;
            }
        }
    }
}
