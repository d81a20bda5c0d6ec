/*
 * Attaches the variant selection listener to a spinner as a posted task, after
 * FurnitureVariantSpinner has set the adapter and initial selection. Each selection writes the
 * chosen variant into the furniture and then runs the scroll callback.
 */
package com.talrerel.osmose.android.util;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.List;

final class SpinnerSetupRunnable implements Runnable {

  @NonNull private final Spinner spinner;
  /**
   * Must hold the variants in the same order as the spinner adapter, since a selected position is
   * used as an index into this list.
   */
  @NonNull private final List<FurnitureVariant> variants;
  @NonNull private final ConfigurationViewFurniture furniture;
  @NonNull private final ScrollCallback callback;

  private SpinnerSetupRunnable(
      @NonNull final Spinner spinner,
      @NonNull final List<FurnitureVariant> variants,
      @NonNull final ConfigurationViewFurniture furniture,
      @NonNull final ScrollCallback callback) {
    this.spinner = spinner;
    this.variants = variants;
    this.furniture = furniture;
    this.callback = callback;
  }

  public static Runnable create(
      @NonNull final Spinner spinner,
      @NonNull final List<FurnitureVariant> variants,
      @NonNull final ConfigurationViewFurniture furniture,
      @NonNull final ScrollCallback callback) {
    return new SpinnerSetupRunnable(spinner, variants, furniture, callback);
  }

  @Override
  public final void run() {
    spinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public final void onItemSelected(
              @NonNull final AdapterView<?> parent,
              final View view,
              final int position,
              final long id) {
            // A position past the end of the list skips the variant update, but the callback still
            // runs.
            if (variants.size() > position) {
              furniture.selectVariant(variants.get(position));
            }
            callback.run();
          }

          @Override
          public final void onNothingSelected(@NonNull final AdapterView<?> parent) {}
        });
  }
}
