package com.talrerel.osmose.android.activities.description;

import android.view.View;

import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Click handler of the datasheet's cart button, bound to one furniture item. Every click asks the
 * catalog view to add it to the cart, always passing false.
 */
final class TagClickListener implements View.OnClickListener {
    private final CatalogView controller;
    private final Furniture furniture;

    private TagClickListener(final CatalogView controller, final Furniture furniture) {
        this.controller = controller;
        this.furniture = furniture;
    }

    /**
     * Instances are made only here, with the controller and the furniture item stored as given.
     */
    public static View.OnClickListener create(final CatalogView controller, final Furniture furniture) {
        return new TagClickListener(controller, furniture);
    }

    @Override
    public final void onClick(final View view) {
        controller.onFurnitureSelected(furniture, false);
    }
}
