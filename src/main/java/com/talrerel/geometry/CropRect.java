/*
 * Mutable pixel rectangle, filled field by field or all at once through set.
 */
package com.talrerel.geometry;

/**
 * Integer rectangle: top-left corner and size, in pixels.
 */
public class CropRect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Returns this so that calls can be chained.
     */
    public final CropRect set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    @Override
    public String toString() {
        return String.format("[ CropRect ( %d ; %d ; %d x %d ) ]", this.x, this.y, this.width, this.height);
    }
}
