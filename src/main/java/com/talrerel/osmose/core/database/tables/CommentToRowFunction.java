/*
 * Stateless singleton mapper, used by CommentsTable.prepareUpdates, that turns one server map into
 * a single comments row. The map is parsed to a Comment by CommentsTable.toComment, and its five
 * fields are written to the columns of the same names.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TypedValues;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class CommentToRowFunction implements Function {
    private static final CommentToRowFunction INSTANCE = new CommentToRowFunction();

    private CommentToRowFunction() {
        super();
    }

    public static Function get() {
        return CommentToRowFunction.INSTANCE;
    }

    @Override
    public Object apply(final Object source) {
        // The input must be a MapParameters, or the cast throws ClassCastException.
        final List<TypedValues> values = new ArrayList<>();
        final TypedValues comment = new TypedValues();
        final Comment from = CommentsTable.toComment((MapParameters) source);
        comment.putLong("_id", Long.valueOf(from.id()));
        comment.putLong("furniture_id", Long.valueOf(from.furnitureId()));
        comment.putString("author", from.author());
        comment.putLong("rating", Long.valueOf(from.rating()));
        comment.putString("text", from.text());
        values.add(comment);
        return new TableRows("comments", values);
    }
}
