/*
 * Fills a variant spinner for one furniture item, and shows or hides its container view depending
 * on whether the item has variants. The adapter and initial selection are set right away. The
 * selection listener is attached later by a posted SpinnerSetupRunnable, which writes each pick
 * back to the furniture and then runs the callback.
 */
package com.talrerel.osmose.android.util;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.util.List;

public final class FurnitureVariantSpinner {

  public static void bindVariants(
      @NonNull final ConfigurationViewFurniture furniture,
      @NonNull final View root,
      @NonNull final Spinner spinner,
      @NonNull final ScrollCallback callback) {
    if (furniture.hasVariants()) {
      root.setVisibility(View.VISIBLE);

      // Dropping the previous listener first means the adapter swap and setSelection below do not
      // reach a listener left over from an earlier binding.
      spinner.setOnItemSelectedListener(null);

      // fetch variants
      final List<FurnitureVariant> variants = furniture.availableVariants().second;
      final FurnitureVariant selectedVariant = furniture.availableVariants().first;
      final ArrayAdapter<FurnitureVariant> variantsAdapter =
          new ArrayAdapter<>(spinner.getContext(), R.layout.util_spinner_tiny, variants);
      variantsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(variantsAdapter);
      // availableVariants() gives the selected variant as first and the full list as second. With
      // no selection the first entry is shown, and false turns off the selection animation.
      spinner.setSelection(selectedVariant == null ? 0 : variants.indexOf(selectedVariant), false);

      spinner.post(SpinnerSetupRunnable.create(spinner, variants, furniture, callback));
    } else {
      root.setVisibility(View.GONE);
    }
  }
}
