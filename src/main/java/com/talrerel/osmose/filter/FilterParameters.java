package com.talrerel.osmose.filter;

/**
 * Settings of the pose filters: for each value {min cutoff, beta, derivative cutoff}, and the tap
 * count (mode) of the speed filters. The defaults are those of the filter preferences.
 */
public final class FilterParameters {
    public static double[] translationX = {50d, 0.005d, 7d};
    public static double[] translationY = {50d, 0.005d, 7d};
    public static double[] translationZ = {50d, 0.005d, 7d};
    public static double[] rotationX = {50d, 0.01d, 1.5d};
    public static double[] rotationY = {50d, 0.01d, 1.5d};
    public static double[] rotationZ = {50d, 0.01d, 1.5d};
    public static double[] secondRotationX = {50d, 0.01d, 1.5d};
    public static double[] secondRotationY = {50d, 0.01d, 1.5d};
    public static double[] secondRotationZ = {50d, 0.01d, 1.5d};
    public static int mode = 6;

    private FilterParameters() {
    }
}
