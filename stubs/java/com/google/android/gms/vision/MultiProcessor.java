// Stand-in for com.google.android.gms.vision.MultiProcessor (Play services vision, not served):
// gives each detected item its own tracker, made by the factory; an item missing from a frame is told
// so, and its tracking ends once it has been missing for more than MAX_GAP_FRAMES frames.
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class MultiProcessor<T> implements Detector.Processor<T> {
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();
    /** How many frames in a row each tracked item has been missing from. */
    private final SparseIntArray gaps = new SparseIntArray();

    private MultiProcessor(final Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(final Detector.Detections<T> detections) {
        final SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            final int id = items.keyAt(i);
            final T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            }
            tracker.onUpdate(detections, item);
            gaps.delete(id);
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            final int id = trackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) continue;
            final int gap = gaps.get(id) + 1;
            if (gap > MAX_GAP_FRAMES) {
                trackers.valueAt(i).onDone();
                trackers.removeAt(i);
                gaps.delete(id);
            } else {
                gaps.put(id, gap);
                trackers.valueAt(i).onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < trackers.size(); i++) {
            trackers.valueAt(i).onDone();
        }
        trackers.clear();
        gaps.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(final Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
