package com.talrerel.osmose.android.activities.description;

import android.view.View;

import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Click handler of the datasheet's web button, bound to one furniture item. Every click asks the
 * catalog view to open the item's web page. Instances are made only through create.
 */
final class AddFurnitureClickListener implements View.OnClickListener {
    private final CatalogView controller;
    private final Furniture furniture;

    private AddFurnitureClickListener(final CatalogView controller, final Furniture furniture) {
        this.controller = controller;
        this.furniture = furniture;
    }

    /**
     * Wraps the controller and the furniture item without checking either.
     */
    public static View.OnClickListener create(final CatalogView controller, final Furniture furniture) {
        return new AddFurnitureClickListener(controller, furniture);
    }

    @Override
    public final void onClick(final View view) {
        controller.openUrl(furniture);
    }
}
