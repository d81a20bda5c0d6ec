/*
 * Tests the one-euro filters used to smooth poses. PoseFilterSet holds one filter per axis of
 * translation, rotation and second rotation, set up from the static arrays in FilterParameters.
 * OneEuroFilter.filter takes a value and a time in seconds. The tests check noise reduction, and
 * that a filter with 1.0 rather than 0.0 as its second constructor argument follows a step faster.
 * They also check that a negative min cutoff is stored but refused by the filters, and that
 * filters refused at creation are made once the setting is valid again. FilterParameters is static
 * and shared, so tests restore what they change.
 */
package com.talrerel.osmose.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PoseFilterSetTest {

    @Test
    public void filtersSmoothANoisyPose() throws Exception {
        final PoseFilterSet filters = new PoseFilterSet();
        filters.initializeFilters();
        filters.setMinCutoff("translation", 1.0);
        // The fixed seed makes the noise, and so the result, repeatable.
        final Random random = new Random(7);
        double rawError = 0, filteredError = 0;
        for (int i = 0; i < 400; i++) {
            // Samples arrive at 40 per second, with uniform noise of ±20 around 1000.
            final double t = i / 40.0;
            final double raw = 1000.0 + (random.nextDouble() - 0.5) * 40.0;
            final double filtered = filters.translationFilterX.filter(raw, t);
            // Only samples from 2.5 s on (i ≥ 100) are counted, and the filter must at least halve
            // the summed absolute error.
            if (i >= 100) {
                rawError += Math.abs(raw - 1000.0);
                filteredError += Math.abs(filtered - 1000.0);
            }
        }
        assertTrue("filtered error " + filteredError + " raw " + rawError, filteredError < rawError / 2);
    }

    @Test
    public void filterFollowsAMoveFasterWithHigherBeta() throws Exception {
        final OneEuroFilter slow = new OneEuroFilter(1.0, 0.0, 1.0);
        final OneEuroFilter fast = new OneEuroFilter(1.0, 1.0, 1.0);
        double slowValue = 0, fastValue = 0;
        for (int i = 0; i < 40; i++) {
            // The input steps from 0 to 100 at sample 10 (t = 0.25 s). After 30 samples at 100,
            // the fast filter must be within 5 of 100 and ahead of the slow one.
            final double value = i < 10 ? 0.0 : 100.0;
            slowValue = slow.filter(value, i / 40.0);
            fastValue = fast.filter(value, i / 40.0);
        }
        assertTrue(fastValue > slowValue);
        assertEquals(100.0, fastValue, 5.0);
    }

    @Test
    public void filtersRefusedAtCreationAreCreatedOnceTheSettingIsValid() throws Exception {
        final PoseFilterSet filters = new PoseFilterSet();
        // The valid value is read from the static array so it can be restored afterwards.
        final double before = FilterParameters.rotationX[0];
        // Setting -1 before initializeFilters makes the rotation filters get refused at creation.
        // Restoring the value and calling initializeFilters again must create them; otherwise the
        // filter call below would throw a NullPointerException. A first sample of 0.5 comes back
        // unchanged.
        filters.setMinCutoff("rotation", -1.0);
        filters.initializeFilters();
        filters.setMinCutoff("rotation", before);
        filters.initializeFilters();
        assertEquals(0.5, filters.secondRotationFilterZ.filter(0.5, 0.0), 0.0);
    }

    @Test
    public void rejectedCutoffLeavesTheFilterAsItWas() throws Exception {
        final PoseFilterSet filters = new PoseFilterSet();
        filters.initializeFilters();
        final double before = FilterParameters.rotationX[0];
        filters.setMinCutoff("rotation", -1.0);
        // The setting is stored, but the filter refuses it and keeps filtering.
        assertEquals(-1.0, FilterParameters.rotationX[0], 0.0);
        assertEquals(0.5, filters.rotationFilterX.filter(0.5, 0.0), 0.0);
        // All six rotation arrays are put back because FilterParameters is static and later tests
        // read these values.
        FilterParameters.rotationX[0] = before;
        FilterParameters.rotationY[0] = before;
        FilterParameters.rotationZ[0] = before;
        FilterParameters.secondRotationX[0] = before;
        FilterParameters.secondRotationY[0] = before;
        FilterParameters.secondRotationZ[0] = before;
    }
}
