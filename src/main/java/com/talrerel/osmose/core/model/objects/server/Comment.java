package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.util.ObjectUtils;

/**
 * Comment left on a furniture.
 */
public class Comment implements Comparable<Comment> {
  /**
   * DB id.
   */
  private final long id;

  /**
   * A rating value.
   */
  private final long rating;

  /**
   * Name of the author of the comment.
   */
  private final String author;

  /**
   * Text written as the comment.
   */
  private final String text;

  /**
   * DB id of the furniture linked to this comment.
   */
  private final long furnitureId;

  /**
   * Constructor.
   *
   * @param id          DB id.
   * @param furnitureId DB id of the furniture linked to this comment.
   * @param author      Name of the author of the comment.
   * @param rating      A rating value.
   * @param text        Text written as the comment.
   */
  public Comment(long id, long furnitureId, String author, long rating, String text) {
    this.id = id;
    this.rating = rating;
    this.author = author;
    this.text = text;
    this.furnitureId = furnitureId;
  }

  public long id() {
    return id;
  }

  public long rating() {
    return rating;
  }

  public String author() {
    return author;
  }

  public String text() {
    return text;
  }

  public long furnitureId() {
    return furnitureId;
  }

  /**
   * Equality ignores the id and compares furniture id, author, text and rating. Author and text
   * must be non-null.
   */
  @Override public boolean equals(Object object) {
    return object != null && object.getClass() == Comment.class && furnitureId == ((Comment) object).furnitureId
        && author.equals(((Comment) object).author) && text.equals(((Comment) object).text)
        && (rating == ((Comment) object).rating);
  }

  @Override public int hashCode() {
    // Sums the hashes of the same four fields used by equals.
    return (Long.valueOf(furnitureId).hashCode() + author.hashCode() + text.hashCode() + Long.valueOf(rating).hashCode());
  }

  @Override public int compareTo(Comment o) {
    // Ordering uses only the DB id, not the fields compared by equals.
    return ObjectUtils.compare(id, o.id);
  }
}
