/*
 * Smooths one scalar signal with a low-pass filter whose cutoff rises with the signal's speed.
 * Each filter() call first estimates the rate from timestamps and differentiates against the
 * previous raw value. It then smooths that speed through speedFilter, turns it into a cutoff of
 * minCutoff + beta·|speed|, and blends the value with the resulting alpha. reset() rebuilds both
 * inner filters, so a new derivative cutoff reaches the speed filter only through it.
 */
package com.talrerel.osmose.filter;

public final class OneEuroFilter {
    private final double UNSET_VALUE = -1.0D;
    private LowPassFilter valueFilter;
    private SincFirFilter speedFilter;
    private double derivative = 0.0D;
    private double filteredDerivative = 0.0D;
    private double lastTimestamp;
    public double adaptiveCutoff;
    private double rate;
    private double derivativeCutoff;
    private double alpha;
    private double minCutoff;
    double beta;

    public OneEuroFilter(double minCutoff, double beta, double dCutoff) throws Exception {
        // Set before reset() because smoothingFactor reads it; this default stays in use until two
        // distinct timestamps arrive.
        this.rate = 40.0D;
        this.setMinCutoff(minCutoff);
        this.beta = beta;
        this.setDerivativeCutoff(dCutoff);
        this.reset();
    }

    /**
     * Turns a cutoff in hertz into the weight 1/(1 + tau/Te), with tau = 1/(2π·cutoff) and Te =
     * 1/rate; at rate 40 and cutoff 1, tau/Te ≈ 6.37 and alpha ≈ 0.136.
     */
    private double smoothingFactor(double cutoff) {
        return 1.0D / (1.0D / (6.283185307179586D * cutoff) / (1.0D / this.rate) + 1.0D);
    }

    final void setMinCutoff(double minCutoff) throws Exception {
        if (minCutoff <= 0.0D) {
            throw new Exception("mincutoff should be >0");
        } else {
            this.minCutoff = minCutoff;
        }
    }

    final void setDerivativeCutoff(double derivativeCutoff) throws Exception {
        if (derivativeCutoff <= 0.0D) {
            throw new Exception("dcutoff should be >0");
        } else {
            this.derivativeCutoff = derivativeCutoff;
        }
    }

    protected final void reset() throws Exception {
        this.valueFilter = new LowPassFilter(this.smoothingFactor(this.minCutoff));
        this.speedFilter = new SincFirFilter((float) this.derivativeCutoff, FilterParameters.mode);
        // Only the timestamp is cleared; rate keeps its last measured value.
        this.lastTimestamp = UNSET_VALUE;
    }

    public final double filter(double value, double timestamp) throws Exception {
        // A sentinel or repeated timestamp leaves rate unchanged, which also avoids dividing by
        // zero; timestamps 1.00 then 1.05 give rate 20.
        if (this.lastTimestamp != UNSET_VALUE && timestamp != UNSET_VALUE && timestamp != this.lastTimestamp) {
            this.rate = 1.0D / (timestamp - this.lastTimestamp);
        }
        this.lastTimestamp = timestamp;
        // Uses the previous raw value, not the filtered one; the first sample has no predecessor
        // and gets speed 0.
        this.derivative = this.valueFilter.initialized ? (value - this.valueFilter.rawValue) * this.rate : 0.0D;

        // Smooth the speed with the windowed-sinc FIR filter once its window is filled.
        SincFirFilter speedFilter = this.speedFilter;
        float speed = (float) this.derivative;
        if (speedFilter.filled) {
            speedFilter.samples.add(speed);
            float sum = 0.0F;
            for (int index = 0; index < speedFilter.windowSize; index++) {
                sum += speedFilter.samples.get(index) * speedFilter.coefficients[index];
            }
            speedFilter.samples.remove();
            for (int i = 0; i < speedFilter.delayCount; i++) {
                speedFilter.samples.remove();
            }
            speedFilter.output.add(sum);
            speed = speedFilter.output.remove();
        } else {
            speedFilter.samples.add(speed);
            // Set on the call that finds windowSize samples already counted, so weighted sums
            // start one call later; until then the raw speed is returned.
            if (speedFilter.sampleCount == speedFilter.windowSize) {
                speedFilter.filled = true;
            }
        }
        speedFilter.sampleCount++;
        this.filteredDerivative = speed;

        // With minCutoff 1, beta 0.5 and speed 4 the cutoff is 3, giving alpha ≈ 0.32 at rate 40,
        // so faster motion is smoothed less.
        this.adaptiveCutoff = this.minCutoff + this.beta * Math.abs(this.filteredDerivative);
        this.alpha = this.smoothingFactor(this.adaptiveCutoff);

        // Exponential smoothing of the value with the adaptive alpha.
        LowPassFilter valueFilter = this.valueFilter;
        valueFilter.setAlpha(this.alpha);
        double filtered;
        if (valueFilter.initialized) {
            filtered = valueFilter.alpha * value + (1.0D - valueFilter.alpha) * valueFilter.filteredValue;
        } else {
            valueFilter.initialized = true;
            filtered = value;
        }
        // Kept for the next call's derivative.
        valueFilter.rawValue = value;
        valueFilter.filteredValue = filtered;
        return filtered;
    }
}
