/*
 * Modelable type holding at most one photo, read and replaced as a Guava Optional, where absent
 * means no photo.
 */
package com.talrerel.osmose.core.model.interfaces.photos;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

/**
 * A type which has one photo.
 */
public interface PhotoableSingle extends Modelable {

   Optional<Photo> photo();

   void setPhoto(final Optional<Photo> photo);
}
