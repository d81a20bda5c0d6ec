/*
 * Turns a stream of server dates into single-row inserts for the "refresh_dates" table, each row
 * pairing the configured table name with that date's timestamp.
 */
package com.talrerel.osmose.core.sync;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.server.Date;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import org.reactivestreams.Publisher;

/**
 * Maps each date to a "refresh_dates" row for the given table.
 */
public final class AccessoryCursorFactory implements FlowableTransformer<Date, TableRows> {

    private final String tableName;

    public AccessoryCursorFactory(final String tableName) {
        this.tableName = tableName;
    }

    @Override
    public final Publisher<TableRows> apply(final Flowable<Date> signals) {
        // Each incoming date yields one TableRows holding a one-element list, so output stays
        // one-to-one with input.
        return signals.map(date -> {
            TypedValues values = new TypedValues();
            values.putString("table_name", tableName);
            values.putLong("timestamp", date.date);
            return new TableRows("refresh_dates", Lists.newArrayList(values));
        });
    }
}
