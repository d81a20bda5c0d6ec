/*
 * Decides which step-by-step help bubble, if any, the visualization screen shows next.
 * loadHelpStep walks a resource array of step ids and keeps only the steps whose feature is
 * currently available. It then uses the stored help position as an index into that filtered list.
 * The chosen button is wrapped in a HelpStep with its title, body text, 1-based position and total
 * count. A null result means no help is shown.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import java.util.List;

public final class HelpSteps {

  public static HelpStep loadHelpStep(@NonNull final Context context) {
    // The typed array must be recycled. The finally block does this on every exit path, including
    // the early null returns and the exception for an unknown id.
    final TypedArray array =
        context.getResources().obtainTypedArray(R.array.fragment_visualization_help_steps);
    try {
      if (array.length() <= 0) {
        return null;
      }

      // available steps
      final List<VisualizationControls.ControlButton> steps = Lists.newArrayList();
      // parse array to extract all steps
      final TypedValue step = new TypedValue();
      for (int itStep = 0; itStep < array.length(); ++itStep) {
        array.getValue(itStep, step);
        // Each entry is matched by the resource id it references. An id outside these four cases
        // throws, so the array resource and this switch must list the same ids.
        switch (step.resourceId) {
          case R.id.fragment_visualization_help_step_cart:
            if (DataLayerFactory.version().isCartDisplayed()) {
              steps.add(VisualizationControls.ControlButton.CART);
            }
            break;
          case R.id.fragment_visualization_help_step_direct_send:
            if (DirectSenderSettings.isEnabled(context)) {
              steps.add(VisualizationControls.ControlButton.DIRECT_SEND);
            }
            break;
          case R.id.fragment_visualization_help_step_poic:
            if (DataLayerFactory.version().canDisplayPoic()) {
              steps.add(VisualizationControls.ControlButton.POIC);
            }
            break;
          case R.id.fragment_visualization_help_step_switchar:
            if (AppPreferences.getAvailableModes3d(context).contains(Mode3d.AR)) {
              steps.add(VisualizationControls.ControlButton.SWITCH_AR);
            }
            break;
          default:
            throw new IllegalArgumentException("Unknow target for step by step help");
        }
      }

      // fetch the step by step position
      final int position =
          AppPreferences.isHelpEnabled()
              ? AppPreferences.getIntegerPreference(context, "VISUALIZATION_HELP_STEP")
              // set the position really high to avoid any display
              : Integer.MAX_VALUE;
      // check the position
      if (position > steps.size() - 1) {
        // Reached in three cases. When help is disabled, MAX_VALUE always exceeds the last index.
        // When no step is available, size 0 gives a bound of -1. When the user has passed the last
        // step, e.g. with three steps, stored positions 0 to 2 are shown and 3 returns null.
        return null;
      }

      final String title;
      final String text;
      switch (steps.get(position)) {
        case POIC:
          title = context.getString(R.string.fragment_visualization_help_step_poic_title);
          text = context.getString(R.string.fragment_visualization_help_step_poic);
          break;
        case CART:
          title = context.getString(R.string.fragment_visualization_help_step_cart_title);
          text = context.getString(R.string.fragment_visualization_help_step_cart);
          break;
        case DIRECT_SEND:
          title = context.getString(R.string.fragment_visualization_help_step_direct_send_title);
          text = context.getString(R.string.fragment_visualization_help_step_direct_send);
          break;
        case SWITCH_AR:
          title = context.getString(R.string.fragment_visualization_help_step_switch_ar_title);
          text = context.getString(R.string.fragment_visualization_help_step_switch_ar);
          break;
        default:
          title = "";
          text = "";
          break;
      }

      // The stored position is 0-based but reported 1-based, so a stored value of 1 with three
      // available steps gives position 2 and count 3.
      return new HelpStep(steps.get(position), title, text, position + 1, steps.size());
    } finally {
      array.recycle();
    }
  }

  /**
   * Immutable description of one help step as built by loadHelpStep; position runs from 1 to
   * count.
   */
  public static final class HelpStep {

    // VisualizationControls.ControlButton Target visible by the user
    public final VisualizationControls.ControlButton step;
    // Text to display as title
    public final String title;
    // Text to display as help
    public final String text;
    // Current step position
    public final int position;
    // Number of available steps
    public final int count;

    public HelpStep(
        VisualizationControls.ControlButton step,
        String title,
        String text,
        int position,
        int count) {
      this.step = step;
      this.title = title;
      this.text = text;
      this.position = position;
      this.count = count;
    }
  }
}
