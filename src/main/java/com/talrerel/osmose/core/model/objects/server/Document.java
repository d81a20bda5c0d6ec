package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;

import java.io.Serializable;

/**
 * Stores a Document.
 */
public class Document implements Serializable {
  /**
   * Ids, size, position and modification date are fixed at construction; the class has no setters.
   */
  private final long id, size, position, fileableId, modifiedDate;
  private final String url;
  private final FileType type;
  private final FileableType fileableType;
  private final Optional<String> directory;
  private final boolean isDownloaded;

  /**
   * Constructor.
   *
   * @param id           DB id of the Document.
   * @param url          URL where the Document is stored.
   * @param size         Size of the Document.
   * @param position     Position of the Document in lists when ordered.
   * @param modifiedDate Last modification date of the Document.
   * @param type         Type of the Document.
   * @param fileableId   DB id of the object to which the Document is tied.
   * @param fileableType Type of the object to which the Document is tied.
   * @param directory    Directory on disk where the document is stored.
   * @param isDownloaded Whether or not the Document was downloaded locally.
   */
  public Document(long id, String url, long size, long position, long modifiedDate, FileType type, long fileableId,
      FileableType fileableType, Optional<String> directory, boolean isDownloaded) {
    this.id = id;
    this.url = url;
    this.size = size;
    this.position = position;
    this.modifiedDate = modifiedDate;
    this.type = type;
    this.fileableId = fileableId;
    this.fileableType = fileableType;
    // Stored as given. An absent directory is represented by Optional.absent(), not by null.
    this.directory = directory;
    this.isDownloaded = isDownloaded;
  }

  public long id() {
    return id;
  }

  /**
   * The stored url may be null. It is wrapped here on every call, while the field itself keeps the
   * raw value.
   */
  public Optional<String> url() {
    return Optional.fromNullable(url);
  }

  public long size() {
    return size;
  }

  public long position() {
    return position;
  }

  public long modifiedDate() {
    return modifiedDate;
  }

  public FileType fileType() {
    return type;
  }

  public long fileableId() {
    return fileableId;
  }

  public FileableType fileableType() {
    return fileableType;
  }

  public Optional<String> directory() {
    return directory;
  }

  public final boolean isDownloaded() {
    return isDownloaded;
  }
}
