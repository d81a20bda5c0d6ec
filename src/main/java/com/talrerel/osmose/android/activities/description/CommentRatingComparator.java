/*
 * Orders recycler items holding comments by their rating. Each item must be a TypedItem whose
 * value is a Comment, or the casts throw ClassCastException. The instance holds no state, so one
 * shared instance serves all callers.
 */
package com.talrerel.osmose.android.activities.description;

import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.util.Comparator;

final class CommentRatingComparator implements Comparator {
  private static final CommentRatingComparator INSTANCE = new CommentRatingComparator();

  private CommentRatingComparator() {}

  public static Comparator getInstance() {
    return INSTANCE;
  }

  @Override
  public final int compare(final Object item1, final Object item2) {
    final Comment comment1 = (Comment) ((TypedItem) item1).getValue();
    final Comment comment2 = (Comment) ((TypedItem) item2).getValue();
    // Ratings are boxed as Long and compared with ObjectUtils.compare, which decides the direction
    // of the order.
    return ObjectUtils.compare(Long.valueOf(comment1.rating()), Long.valueOf(comment2.rating()));
  }
}
