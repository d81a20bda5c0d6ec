/*
 * Click handler for the bookmarks button in the crouton that CatalogPresenter shows after a
 * bookmark toggle. On click it clears that activity's croutons and switches the product list to
 * the bookmarks navigation item.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.view.View;

import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.android.navigation2.NavigationItem;

final class BookmarkClickListener implements View.OnClickListener {

    private final CatalogPresenter presenter;

    private BookmarkClickListener(final CatalogPresenter presenter) {
        this.presenter = presenter;
    }

    public static View.OnClickListener create(final CatalogPresenter presenter) {
        return new BookmarkClickListener(presenter);
    }

    @Override
    public final void onClick(final View v) {
        // The activity is read from the presenter when the click happens, not when the listener is
        // created.
        final CatalogActivityHost host = presenter.activity;
        final ProductListView view = presenter.activity;
        de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(host);
        // The same host is used as a ProductListView to open the bookmarks navigation item.
        view.setFilter(NavigationItem.forType(NavigationItem.NavigationItemType.BOOKMARKS));
    }
}
