/*
 * Checks blank-sheet corner detection on a synthetic photo: a light quadrilateral on a darker,
 * randomly textured background. detector() loads that photo into the shared BlanksheetDetector
 * instance. detectCorners is then called for a tap inside the sheet and for a tap off it. A last
 * test checks that ConfidenceCornerFinder reports failure on an all-zero mask.
 */
package com.talrerel.detection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrerel.ar.errors.DetectionException;
import com.talrerel.geometry.Point3;
import com.talrerel.image.BandedImage;
import com.talrerel.sheet.detect.corner.ConfidenceCornerFinder;

import boofcv.struct.image.GrayU8;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Test;

public class BlanksheetDetectorTest {

    public static final int SIZE = 400;
    /** The drawn sheet, clockwise from its top left corner (image y points down). */
    public static final float[][] SHEET = {{166, 150}, {236, 158}, {230, 252}, {160, 246}};

    /** A light quadrilateral on a darker, textured background. */
    public static BandedImage photo() {
        // The fixed seed makes the background texture the same on every run.
        final Random random = new Random(3);
        final ByteBuffer rgb = ByteBuffer.allocate(SIZE * SIZE * 3);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Each pixel is tested at its centre. It is 230 inside the sheet and 50 to 109
                // outside, with blue 10 lower than red and green.
                final int value = inside(x + 0.5f, y + 0.5f) ? 230 : 50 + random.nextInt(60);
                rgb.put((byte) value).put((byte) value).put((byte) (value - 10));
            }
        }
        final BandedImage image = new BandedImage(SIZE, SIZE);
        image.splitBands(rgb, false);
        return image;
    }

    /**
     * A point is inside when it lies on the non-negative side of every edge, using the cross
     * product of edge b-a with p-a. For example, (198, 201) against the first edge gives 70*51 -
     * 8*32 = 3314, which is positive. Points on an edge count as inside.
     */
    private static boolean inside(float x, float y) {
        for (int i = 0; i < 4; i++) {
            final float[] a = SHEET[i];
            final float[] b = SHEET[(i + 1) % 4];
            if ((b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static BlanksheetDetector detector() {
        // getInstance returns one shared detector, so these fields stay set between tests; each
        // call replaces them with a fresh photo.
        final BlanksheetDetector detector = BlanksheetDetector.getInstance();
        final BandedImage image = photo();
        detector.blankImage = image;
        detector.detector.bands = image.bands;
        return detector;
    }

    @Test
    public void cornersOfTheSheetAroundTheTap() {
        // The tap at (198, 200) lies near the middle of the drawn sheet.
        final Point3[] corners = detector().detectCorners(198, 200);
        for (float[] drawn : SHEET) {
            float best = Float.MAX_VALUE;
            for (Point3 corner : corners) {
                best = Math.min(best, corner.distanceTo(new Point3(drawn[0], drawn[1])));
            }
            // Corners are matched by nearest distance, so the check does not depend on their
            // order; each drawn corner needs a detection within 5 px.
            assertTrue("no corner near " + drawn[0] + "," + drawn[1] + ": " + java.util.Arrays.toString(corners), best < 5f);
        }
        // The first corner ends the shortest edge.
        assertTrue(corners[3].distanceTo(corners[0]) < corners[0].distanceTo(corners[1]));
    }

    @Test
    public void tapOffTheSheetFails() {
        final BlanksheetDetector detector = detector();
        try {
            detector.detectCorners(60, 60);
            fail("the background is no sheet");
        } catch (DetectionException expected) {
            // The fill stops at once on the textured background.
        }
    }

    @Test
    public void emptyMaskGivesNoCorners() {
        // A new 30x30 GrayU8 is all zeros, so findCorners must return false.
        assertFalse(new ConfidenceCornerFinder().findCorners(new GrayU8(30, 30), new Point3[4]));
    }
}
