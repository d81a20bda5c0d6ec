package com.talrerel.osmose.android.activities.catalog;

import android.widget.RadioGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.parametric.ParametricDimensionsFragment;
import com.talrerel.osmose.android.catalog.display.ParametricState;
import com.talrerel.osmose.android.util.ViewAnimations;

/**
 * Radio group listener bound to one dimension key. Each checked change disables that dimension's
 * input when the "yes" (default value) radio is checked, and enables it otherwise.
 */
final class ParametricCheckListener implements RadioGroup.OnCheckedChangeListener {

  private final ParametricDimensionsFragment catalog;
  private final ParametricState.ParametricValues.DimensionKey type;

  private ParametricCheckListener(final ParametricDimensionsFragment catalog, ParametricState.ParametricValues.DimensionKey type) {
    this.catalog = catalog;
    this.type = type;
  }

  public static RadioGroup.OnCheckedChangeListener create(final ParametricDimensionsFragment catalog, ParametricState.ParametricValues.DimensionKey type) {
    return new ParametricCheckListener(catalog, type);
  }

  @Override
  public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
    this.catalog.setDimensionDisabled(this.type, checkedId == R.id.fragment_parametric_radio_yes, ViewAnimations.AnimationMode.ANIMATE);
  }
}
