/*
 * Click handler whose each click sets the pricing service's toolbox mode to NO_TOOLBOX. Instances
 * come only from of, which ties one handler to one ProjectMenuFragment.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.Toolbox;

/**
 * Back button of the project menu: closes the menu, the 3D screen stays.
 */
final class AddToCartClickListener implements View.OnClickListener {

  private final ProjectMenuFragment projectMenu;

  private AddToCartClickListener(final ProjectMenuFragment projectMenu) {
    this.projectMenu = projectMenu;
  }

  public static View.OnClickListener of(final ProjectMenuFragment projectMenu) {
    return new AddToCartClickListener(projectMenu);
  }

  @Override
  public void onClick(final View view) {
    AppController.getPricingService().getToolbox().setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
  }
}
