package com.talrerel.osmose.android.activities.catalog;

import android.widget.RadioGroup;

import com.talrerel.osmose.android.catalog.display.ParametricState;

/**
 * Radio group listener bound to one dimension key. Each checked change is forwarded, with that
 * key, the group and the checked id, to ParametricCatalogFragment.access$1900.
 */
final class ParametricCheckListener implements RadioGroup.OnCheckedChangeListener {

  private final ParametricCatalogFragment catalog;
  private final ParametricState.ParametricValues.DimensionKey type;

  private ParametricCheckListener(final ParametricCatalogFragment catalog, ParametricState.ParametricValues.DimensionKey type) {
    this.catalog = catalog;
    this.type = type;
  }

  public static RadioGroup.OnCheckedChangeListener create(final ParametricCatalogFragment catalog, ParametricState.ParametricValues.DimensionKey type) {
    return new ParametricCheckListener(catalog, type);
  }

  @Override
  public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
    ParametricCatalogFragment.access$1900(this.catalog, this.type, group, checkedId);
  }
}
