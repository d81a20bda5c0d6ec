package com.talrerel.osmose.core.model.interfaces.photos;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.List;
import java.util.Map;

/**
 * A type which has photos associated.
 */
public interface PhotoableWithKeys extends Modelable {
   /**
    * @return List of keys for which the object has photos.
    */
   List<FileType> photoKeys();

   /**
    * Takes an Optional so a key can be kept with no photo, matching the Optional values that
    * photos() returns.
    */
   void setPhoto(
         final FileType key,
         final Optional<Photo> photo);

   /**
    * @return A map, where each key of the list of keys allows to retrieve the associated photo.
    */
   Map<FileType, Optional<Photo>> photos();
}
