/*
 * Sets up the shared part chooser for shades. The constructor passes CHOOSER_SHADES to the base
 * class, and the hooks return the shades container id, help color and loading string. Since
 * skipsSectionList is false, the base class can show the section list whenever there are two or
 * more parts.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;

public final class ShadesChooserFragment extends PartChooserFragment
{
  public static final ActivityScreen.ScreenDestination chooserType;

  static
  {
    chooserType = ActivityScreen.ScreenDestination.CHOOSER_SHADES;
  }

  public static ShadesChooserFragment newInstance()
  {
    return new ShadesChooserFragment();
  }

  public ShadesChooserFragment()
  {
    super( chooserType );
  }

  @Override
  protected final boolean skipsSectionList()
  {
    return false;
  }

  @Override
  protected final int getContainerId()
  {
    return R.id.chooser_container_shades;
  }

  @Override
  protected final int getHelpColorRes()
  {
    return R.color.button_chooser_shades_background_help;
  }

  @Override
  protected final String getHelpText()
  {
    return getString( R.string.no_shade_loading );
  }
}
