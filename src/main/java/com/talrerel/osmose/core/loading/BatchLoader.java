/*
 * Reads rows from a PropertyCache cursor, maps each to an item and delivers them in fixed-size
 * batches. The public fields are set before load or collect. Without a sink, items are gathered
 * and returned; with a sink, they are emitted and null is returned. Afterwards the cursor,
 * consumer, mapper and sink are cleared, so they must be set again before another read.
 */
package com.talrerel.osmose.core.loading;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.FlowableEmitter;

import java.util.List;

public final class BatchLoader<T> {

    private final int batchSize;

    public PropertyCache cursor;
    public ListCallback<List<T>> batchConsumer;
    public FlowableEmitter<? super T> sink;
    public Function<PropertyCache, T> mapper;
    public Function<PropertyCache, Optional<T>> optionalMapper;
    public Function<T, Boolean> filter;

    private BatchLoader(final int batchSize) {
        this.batchSize = batchSize;
    }

    public static <T> BatchLoader<T> create(final int batchSize) {
        return new BatchLoader<>(batchSize);
    }

    public final List<T> load() {
        return collect();
    }

    public final List<T> collect() {
        final List<T> consumeTemp;
        if (sink == null) {
            consumeTemp = Lists.newArrayList();
        } else {
            consumeTemp = null;
        }
        List<T> batch = Lists.newArrayListWithCapacity(batchSize);
        // sink.isCancelled() is checked before every row, so reading stops at the first row where
        // it returns true.
        while ((sink == null || !sink.isCancelled()) && cursor.refresh()) {
            // Flushing before adding keeps full batches at exactly batchSize; batchSize 3 and 7
            // kept items give batches of 3, 3 and 1.
            if (batch.size() >= batchSize) {
                flush(batch, consumeTemp);
            }
            final Object item;
            if (mapper != null) {
                // mapper wins when both mappers are set; null items are dropped.
                item = mapper.apply(cursor);
            } else {
                item = optionalMapper.apply(cursor).orNull();
            }
            if (item != null) {
                batch.add((T) item);
            }
        }
        flush(batch, consumeTemp);
        batchConsumer = null;
        cursor = null;
        mapper = null;
        sink = null;
        return consumeTemp;
    }

    private void flush(final List<T> batch, final List<T> consumeTemp) {
        if (batchConsumer != null) {
            // The consumer gets the list that is cleared below, so it must copy what it keeps;
            // after the loop it can receive an empty list.
            batchConsumer.call(batch);
        }
        if (sink != null) {
            for (final T component : batch) {
                if (!sink.isCancelled()) {
                    if (filter == null || filter.apply(component)) {
                        sink.onNext(component);
                    }
                } else {
                    break;
                }
            }
        } else {
            consumeTemp.addAll(batch);
        }
        batch.clear();
    }
}
