/*
 * Copies each newly selected album page into the details fragment's pageIndex, which fillAlbum
 * reads to reopen the pager on that page.
 */
package com.talrerel.osmose.android.activities.description;

import android.support.v4.view.ViewPager;

final class AlbumPageListener extends ViewPager.SimpleOnPageChangeListener {
    final DescriptionDetailsFragment detailsFragment;

    AlbumPageListener(final DescriptionDetailsFragment detailsFragment) {
        this.detailsFragment = detailsFragment;
    }

    @Override
    public final void onPageSelected(final int index) {
        detailsFragment.pageIndex = index;
    }

}
