/*
 * Callback that receives a selected photo point, passed as a Guava Optional that may be absent.
 */
package com.talrerel.osmose.android.util.views;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

public interface PhotoPointCallback {
    void accept(Optional<PhotoPointOfInformation> selectedPhoto);
}
