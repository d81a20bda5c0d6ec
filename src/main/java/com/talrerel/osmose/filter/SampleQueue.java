package com.talrerel.osmose.filter;

/**
 * First-in first-out queue of float samples; it grows past its initial capacity.
 */
public final class SampleQueue {
    private float[] values;
    private int head;
    private int size;

    public SampleQueue(Class<?> type, int capacity) {
        this.values = new float[Math.max(1, capacity)];
    }

    public SampleQueue(Class<?> type) {
        this(type, 16);
    }

    /** Adds a sample at the end. */
    public final void add(float value) {
        if (size == values.length) {
            final float[] grown = new float[values.length * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = values[(head + i) % values.length];
            }
            values = grown;
            head = 0;
        }
        values[(head + size) % values.length] = value;
        size++;
    }

    /** The sample at index, 0 being the oldest. */
    public final float get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[(head + index) % values.length];
    }

    /** Removes and returns the oldest sample. */
    public final float remove() {
        if (size == 0) {
            throw new IllegalStateException("empty queue");
        }
        final float value = values[head];
        head = (head + 1) % values.length;
        size--;
        return value;
    }

    public final int size() {
        return size;
    }
}
