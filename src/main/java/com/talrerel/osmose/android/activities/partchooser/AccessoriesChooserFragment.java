/*
 * Sets up the shared part chooser for the accessories destination. The constructor passes
 * CHOOSER_ACCESSORIES to the base class, and the hooks supply the accessories container id, the
 * help color and a loading text taken from the cart messages. Because skipsSectionList returns
 * true, refreshContent always pushes ALL_ITEMS_WITH_SECTIONS and never the separate section list.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.CartResources;

public final class AccessoriesChooserFragment extends PartChooserFragment
{
  public static final ActivityScreen.ScreenDestination chooserType;

  static
  {
    chooserType = ActivityScreen.ScreenDestination.CHOOSER_ACCESSORIES;
  }

  public static AccessoriesChooserFragment newInstance()
  {
    return new AccessoriesChooserFragment();
  }

  public AccessoriesChooserFragment()
  {
    super( chooserType );
  }

  @Override
  protected final boolean skipsSectionList()
  {
    return true;
  }

  @Override
  protected final int getContainerId()
  {
    return R.id.chooser_container_accessories;
  }

  @Override
  protected final int getHelpColorRes()
  {
    return R.color.button_chooser_accessories_background_help;
  }

  @Override
  protected final String getHelpText()
  {
    return CartResources.getCartString(getContext(), CartResources.CartMessage.noAccessoriesLoading);
  }
}
