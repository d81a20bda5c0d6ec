package com.talrerel.osmose.filter;

/**
 * Base of the FIR filters: the queue of input samples and the queue of filtered values.
 */
public abstract class FirFilter {
    protected final float frequency;
    protected final int length;
    protected SampleQueue samples;
    protected SampleQueue output;

    protected FirFilter(float frequency, int length) {
        this.frequency = frequency;
        this.length = length;
    }
}
