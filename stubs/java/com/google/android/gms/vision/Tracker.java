// Stand-in for com.google.android.gms.vision.Tracker (Play services vision, not served): follows
// one detected item.
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(final int id, final T item) {}

    public void onUpdate(final Detector.Detections<T> detections, final T item) {}

    public void onMissing(final Detector.Detections<T> detections) {}

    public void onDone() {}
}
