/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. The projection is the identity and a
 * point projects to its x and y.
 */
package com.vuforia;

public final class Tool {
    private Tool() {
    }

    public static Matrix44F getProjectionGL(CameraCalibration calibration, float near, float far) {
        final Matrix44F matrix = new Matrix44F();
        matrix.getData()[0] = 1f;
        matrix.getData()[5] = 1f;
        matrix.getData()[10] = 1f;
        matrix.getData()[15] = 1f;
        return matrix;
    }

    public static Vec2F projectPoint(CameraCalibration calibration, Matrix34F pose, Vec3F point) {
        final float[] p = pose.getData();
        final float[] v = point.getData();
        return new Vec2F(p[0] * v[0] + p[1] * v[1] + p[2] * v[2] + p[3], p[4] * v[0] + p[5] * v[1] + p[6] * v[2] + p[7]);
    }
}
