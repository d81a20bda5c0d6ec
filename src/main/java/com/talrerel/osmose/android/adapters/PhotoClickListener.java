/*
 * Click handler for one photo page: it sends the photo's URL and page index to every selection
 * listener of the adapter.
 */
package com.talrerel.osmose.android.adapters;

import android.view.View;

import com.talrerel.osmose.android.listeners.NameCountListener;
import com.talrerel.osmose.core.model.objects.server.Photo;

final class PhotoClickListener implements View.OnClickListener {
  private final PhotoPagerAdapter adapter;
  private final Photo photo;
  private final int position;

  private PhotoClickListener(final PhotoPagerAdapter adapter, final Photo photo, final int position) {
    this.adapter = adapter;
    this.photo = photo;
    this.position = position;
  }

  public static View.OnClickListener create(final PhotoPagerAdapter adapter, final Photo photo, final int position) {
    return new PhotoClickListener(adapter, photo, position);
  }

  @Override public void onClick(final View v) {
    final String photoName = this.photo.url();

    // The set is read at click time, so listeners added after this handler was created are
    // notified too.
    for (final NameCountListener selectionListener :
        this.adapter.selectionListeners) {
      selectionListener.onNameCount(photoName, this.position);
    }
  }
}
