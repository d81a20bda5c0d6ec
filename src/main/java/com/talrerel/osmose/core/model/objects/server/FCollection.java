/*
 * A furniture collection record, copied field by field from a CollectionTempData holder. It
 * carries optional descriptive texts, provider and designer data, active and web-sending flags,
 * and a photo set afterwards through setPhoto. Equality, hash and natural order all rest on the id
 * alone, and getFileableInfo files the photo under the collection type.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;

/**
 * A collection of furnitures, with its provider and designer.
 */
public class FCollection implements PhotoableSingle, Serializable, Comparable<FCollection> {
  private final long id;
  private final String name;
  private final String reference;
  private final Optional<String> observation;
  private final Optional<String> technicalInformation;
  private final Optional<String> technicalDescription;
  private final Optional<String> style;
  private final Optional<Long> providerId;
  private final Optional<String> providerName;
  private final Optional<String> designerName;
  private final Optional<String> congres;
  private final boolean isActive;
  private final boolean isWebSendingEnabled;
  /**
   * The only mutable field; it starts absent until setPhoto is called.
   */
  private Optional<Photo> photo = Optional.absent();

  /**
   * Temp data holder for {@link FCollection}.
   */
  public static class CollectionTempData {
    public long id;
    public String name;
    public String reference;
    /**
     * These Optionals are read as they stand by the constructor, so any left unassigned in the
     * holder arrive as null rather than absent.
     */
    public Optional<String> observation, technicalInformation, technicalDescription, style, congres;
    public Optional<Long> providerId;
    public Optional<String> providerName, designerName;
    public boolean isActive;
    public boolean isWebSendingEnabled;
  }

  /**
   * Constructor.
   */
  public FCollection(CollectionTempData collectionTempData) {
    // No defaults are applied: every value, null included, is copied exactly as the holder has it.
    id = collectionTempData.id;
    name = collectionTempData.name;
    reference = collectionTempData.reference;
    observation = collectionTempData.observation;
    technicalInformation = collectionTempData.technicalInformation;
    technicalDescription = collectionTempData.technicalDescription;
    style = collectionTempData.style;
    providerId = collectionTempData.providerId;
    providerName = collectionTempData.providerName;
    designerName = collectionTempData.designerName;
    congres = collectionTempData.congres;
    isActive = collectionTempData.isActive;
    this.isWebSendingEnabled = collectionTempData.isWebSendingEnabled;
  }

  public long id() {
    return id;
  }

  public String name() {
    return name;
  }

  public String reference() {
    return reference;
  }

  public Optional<String> observation() {
    return observation;
  }

  public Optional<String> technicalInformation() {
    return technicalInformation;
  }

  public Optional<String> technicalDescription() {
    return technicalDescription;
  }

  public Optional<String> style() {
    return style;
  }

  public Optional<Long> providerId() {
    return providerId;
  }

  public Optional<String> providerName() {
    return providerName;
  }

  public Optional<String> designerName() {
    return designerName;
  }

  public Optional<String> congres() {
    return congres;
  }

  public boolean isActive() {
    return isActive;
  }

  public boolean isWebSendingEnabled() {
    return isWebSendingEnabled;
  }

  @Override public Optional<Photo> photo() {
    return photo;
  }

  @Override public void setPhoto(Optional<Photo> photo) {
    this.photo = photo;
  }

  @Override public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_COLLECTION, id());
  }

  @Override public boolean equals(Object object) {
    // Uses an exact class check, so subclass instances never compare equal to an FCollection.
    return object != null && object.getClass() == FCollection.class && ((FCollection) object).id == id;
  }

  @Override public int hashCode() {
    // Truncates the id to int, so ids that differ by a multiple of 2^32 share a hash. For example,
    // 1 and 4294967297 both hash to 1, yet equals still tells them apart.
    return (int) id;
  }

  @Override public int compareTo(FCollection o) {
    // Orders by ascending id, which agrees with equals because both depend on the id alone.
    return Long.valueOf(id).compareTo(o.id);
  }
}
