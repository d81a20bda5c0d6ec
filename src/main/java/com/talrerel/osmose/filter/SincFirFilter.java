/*
 * Builds the tap weights of a length-tap FIR filter with a Hamming window; OneEuroFilter fills the
 * sample and output queues and does the filtering. Frequency 0 gives a window scaled to sum 1, a
 * weighted average; any other value gives a windowed-sinc low-pass scaled against a fixed rate of
 * 40.
 */
package com.talrerel.osmose.filter;

public final class SincFirFilter extends FirFilter {
    float[] coefficients;
    int windowSize;
    int delayCount;
    int sampleCount;
    boolean filled;

    public SincFirFilter(float frequency, int length) {
        super(frequency, length);
        this.sampleCount = 0;
        this.filled = false;
        this.windowSize = length;
        float windowMax = (float) (length - 1);
        this.delayCount = 0;
        this.samples = new SampleQueue(float.class, length);
        this.output = new SampleQueue(float.class);
        this.coefficients = new float[length];
        int i;
        float tempSum;
        float correction;
        if (frequency == 0.0F) {
            tempSum = 0.0F;

            for (i = 0; i < length; ++i) {
                this.coefficients[i] = (float) (0.54D - 0.46D * Math.cos(6.2831855F * ((float) i / windowMax)));
                tempSum += this.coefficients[i];
            }

            for (i = 0; i < length; ++i) {
                this.coefficients[i] /= tempSum;
            }
        } else {
            // For frequency 2, correction ≈ 0.314 radians per tap, and the centre tap is
            // correction/π = 0.1.
            correction = 6.2831855F * frequency / 40.0F;

            for (i = 0; i < length; ++i) {
                // Only odd lengths have a tap exactly at the centre, where the sinc's 0/0 is
                // replaced by its limit.
                if ((float) i - windowMax / 2.0F == 0.0F) {
                    this.coefficients[i] = correction / 3.1415927F;
                } else {
                    this.coefficients[i] = (float) (Math.sin(((float) i - windowMax / 2.0F) * correction)
                            / 3.1415927410125732D / (double) ((float) i - windowMax / 2.0F)
                            * (0.54D - 0.46D * Math.cos(6.2831855F * ((float) i / windowMax))));
                }
            }
        }

    }
}
