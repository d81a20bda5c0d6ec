package com.talrerel.osmose.core.model.interfaces.photos;

import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.List;

/**
 * A type which has a list of photos, filled and sorted in place.
 */
public interface PhotoableMultiple extends Modelable {

   List<Photo> photos();
}
