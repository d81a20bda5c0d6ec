/*
 * Contract for distributing a photo point selection to registered callbacks; notifySelection
 * receives the previous callback and the selection, and each may be absent.
 */
package com.talrerel.osmose.android.util.views;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

public interface PhotoPointObserver {

  void notifySelection(
      Optional<PhotoPointCallback> previous, Optional<PhotoPointOfInformation> selected);

  void register(PhotoPointCallback callback);

  void unregister(PhotoPointCallback callback);
}
