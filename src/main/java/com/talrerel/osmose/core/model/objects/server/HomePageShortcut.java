/*
 * Describes one shortcut on a home page: its type, title and subtitle, photo style, target id and
 * the home page it belongs to, built from a mutable holder filled before construction. The single
 * photo starts absent and is set later through setPhoto. The shortcut registers as a fileable
 * under the homepage-shortcut fileable type with its own id. Equals and hashCode are not
 * overridden, so two instances are equal only when they are the same object.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;

public class HomePageShortcut implements PhotoableSingle, Serializable {
  /**
   * Public, and also returned by getTargetId as the shortcut's target.
   */
  public final long categoryId;
  private final long id;
  private final int homepageId;
  private final ShortcutType shortcutType;
  private final String title;
  private final String subtitle;
  private final PhotoStyle photoStyle;
  private Optional<Photo> photo = Optional.absent();

  public HomePageShortcut(final HomepageShortcutTempData data) {
    this.id = data.id;
    this.homepageId = data.homepageId;
    this.shortcutType = data.shortcutType;
    this.title = data.title;
    this.subtitle = data.subtitle;
    this.photoStyle = data.photoStyle;
    this.categoryId = data.categoryId;
  }

  public long getId() {
    return this.id;
  }

  public String getTitle() {
    return this.title;
  }

  public String getSubtitle() {
    return this.subtitle;
  }

  public ShortcutType type() {
    return this.shortcutType;
  }

  @Override
  public Optional<Photo> photo() {
    return this.photo;
  }

  @Override
  public void setPhoto(final Optional<Photo> photo) {
    this.photo = photo;
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_HOMEPAGE_SHORTCUTS, this.getId());
  }

  public PhotoStyle getPhotoStyle() {
    return this.photoStyle;
  }

  public long getTargetId() {
    return this.categoryId;
  }

  public int getHomepageId() {
    return this.homepageId;
  }

  public enum ShortcutType {
    AR,
    CATEGORY,
    FURNITURE,
    QR_CODES,
    WHITEPAGE
  }

  public static final class HomepageShortcutTempData {
    public long id;
    public int homepageId;
    public ShortcutType shortcutType;
    public String title;
    public String subtitle;
    public PhotoStyle photoStyle;
    public long categoryId;
  }
}
