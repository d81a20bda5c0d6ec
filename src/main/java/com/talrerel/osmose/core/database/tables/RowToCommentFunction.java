/*
 * Stateless singleton RxJava function that turns one MapParameters into a Comment through
 * CommentsTable.toComment, so comment parsing stays in one place.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.functions.Function;

public final class RowToCommentFunction implements Function {
    private static final RowToCommentFunction INSTANCE = new RowToCommentFunction();

    private RowToCommentFunction() {
        super();
    }

    public static Function get() {
        return RowToCommentFunction.INSTANCE;
    }

    @Override
    public Object apply(final Object source) {
        return CommentsTable.toComment((MapParameters) source);
    }
}
