// Stand-in for com.google.android.gms.vision.Detector (Play services vision, not served): runs
// detect on each frame and hands what it finds to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * This is always true here, while in Play services it can be false while the detector's native
     * parts are still downloading.
     */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(final Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(final Frame frame) {
        final SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(final SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }
}
