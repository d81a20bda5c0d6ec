/*
 * Presenter that becomes active once onAction supplies an opening mode, and opens a catalog screen
 * for a chosen furniture item. It looks up the company that owns the item's catalog. It then
 * starts the catalog activity with the catalog, company, item id and the bookmarks title.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.mvp.screens.ScreenPresenter;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.Repositories;

public final class CatalogOpenerFragment extends BaseFragment implements ScreenPresenter {
    public CatalogOpenerFragment(ScreenDestination screenDestination) {
        super(screenDestination);
    }

    @Override
    public final void onAction(OpeningMode openingMode) {
        // onAction is the only place here that sets ready, so isActive stays false until it runs.
        this.openingMode = openingMode;
        this.ready = true;
    }

    @Override
    public final void onSave(Bundle bundle) {
        // An inactive screen writes no keys, so a restore from this bundle leaves the fields as
        // they are.
        if (isActive()) {
            super.onSave(bundle);
        }
    }

    @Override
    public final void openCatalog(Furniture furniture) {
        // Uses the attached host both to read the title string and to start the activity.
        Company company = Repositories.companies().findByCatalog(furniture.catalog());
        CatalogActivity.start(this.activity, new CatalogDisplayState(furniture.catalog(), company, furniture.id(), Optional.of(readString(R.string.title_activity_bookmarks))));
    }
}
