/*
 * Tests whether four corners form a near-square shape by measuring each edge of the closed loop,
 * taking the shortest, and counting edges within 20% of it; null or non-four arrays count as
 * square.
 */
package com.talrerel.detection;

import com.talrerel.geometry.Point3;

final class CornerShape {
	public static boolean isSquare(Point3[] p) {
		if (p == null) {
			return true;
		}
		if (p.length != 4) {
			return true;
		}
		double threshold = Double.MAX_VALUE;
		double [] L = new double[p.length];
		for (int i = 0; i < p.length; ++i) {
			double l = p[i].distanceTo(p[(i + 1) % p.length]);
			L[i] = l;
			if (l < threshold) {
				threshold = l;
			}
		}
		// All four edges within 20% of the shortest one
		double tolerance = threshold * 0.2;
		int score = 0;
		for (int i = 0; i < L.length; ++i) {
			double l = L[i];
			if (BlanksheetDetector.getInstance().debug) {
                System.out.println("L[" + i + "] = " + l);
            }
			// Example: a shortest edge of 100 gives a tolerance of 20, so an edge of 119 passes
			// and one of 120 fails.
			if (Math.abs(l - threshold) < tolerance) {
				score++;
			}
		}
		return (score == 4);
	}
}
