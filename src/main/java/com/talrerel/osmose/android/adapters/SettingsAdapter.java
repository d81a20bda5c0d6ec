/*
 * Backs the settings list, where each row wraps an Item whose type picks one row layout.
 * SettingsItem maps that type to a layout resource and always builds a SettingsViewHolder, which
 * looks up every known view id once. bindHolder then fills only the views of that row type. For
 * input rows it detaches the listener, applies the stored state and then reattaches the item's
 * listener. The highlighted field is shared by every row: the row bound at that position is shown
 * activated and the field is then cleared, so the highlight shows once.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.views.DecimalEditText;
import com.talrerel.osmose.android.util.views.TalrerelEditText;
import com.talrerel.osmose.android.view.item.ButtonWithLabelItem;
import com.talrerel.osmose.android.view.item.ButtonsItem;
import com.talrerel.osmose.android.view.item.DecimalItem;
import com.talrerel.osmose.android.view.item.EditTextItem;
import com.talrerel.osmose.android.view.item.Item;
import com.talrerel.osmose.android.view.item.SliderItem;
import com.talrerel.osmose.android.view.item.SpinnerItem;
import com.talrerel.osmose.android.view.item.SubtitleItem;
import com.talrerel.osmose.android.view.item.SwitchItem;
import com.talrerel.osmose.android.view.item.TextValueItem;
import com.talrerel.osmose.android.view.item.TitleItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Adapter showing the settings rows (view.item): each row kind shows its value and hands a user
 * change on to the row's listener.
 */
public final class SettingsAdapter extends ItemAdapter<SettingsAdapter.SettingsItem> {

    /**
     * Position of the row to highlight on its next bind; cleared once shown.
     */
    public Optional<Integer> highlighted = Optional.absent();

    public SettingsAdapter(final Fragment fragment) {
        super(fragment);
    }

    /**
     * Only way to wrap an Item from outside, since the Item constructor of SettingsItem is
     * private.
     */
    public final SettingsItem createItem(final Item item) {
        return new SettingsItem(item);
    }

    /**
     * Returns the item's global position as FlexibleAdapter counts it.
     */
    public final int indexOf(final SettingsItem item) {
        return getGlobalPositionOf(item);
    }

    /**
     * A settings row. value : Item.
     */
    public final class SettingsItem extends AbstractTypedItem {
        /**
         * value holds the given Item; getLayoutResId and bindHolder cast it back to Item.
         */
        private SettingsItem(final Item item) {
            super(item);
        }

        /**
         * Footer flag and height go unchanged to AbstractTypedItem.
         */
        public SettingsItem(final boolean isFooter, final int height) {
            super(isFooter, height);
        }

        @Override
        public final int getLayoutResId() {
            // The layout decides which views the holder finds. EMPTY and any type not listed here
            // fall to the empty layout, and bindHolder touches no view for them.
            switch (((Item) value).type) {
                case BUTTONS:
                    return R.layout.item_settings_buttons;
                case BUTTON_WITH_LABEL:
                    return R.layout.item_settings_button_with_label;
                case DECIMAL:
                    return R.layout.item_settings_decimal;
                case EDIT_TEXT:
                    return R.layout.item_settings_edit_text;
                case SLIDER:
                    return R.layout.item_settings_slider;
                case SPINNER:
                    return R.layout.item_settings_spinner;
                case SUBTITLE:
                    return R.layout.item_settings_subtitle;
                case SWITCH:
                    return R.layout.item_settings_switch;
                case TEXT_VALUE:
                    return R.layout.item_settings_text_value;
                case TITLE:
                    return R.layout.item_settings_title;
                case EMPTY:
                default:
                    return R.layout.item_settings_empty;
            }
        }

        /**
         * Both holder factories build the same holder, so a row binds the same way in either role.
         */
        @Override
        public final FlexibleViewHolder createHolder(final FlexibleAdapter adapter, final View view) {
            return new SettingsViewHolder(view, adapter);
        }

        @Override
        public final FlexibleViewHolder createValueHolder(final FlexibleAdapter adapter, final View view) {
            return new SettingsViewHolder(view, adapter);
        }

        @Override
        public final void bindHolder(
                final FlexibleAdapter adapter,
                final FlexibleViewHolder holder,
                final int position,
                final List payloads) {
            // This cast holds because both create methods build a SettingsViewHolder.
            final SettingsViewHolder settingsHolder = (SettingsViewHolder) holder;
            final Item item = (Item) value;

            // The highlighted row is shown activated once, then the highlight is dropped.
            final boolean isHighlighted = highlighted.isPresent() && highlighted.get() == position;
            // Setting false on every other row clears an activated state left on a recycled view.
            // Example: with highlighted at 3, binding position 3 activates the row and clears the
            // field, so a later rebind of position 3 shows it plain.
            settingsHolder.itemView.setActivated(isHighlighted);
            if (isHighlighted) {
                highlighted = Optional.absent();
            }

            // Each case casts to the Item subclass matching its type and uses only views present
            // in that type's layout; other views are null here.
            switch (item.type) {
                case TITLE:
                    settingsHolder.label.setText(((TitleItem) item).text);
                    break;
                case SUBTITLE:
                    settingsHolder.label.setText(((SubtitleItem) item).text);
                    break;
                case TEXT_VALUE:
                    settingsHolder.label.setText(((TextValueItem) item).label);
                    settingsHolder.value.setText(((TextValueItem) item).value);
                    break;
                case SWITCH: {
                    final SwitchItem switchItem = (SwitchItem) item;
                    settingsHolder.label.setText(switchItem.label);
                    // The listener is set after the state, so binding hands no change on.
                    settingsHolder.switchView.setOnCheckedChangeListener(null);
                    settingsHolder.switchView.setChecked(switchItem.checked);
                    settingsHolder.switchView.setOnCheckedChangeListener(switchItem.listener);
                    break;
                }
                case SLIDER: {
                    final SliderItem sliderItem = (SliderItem) item;
                    settingsHolder.label.setText(sliderItem.label);
                    // The text is the value rounded half up to the item's scale. Example: 2.345
                    // with scale 2 becomes "2.35". toPlainString keeps it out of exponent form.
                    settingsHolder.value.setText(BigDecimal.valueOf(sliderItem.value)
                            .setScale(sliderItem.scale, RoundingMode.HALF_UP).toPlainString());
                    // Detached so that setMax and setProgress below do not reach seekBarListener.
                    settingsHolder.seekBar.setOnSeekBarChangeListener(null);
                    // The bar counts whole steps from the minimum, with rounding absorbing
                    // floating error. Example: minimum 0, maximum 10 and step 0.5 give a max of
                    // 20, and a value of 3.5 gives progress 7.
                    settingsHolder.seekBar.setMax(
                            (int) Math.round((sliderItem.maximum - sliderItem.minimum) / sliderItem.step));
                    settingsHolder.seekBar.setProgress(
                            (int) Math.round((sliderItem.value - sliderItem.minimum) / sliderItem.step));
                    settingsHolder.seekBar.setOnSeekBarChangeListener(sliderItem.seekBarListener);
                    break;
                }
                case SPINNER: {
                    final SpinnerItem spinnerItem = (SpinnerItem) item;
                    settingsHolder.label.setText(spinnerItem.label);
                    // The adapter and selection are applied with no listener attached. The false
                    // argument asks for no selection animation.
                    settingsHolder.spinner.setOnItemSelectedListener(null);
                    settingsHolder.spinner.setAdapter(spinnerItem.adapter);
                    settingsHolder.spinner.setSelection(spinnerItem.selectedIndex, false);
                    settingsHolder.spinner.setOnItemSelectedListener(spinnerItem.listener);
                    break;
                }
                case DECIMAL: {
                    final DecimalItem decimalItem = (DecimalItem) item;
                    settingsHolder.label.setText(decimalItem.label);
                    settingsHolder.decimalField.setListener(null);
                    // Digit counts and limits all come from the item's bounds and are set before
                    // the value, while the field has no listener.
                    settingsHolder.decimalField.configure(
                            DecimalItem.DecimalSpec.getFractionDigits(decimalItem.bounds),
                            DecimalItem.DecimalSpec.getIntegerDigits(decimalItem.bounds),
                            DecimalItem.DecimalSpec.getMaximum(decimalItem.bounds),
                            DecimalItem.DecimalSpec.getMinimum(decimalItem.bounds));
                    settingsHolder.decimalField.setValue(decimalItem.value);
                    settingsHolder.decimalField.setListener(decimalItem.changeListener);
                    break;
                }
                case EDIT_TEXT: {
                    final EditTextItem editTextItem = (EditTextItem) item;
                    settingsHolder.label.setText(editTextItem.label);
                    settingsHolder.textField.setEditTextListener(null);
                    // Line mode is applied before the text, with the edit listener detached.
                    settingsHolder.textField.setSingleLine(editTextItem.singleLine);
                    settingsHolder.textField.setText(editTextItem.value);
                    settingsHolder.textField.setEditTextListener(editTextItem.changeListener);
                    break;
                }
                case BUTTONS: {
                    final ButtonsItem buttonsItem = (ButtonsItem) item;
                    // The main button is always labelled; each side button is shown or hidden by
                    // bindSideButton.
                    settingsHolder.button.setText(buttonsItem.label);
                    settingsHolder.button.setOnClickListener(buttonsItem.listener);
                    bindSideButton(settingsHolder.leftButton, buttonsItem.leftLabel, buttonsItem.leftListener);
                    bindSideButton(settingsHolder.rightButton, buttonsItem.rightLabel, buttonsItem.rightListener);
                    break;
                }
                case BUTTON_WITH_LABEL: {
                    final ButtonWithLabelItem buttonItem = (ButtonWithLabelItem) item;
                    settingsHolder.label.setText(buttonItem.label);
                    settingsHolder.value.setText(buttonItem.description);
                    // firstResId is used as the drawable and secondResId as a colour resource,
                    // resolved against the icon's context and applied as a colour filter.
                    settingsHolder.icon.setImageResource(buttonItem.firstResId);
                    settingsHolder.icon.setColorFilter(
                            ContextCompat.getColor(settingsHolder.icon.getContext(), buttonItem.secondResId));
                    settingsHolder.itemView.setEnabled(buttonItem.enabled);
                    // A disabled row gets a null listener, which also removes one left on a
                    // recycled view.
                    settingsHolder.itemView.setOnClickListener(buttonItem.enabled ? buttonItem.clickListener : null);
                    break;
                }
                case EMPTY:
                default:
                    break;
            }
        }
    }

    /**
     * A side button shows only when the row gives it a label.
     */
    private static void bindSideButton(final Button button, final String label, final View.OnClickListener listener) {
        // A null label hides the button with GONE, so it takes no space. Its text and listener are
        // left as they were.
        if (label == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(label);
            button.setOnClickListener(listener);
        }
    }

    /**
     * The holder of a settings row: the views missing from the row's layout stay null.
     */
    public static final class SettingsViewHolder extends FlexibleViewHolder {
        private final TextView label;
        private final TextView value;
        private final CompoundButton switchView;
        private final SeekBar seekBar;
        private final Spinner spinner;
        private final DecimalEditText decimalField;
        private final TalrerelEditText textField;
        private final Button button;
        private final Button leftButton;
        private final Button rightButton;
        private final ImageView icon;

        /**
         * Looks up every id that any settings layout may hold. findViewById gives null for ids the
         * inflated layout lacks, and bindHolder reads only the views of the row's own type.
         */
        public SettingsViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            this.label = view.findViewById(R.id.item_settings_label);
            this.value = view.findViewById(R.id.item_settings_value);
            this.switchView = view.findViewById(R.id.item_settings_switch);
            this.seekBar = view.findViewById(R.id.item_settings_slider);
            this.spinner = view.findViewById(R.id.item_settings_spinner);
            this.decimalField = view.findViewById(R.id.item_settings_decimal);
            this.textField = view.findViewById(R.id.item_settings_edit_text);
            this.button = view.findViewById(R.id.item_settings_button);
            this.leftButton = view.findViewById(R.id.item_settings_button_left);
            this.rightButton = view.findViewById(R.id.item_settings_button_right);
            this.icon = view.findViewById(R.id.item_settings_icon);
        }
    }
}
