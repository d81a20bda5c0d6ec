/*
 * Shows a form for entering the width, height and depth of a parametric catalog item, each bounded
 * by the item's ParametricConfiguration, plus a yes/no radio row that switches the depth input on
 * or off. onCreateView fills a GridLayout in the order width, height, radio row, depth. It then
 * defers restoreValues, which refills each field from the controller's parametric state, the
 * static lastValues map or the configured default. prepareSelection reads the fields back, writes
 * in-range values into the state's dimensions map and mirrors them into lastValues, which later
 * instances fall back to. The holder's grid, radio group and input map are set up between its
 * onAttach and onDetach.
 */
package com.talrerel.osmose.android.activities.catalog.parametric;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.catalog.ParametricFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.catalog.display.ParametricState;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.DecimalEditText;
import com.talrerel.osmose.android.util.views.InputFieldFactory;
import com.talrerel.osmose.core.model.objects.server.ParametricConfiguration;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ParametricDimensionsFragment extends ParametricFragment {
    /**
     * Static, so it is shared by every instance and outlives any one fragment; prepareSelection
     * writes it and restoreValues falls back to it when the state value is absent or out of range.
     */
    static final Map<ParametricState.ParametricValues.DimensionKey, BigDecimal> lastValues = Maps.newHashMap();
    final DimensionsViewHolder holder = new DimensionsViewHolder();

    public static ParametricDimensionsFragment newInstance(CatalogDisplayState catalogDisplayState, ActivityScreen.ScreenDestination screenDestination) {
        ParametricDimensionsFragment fragment = new ParametricDimensionsFragment();
        Bundle arguments = createArguments(catalogDisplayState, screenDestination);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = super.onCreateView(inflater, container, savedInstanceState);
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        boolean isLandscape = isTablet && getResources().getBoolean(R.bool.is_landscape);
        // isLandscape already requires isTablet, so two columns are used only on a tablet in
        // landscape; phones and portrait tablets get one column.
        boolean renderInTwoColumns = isTablet && isLandscape;
        // holder.grid must already have been set by onAttach at this point.
        holder.grid.setColumnCount(renderInTwoColumns ? 2 : 1);
        // Cells are added in the order width, height, radio row, depth. With two columns this
        // gives width and height on the first row and radio and depth on the second; with one
        // column each cell takes its own row.
        addDimensionInput(inflater, ParametricState.ParametricValues.DimensionKey.WIDTH);
        addDimensionInput(inflater, ParametricState.ParametricValues.DimensionKey.HEIGHT);

        //Add the depth input
        ParametricState.ParametricValues.DimensionKey depthKey = ParametricState.ParametricValues.DimensionKey.DEPTH;
        View field = inflater.inflate(R.layout.item_parametric_dimensions_radio, holder.grid, false);
        GridLayout.LayoutParams parameters = new GridLayout.LayoutParams(field.getLayoutParams());
        // Width 0 with column weight 1 lets the grid split the spare width equally among the
        // columns instead of sizing each cell to its content.
        parameters.width = 0;
        parameters.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        parameters.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        // An undefined index, so the grid places the cell itself.
        parameters.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
        parameters.setGravity(Gravity.FILL_HORIZONTAL);
        holder.grid.addView(field, parameters);
        // Must be assigned here, because restoreValues and prepareSelection read its checked id.
        holder.radioGroup = (RadioGroup) field.findViewById(R.id.fragment_parametric_radiogroup);
        // Checked before the listener is attached, so this initial choice fires no callback;
        // restoreValues applies it later without animation. Choosing yes passes disabled = true
        // for depth.
        holder.radioGroup.check(R.id.fragment_parametric_radio_yes);
        holder.radioGroup.setOnCheckedChangeListener((group, checkedId) ->
                setDimensionDisabled(depthKey, checkedId == R.id.fragment_parametric_radio_yes, ViewAnimations.AnimationMode.ANIMATE));

        // Added after the radio row so it lands beside or below it; until this call puts depth
        // into dimensionInputs, setDimensionDisabled finds nothing for it.
        addDimensionInput(inflater, ParametricState.ParametricValues.DimensionKey.DEPTH);

        //Run an initial pass to fill the values and disable the depth, or cleanup
        ViewAnimations.runWhenLaidOut(holder.grid, () -> restoreValues());

        return parent;
    }

    /**
     * Fills each input with the stored value, else the last entered one, else the default,
     * then applies the depth choice of the radio group.
     */
    public void restoreValues() {
        // Each input shows the first in-range source. Example with depth min 10 and max 250: a
        // state value of 300 fails, a last value of 40 passes and is shown; had it been absent,
        // the configured default would be used without a range check.
        for (Map.Entry<ParametricState.ParametricValues.DimensionKey, DimensionInput> entry : holder.dimensionInputs.entrySet()) {
            DimensionInput input = entry.getValue();
            // Hint animation is off while the text is set programmatically and turned back on
            // afterwards.
            input.layout.setHintAnimationEnabled(false);
            Optional<BigDecimal> value = catalogController.getParametricState().getState().getDimension(entry.getKey());
            if (!isWithinRange(input, value)) {
                value = Optional.fromNullable(lastValues.get(entry.getKey()));
                if (!isWithinRange(input, value)) {
                    value = Optional.of(input.defaultValue);
                }
            }
            if (value.isPresent()) {
                input.input.setValue(value.get());
            } else {
                input.input.setText(null);
            }
            input.layout.setHintAnimationEnabled(true);
            // An empty set clears the error message of every input.
            updateSelection(Collections.<ParametricState.ParametricValues.DimensionKey>emptySet());
        }
        // Run after the loop so the depth field's enabled state and height match the radio group
        // at once, without animating.
        setDimensionDisabled(ParametricState.ParametricValues.DimensionKey.DEPTH,
                holder.radioGroup.getCheckedRadioButtonId() == R.id.fragment_parametric_radio_yes, ViewAnimations.AnimationMode.INSTANT);
    }

    @Override protected String getButtonLabel() {
        return getString(R.string.catalog_parametric_validation);
    }


    /**
     * Inflates one input row, builds its DimensionInput from the item's configuration (which
     * supplies the hint with its range), links focus to the edit and validate icons, appends the
     * row to the grid and registers it under dimensionKey.
     */
    private void addDimensionInput(LayoutInflater inflater, ParametricState.ParametricValues.DimensionKey dimensionKey) {
        View field = inflater.inflate(R.layout.item_parametric_dimensions_input, holder.grid, false);
        DecimalEditText editText = (DecimalEditText) field.findViewById(R.id.item_parametric_dimensions_edittext);
        TextInputLayout editLayout = (TextInputLayout) field.findViewById(R.id.item_parametric_dimensions_inputlayout);
        View editIcon = field.findViewById(R.id.item_parametric_dimensions_icon_edit);
        View validateIcon = field.findViewById(R.id.item_parametric_dimensions_icon_validate);
        DimensionInput input = new DimensionInput(field, editLayout, editText, dimensionKey, catalogItem.parametricConfiguration.get());
        editLayout.setHint(input.hint);
        InputFieldFactory.bindFocus(editText, editIcon, validateIcon);
        GridLayout.LayoutParams parameters = new GridLayout.LayoutParams(field.getLayoutParams());
        parameters.width = 0;
        parameters.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        parameters.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        parameters.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
        parameters.setGravity(Gravity.FILL_HORIZONTAL);
        holder.grid.addView(field, parameters);
        holder.dimensionInputs.put(dimensionKey, input);
    }

    /**
     * Disables or enables the input of a dimension, animating its height.
     */
    public void setDimensionDisabled(ParametricState.ParametricValues.DimensionKey key, boolean disabled, ViewAnimations.AnimationMode mode) {
        // Keys without a registered input are ignored, and so is every key once onDetach has
        // cleared the map.
        DimensionInput input = holder.dimensionInputs.get(key);
        if (input != null) {
            input.layout.setEnabled(!disabled);
            // The animation type follows the flag: disabled picks EXPAND_HEIGHT, enabled picks
            // COLLAPSE_HEIGHT, and mode decides whether it animates or applies at once.
            ViewAnimations.AnimationBuilder animation = ViewAnimations.AnimationBuilder.of(input.view, disabled ?
                            ViewAnimations.AnimationType.EXPAND_HEIGHT :
                            ViewAnimations.AnimationType.COLLAPSE_HEIGHT
            );
            animation.mode = mode;
            animation.start();
        }
    }

    @Override protected ParametricFragment.ViewHolder getViewHolder() {
        return holder;
    }

    @Override protected int getContentLayoutId() {
        return R.layout.fragment_parametric_dimensions;
    }

    @Override protected String getTitle() {
        return getString(R.string.catalog_parametric_dimensions_title_long);
    }


    /**
     * These are the dimension keys this screen owns; it owns no count values, as getSelectedValues
     * returns an empty array.
     */
    @Override protected ParametricState.ParametricValues.DimensionKey[] getSelectedOptions() {
        return new ParametricState.ParametricValues.DimensionKey[]{ParametricState.ParametricValues.DimensionKey.WIDTH, ParametricState.ParametricValues.DimensionKey.HEIGHT, ParametricState.ParametricValues.DimensionKey.DEPTH};
    }

    @Override
    protected ParametricState.ParametricValues.CountKey[] getSelectedValues() {
        return new ParametricState.ParametricValues.CountKey[0];
    }

    @Override protected void prepareSelection() {
        // Does nothing unless the holder is attached; after onDetach the radio group is null and
        // the input map is empty.
        if (holder.attached) {
            ParametricState.ParametricValues values = catalogController.getParametricState().getState();
            boolean depthDefault = holder.radioGroup.getCheckedRadioButtonId() == R.id.fragment_parametric_radio_yes;
            for (Map.Entry<ParametricState.ParametricValues.DimensionKey, DimensionInput> entry : holder.dimensionInputs.entrySet()) {
                Optional<BigDecimal> value = Optional.absent();
                // When the radio group is on yes, depth is stored as zero without reading its
                // field.
                if (entry.getKey().equals(ParametricState.ParametricValues.DimensionKey.DEPTH) && depthDefault) {
                    value = Optional.of(BigDecimal.ZERO);
                }
                ParametricState.ParametricValues.DimensionKey key = entry.getKey();
                DimensionInput input = entry.getValue();
                if (!value.isPresent()) {
                    // The field's value is kept only if it lies within the inclusive range;
                    // otherwise value stays absent.
                    Optional<BigDecimal> optional = input.input.commitValue(true);
                    if (isWithinRange(input, optional)) {
                        value = Optional.of(optional.get());
                    }
                }
                // An absent value removes the key from both the state and lastValues, so no stale
                // value survives. Example with width bounds 50 to 300: 120 is stored in both, 400
                // removes width from both.
                if (value.isPresent()) {
                    values.dimensions.put(key, value.get());
                } else {
                    values.dimensions.remove(key);
                }
                if (value.isPresent()) {
                    lastValues.put(entry.getKey(), value.get());
                } else {
                    lastValues.remove(entry.getKey());
                }
            }
        }
    }

    private static boolean isWithinRange(DimensionInput input, Optional<BigDecimal> optional) {
        // Bounds are inclusive and an absent value counts as out of range; compareTo ignores
        // scale, so 10.0 passes a minimum of 10.
        return optional.isPresent() && optional.get().compareTo(input.minValue) >= 0 && optional.get().compareTo(input.maxValue) <= 0;
    }

    @Override protected void updateSelection(Set<ParametricState.ParametricValues.DimensionKey> dimensionErrors) {
        if (holder.attached) {
            // Walks every enum constant and skips keys with no input; a key in dimensionErrors
            // shows that input's error message, any other has its error cleared.
            for (ParametricState.ParametricValues.DimensionKey key : ParametricState.ParametricValues.DimensionKey.values()) {
                DimensionInput input = holder.dimensionInputs.get(key);
                if (input != null) {
                    input.layout.setError(dimensionErrors.contains(key) ? input.errorMessage : null);
                }
            }
        }
    }

    @Override
    protected void onNothingSelected() {
        // Clears the item count in the shared state, then has the controller prepare the state
        // again for the current catalog item.
        ParametricState.ParametricValues values = catalogController.getParametricState().getState();
        values.setCount(ParametricState.ParametricValues.CountKey.ITEM_COUNT, Optional.absent());
        catalogController.getParametricState().prepare(catalogItem);
    }

    /**
     * Holds one dimension field's views and the bounds, default, hint and error text resolved for
     * its key.
     */
    protected static final class DimensionInput {
        private final View view;
        private final TextInputLayout layout;
        private final DecimalEditText input;
        private final BigDecimal minValue;
        private final BigDecimal maxValue;
        private final BigDecimal defaultValue;
        private final String hint;
        private final String errorMessage;

        private DimensionInput(
                View view, TextInputLayout layout, DecimalEditText input,
                ParametricState.ParametricValues.DimensionKey key, ParametricConfiguration configuration) {
            Resources resources = layout.getResources();
            this.view = view;
            this.layout = layout;
            this.input = input;
            StringBuilder hint = new StringBuilder(50);
            StringBuilder errorHint = new StringBuilder(50);
            // Only DEPTH, HEIGHT and WIDTH are handled; any other key throws
            // IllegalArgumentException, so every final field is assigned before use.
            switch (key) {
                case DEPTH:
                    this.minValue = configuration.depthMin;
                    this.maxValue = configuration.depthMax;
                    this.defaultValue = configuration.depthDefault;
                    hint.append(resources.getString(R.string.catalog_parametric_dimensions_depth));
                    errorHint.append(resources.getString(R.string.catalog_parametric_dimensions_depth_forerror));
                    break;
                case HEIGHT:
                    this.minValue = configuration.heightMin;
                    this.maxValue = configuration.heightMax;
                    this.defaultValue = configuration.heightDefault;
                    hint.append(resources.getString(R.string.catalog_parametric_dimensions_height));
                    errorHint.append(resources.getString(R.string.catalog_parametric_dimensions_height_forerror));
                    break;
                case WIDTH:
                    this.minValue = configuration.widthMin;
                    this.maxValue = configuration.widthMax;
                    this.defaultValue = configuration.widthDefault;
                    hint.append(resources.getString(R.string.catalog_parametric_dimensions_width));
                    errorHint.append(resources.getString(R.string.catalog_parametric_dimensions_width_forerror));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported big decimal key : " + key);
            }
            // stripTrailingZeros with toPlainString keeps the bounds readable: 10.00 strips to
            // 1E+1 but prints as 10, and 250.50 prints as 250.5.
            String minValueStr = minValue.stripTrailingZeros().toPlainString();
            String maxValueStr = maxValue.stripTrailingZeros().toPlainString();

            // With min 10 and max 250.5 the hint reads the label, then 10 - 250.5, then the unit
            // string and a closing parenthesis.
            hint.append(" ")
                    .append(new BigDecimal(minValueStr))
                    .append(" - ").append(maxValueStr)
                    .append(" ").append(resources.getString(R.string.catalog_parametric_dimensions_unit))
                    .append(")");

            // With the same bounds the error reads the error label, 10, the generic error text,
            // then 250.5.
            errorHint.append(" ")
                    .append(minValueStr)
                    .append(" ").append(resources.getString(R.string.catalog_parametric_dimensions_generic_error))
                    .append(" ").append(maxValueStr);

            this.hint = hint.toString();
            this.errorMessage = errorHint.toString();
        }
    }

    private static final class DimensionsViewHolder extends ParametricFragment.ViewHolder {
        private GridLayout grid;
        private RadioGroup radioGroup;
        /**
         * Filled by addDimensionInput during onCreateView; the loops over this HashMap handle each
         * entry on its own and do not rely on its iteration order.
         */
        private final Map<ParametricState.ParametricValues.DimensionKey, DimensionInput> dimensionInputs = Maps.newHashMap();

        @Override public void onAttach(View view, Bundle savedInstanceState) {
            super.onAttach(view, savedInstanceState);
            // The container every field row and the radio row are added to.
            grid = (GridLayout) view.findViewById(R.id.fragment_parametric_dimensions_grid);
        }

        @Override public void onDetach() {
            super.onDetach();
            // Dropping the views and inputs here makes setDimensionDisabled find nothing until
            // onCreateView registers the inputs again.
            grid = null;
            dimensionInputs.clear();
            radioGroup = null;
        }
    }
}
