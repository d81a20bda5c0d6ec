/*
 * Sets up the shared part chooser for themes. The constructor passes CHOOSER_THEMES to the base
 * class, and the hooks return the themes container id, the themes loading string and the help
 * color resource that the accessories chooser also returns. Since skipsSectionList is false, the
 * section list can appear when two or more parts exist.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;

public final class ThemesChooserFragment extends PartChooserFragment
{
  public static final ActivityScreen.ScreenDestination chooserType;

  static
  {
    chooserType = ActivityScreen.ScreenDestination.CHOOSER_THEMES;
  }

  public static ThemesChooserFragment newInstance()
  {
    return new ThemesChooserFragment();
  }

  public ThemesChooserFragment()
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
    return R.id.chooser_container_themes;
  }

  @Override
  protected final int getHelpColorRes()
  {
    return R.color.button_chooser_accessories_background_help;
  }

  @Override
  protected final String getHelpText()
  {
    return getString( R.string.no_theme_loading );
  }
}
