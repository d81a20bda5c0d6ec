/*
 * Collects a sender's phone, name, address and chosen store, validates them and hands the result
 * to a StoreFormListener. configureBuilder inflates the layout and lets FormViewHolder group the
 * views by SenderFormCategory. It hides the groups turned off by boolean resources and prefills
 * the rest from AppPreferences. confirm walks each SenderFormField in a visible group, checks it,
 * marks errors and saves each value under the same preference key used for prefill. It notifies
 * the listener only when all checks pass, and FormViewHolder is attached in configureBuilder and
 * detached in onDestroyView.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.result.StoreFormListener;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.views.TalrerelEditText;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.model.enums.cart.SenderFormCategory;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Dialog allowing users to enter basic information.
 */
public final class StoreFormDialog extends BaseDialogFragment {

    /**
     * Holds the form's views grouped by category; its groups and validation text are only usable
     * between attach in configureBuilder and detach in onDestroyView.
     */
    private final FormViewHolder formViews = new FormViewHolder();

    /**
     * Mail addresses of the stores, expected in the same order as the store_names resource, so
     * spinner position p (after the placeholder at 0) maps to index p - 1 here.
     */
    private final List<String> storeMailAddresses = Lists.newArrayList();

    /**
     * Listener invoked after dialog was validated with entered information.
     */
    public StoreFormListener listener;

    /**
     * @param dialog
     *         data used to forward information to the listener.
     * @param title
     *         dialog title.
     * @param text
     *         dialog positive subject.
     * @return brand new instance of {@link StoreFormDialog}.
     */
    public static StoreFormDialog newInstance(final Serializable dialog, final String title, final String text) {
        final StoreFormDialog storeFormDialog = new StoreFormDialog();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("DialogKey", dialog);
        bundle.putBoolean("DestructiveModeKey", false);
        bundle.putString("TitleKey", title);
        bundle.putString("PositiveTextKey", text);
        storeFormDialog.setArguments(bundle);
        return storeFormDialog;
    }

    @Override
    protected void configureBuilder(final AlertDialog.Builder builder) {
        setCancelButtonEnabled(false);
        // Get the current layout inflater.
        final View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_store_form, null, false);

        // No arguments are passed; onAttach does not read them.
        formViews.attach(content, null);

        // Set phone and store validation text.
        formViews.validationText.setText(CartResources.getCartString(getContext(), CartResources.CartMessage.phoneAndStoreValidation));

        // Set shop's mail addresses list.
        storeMailAddresses.addAll(Arrays.asList(getResources().getStringArray(R.array.store_mail_address)));

        // If there isn't any store, remove store field.
        if (!storeMailAddresses.isEmpty()) {
            // Generate a list with store names and a "please select a store" at first.
            final List<String> storeNameList = Lists.newArrayList(getString(R.string.no_store_selected));
            // Store names follow the placeholder, so each name's spinner position is one more than
            // its index in both resource arrays.
            storeNameList.addAll(Arrays.asList(getResources().getStringArray(R.array.store_names)));
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
            adapter.addAll(storeNameList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner spinner = formViews.getSpinner(SenderFormField.STORE);
            spinner.setAdapter(adapter);
            final int lastSelectedStore = AppPreferences.getIntegerPreference(getContext(), "LAST_SELECTED_STORE");
            // Restores the last store chosen on confirm. A saved position past the end of the list
            // falls back to the placeholder at 0; for example, 5 falls back when there are a
            // placeholder and three stores (size 4).
            spinner.setSelection(lastSelectedStore >= storeNameList.size() ? 0 : lastSelectedStore);
        } else {
            // Hiding the group also marks it invisible, so confirm neither validates nor saves the
            // store field.
            formViews.groups.get(SenderFormCategory.STORE).hide();
        }

        // Collects the shown edit fields in display order, so keyboard focus can be chained
        // between them below.
        final List<EditText> editTextList = Lists.newArrayList();

        // Each group is shown only when its boolean resource enables it. A shown field is
        // prefilled from the preference key that confirm writes, so the last entered values
        // reappear.
        if (getResources().getBoolean(R.bool.cart_store_form_display_phone_number)) {

            final EditText phoneField = formViews.getEditText(SenderFormField.PHONE);
            phoneField.setText(AppPreferences.getStringPreference(getContext(), "LAST_PHONE_NUMBER"));
            editTextList.add(phoneField);

        } else {
            formViews.groups.get(SenderFormCategory.PHONE).hide();
        }

        if (getResources().getBoolean(R.bool.cart_store_form_display_name)) {

            final EditText firstNameField = formViews.getEditText(SenderFormField.FIRST_NAME);
            firstNameField.setText(AppPreferences.getStringPreference(getContext(), "LAST_FIRST_NAME"));
            editTextList.add(firstNameField);

            final EditText lastNameField = formViews.getEditText(SenderFormField.LAST_NAME);
            lastNameField.setText(AppPreferences.getStringPreference(getContext(), "LAST_LAST_NAME"));
            editTextList.add(lastNameField);

        } else {
            formViews.groups.get(SenderFormCategory.NAME).hide();
        }

        if (getResources().getBoolean(R.bool.cart_store_form_display_address)) {
            final EditText streetField = formViews.getEditText(SenderFormField.STREET);
            streetField.setText(AppPreferences.getStringPreference(getContext(), "LAST_ADDRESS_STREET"));
            editTextList.add(streetField);

            final EditText zipcodeField = formViews.getEditText(SenderFormField.ZIPCODE);
            zipcodeField.setText(AppPreferences.getStringPreference(getContext(), "LAST_ADDRESS_ZIPCODE"));
            editTextList.add(zipcodeField);

            final EditText cityField = formViews.getEditText(SenderFormField.CITY);
            cityField.setText(AppPreferences.getStringPreference(getContext(), "LAST_ADDRESS_CITY"));
            editTextList.add(cityField);
        } else {
            formViews.groups.get(SenderFormCategory.ADDRESS).hide();
        }

        // Links each field's focus-down to the next one. With phone, first name and last name
        // shown, phone leads to first name and first name leads to last name; with zero or one
        // field the loop does not run.
        for (int fieldIndex = 0; fieldIndex < editTextList.size() - 1; ++fieldIndex) {
            editTextList.get(fieldIndex).setNextFocusDownId(editTextList.get(fieldIndex + 1).getId());
        }

        builder.setView(content);
    }

    @Override
    protected boolean isBackKeyEnabled() {
        // The back key dismisses the form.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view references once the views are destroyed, so the form is not read again
        // until a new attach.
        formViews.detach();
    }

    @Override
    protected boolean confirm() {
        boolean success = false;
        // Without a listener or attached views nothing is validated and false is returned.
        if (listener != null && formViews.attached) {
            final SenderFormResult result = new SenderFormResult();
            success = true;
            // Fill result with form fields
            for (final SenderFormField field : SenderFormField.values()) {
                if (formViews.isVisible(field)) {
                    String value = "";

                    if (field.isPredefinedList) {
                        final Spinner spinner = formViews.getSpinner(field);
                        final int selectedStoreIndex = spinner.getSelectedItemPosition();
                        switch (field) {
                            case STORE:
                                // Position 0 is the no-store placeholder; position 2, for example,
                                // selects storeMailAddresses index 1.
                                final boolean isStoreSelected = selectedStoreIndex > 0;
                                if (isStoreSelected) {
                                    value = storeMailAddresses.get(selectedStoreIndex - 1);
                                } else {
                                    // Error wording red color.
                                    final TextView view = (TextView) spinner.getSelectedView();
                                    // The spinner's displayed view may be null, so the placeholder
                                    // is only marked with an error and red text when it exists.
                                    if (view != null) {
                                        view.setError("");
                                        view.setTextColor(Color.RED);
                                    }
                                    success = false;
                                }
                                // The chosen position is saved even when it is the placeholder,
                                // which is then restored the next time the form opens.
                                AppPreferences.setIntegerPreference(getContext(), getPreferenceKey(field), selectedStoreIndex);
                                break;
                            default:
                                // STORE is the only predefined-list field handled here; any other
                                // such field throws.
                                throw new IllegalArgumentException("Unsupported field : " + field.name());
                        }
                    } else {
                        // errorMessage stays null for a valid field, so the setError call below
                        // clears an error left from an earlier attempt.
                        boolean isFieldValueValid = false;
                        String errorMessage = null;
                        final EditText editText = formViews.getEditText(field);
                        final Editable text = editText.getText();
                        switch (field) {
                            case CITY:
                                // The assignment inside the condition records validity for the
                                // shared check after the switch. City, first name, last name and
                                // street only need to be non-empty.
                                if (isFieldValueValid = text.length() > 0) {
                                    value = editText.getText().toString();
                                } else {
                                    errorMessage = getString(R.string.error_bad_address_city);
                                }
                                break;
                            case FIRST_NAME:
                                if (isFieldValueValid = text.length() > 0) {
                                    value = editText.getText().toString();
                                } else {
                                    errorMessage = getString(R.string.error_bad_first_name);
                                }
                                break;
                            case LAST_NAME:
                                if (isFieldValueValid = text.length() > 0) {
                                    value = editText.getText().toString();
                                } else {
                                    errorMessage = getString(R.string.error_bad_last_name);
                                }
                                break;
                            case STREET:
                                if (isFieldValueValid = text.length() > 0) {
                                    value = editText.getText().toString();
                                } else {
                                    errorMessage = getString(R.string.error_bad_address_street);
                                }
                                break;
                            case PHONE:
                                // A phone number passes only with exactly 10 characters that also
                                // match Patterns.PHONE, so a number written with spaces fails the
                                // length check.
                                if (isFieldValueValid = !TextUtils.isEmpty(text) && text.length() == 10
                                        && Patterns.PHONE.matcher(text).matches()) {
                                    value = editText.getText().toString();
                                } else {
                                    errorMessage = getString(R.string.error_bad_phone_number);
                                }
                                break;
                            case ZIPCODE:
                                // Only the length is checked, so any 5 characters pass.
                                if (isFieldValueValid = text.length() == 5) {
                                    value = editText.getText().toString();
                                } else {
                                    errorMessage = getString(R.string.error_bad_address_zipcode);
                                }
                                break;
                            default:
                                throw new IllegalArgumentException("Unsupported field : " + field.name());
                        }
                        // success can only go from true to false, so one invalid field fails the
                        // whole form.
                        success = success && isFieldValueValid;
                        // An invalid field saves an empty value, so its prefill is empty the next
                        // time the form opens.
                        AppPreferences.setStringPreference(getContext(), getPreferenceKey(field), value);
                        editText.setError(errorMessage);
                    }
                    // Invalid fields are saved into result with an empty value too, but the result
                    // reaches the listener only when success is still true.
                    result.save(field, value);
                }
            }
            if (success) {
                listener.onSubmit(getDialogData(), result);
            }
        }

        // The returned flag reports whether every visible field passed.
        return success;
    }

    /**
     * @param field
     *            used as key to save/load the field's value.
     * @return preference key used to store data.
     */
    private static String getPreferenceKey(SenderFormField field) {
        // Maps each field to the preference key that configureBuilder reads for prefill. The two
        // must stay in step, or entered values stop reappearing. A field without a case throws
        // IllegalArgumentException.
        final String preferenceKey;
        switch (field) {
        case FIRST_NAME:
            preferenceKey = "LAST_FIRST_NAME";
            break;
        case LAST_NAME:
            preferenceKey = "LAST_LAST_NAME";
            break;
        case STREET:
            preferenceKey = "LAST_ADDRESS_STREET";
            break;
        case ZIPCODE:
            preferenceKey = "LAST_ADDRESS_ZIPCODE";
            break;
        case CITY:
            preferenceKey = "LAST_ADDRESS_CITY";
            break;
        case PHONE:
            preferenceKey = "LAST_PHONE_NUMBER";
            break;
        case STORE:
            preferenceKey = "LAST_SELECTED_STORE";
            break;
        default:
            throw new IllegalArgumentException("Unsupported field : " + field.name());
        }
        return preferenceKey;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listener = null;
    }

    /**
     * Groups the title views and input views of one category so they can be hidden together;
     * visible records whether hide was called.
     */
    private static final class FieldGroup implements Serializable {

        private boolean visible = true;

        private final List<View> titleViews = Lists.newArrayList();

        private final Map<SenderFormField, TalrerelEditText> editTexts = Maps.newHashMap();

        private final Map<SenderFormField, Spinner> spinners = Maps.newHashMap();

        /**
         * Layout EditTexts must be TalrerelEditText or the cast throws. A null view, from a
         * missing id, reaches the else branch and throws on getClass.
         */
        void addView(final SenderFormField field, final Object view) {
            if (view instanceof EditText) {
                editTexts.put(field, (TalrerelEditText) view);
            } else if (view instanceof Spinner) {
                spinners.put(field, (Spinner) view);
            } else {
                throw new IllegalArgumentException("Unrecognized class : " + view.getClass().getSimpleName());
            }
        }

        void hide() {
            for (final View titleView : titleViews) {
                titleView.setVisibility(View.GONE);
            }
            for (final TalrerelEditText editText : editTexts.values()) {
                editText.setVisibility(View.GONE);
            }
            for (final Spinner spinner : spinners.values()) {
                spinner.setVisibility(View.GONE);
            }
            // Read by isVisible, which confirm uses to skip this group's fields.
            visible = false;
        }

    }

    private static final class FormViewHolder extends ViewPresenter {

        /**
         * Title colors assigned by group position. With four groups and five colors, the modulo
         * keeps each index in range and gives every group its own color.
         */
        private static final int[] titleColors = new int[]{R.color.orange_600, R.color.purple_600, R.color.cyan_700,
                R.color.brown_600, R.color.light_green_800};

        private TextView validationText;

        /**
         * Filled in onAttach with one FieldGroup each for address, name, phone and store, and
         * emptied in onDetach.
         */
        private final Map<SenderFormCategory, FieldGroup> groups = Maps.newHashMap();

        Spinner getSpinner(final SenderFormField field) {
            // Looks up the field's category group, then the field. It returns null when the field
            // is not registered in that group, and throws NullPointerException once groups has
            // been cleared on detach.
            return groups.get(field.category).spinners.get(field);
        }

        TalrerelEditText getEditText(final SenderFormField field) {
            return groups.get(field.category).editTexts.get(field);
        }

        boolean isVisible(final SenderFormField field) {
            return groups.get(field.category).visible;
        }

        @Override
        public void onAttach(final View view, final Bundle arguments) {
            // Each findViewById result is cast directly, so the layout must contain every id used
            // here.
            validationText = (TextView) view.findViewById(R.id.fragment_phone_and_store_validation);

            FieldGroup group;

            // Address group.
            group = new FieldGroup();
            TextView fieldTitle = ((TextView) view.findViewById(R.id.fragment_store_form_title_address));
            fieldTitle.setTextColor(TextUtils2.getColor(view.getContext(), titleColors[0 % titleColors.length]));
            Collections.addAll(group.titleViews, fieldTitle);
            // The field-to-group pairing here must match each SenderFormField's category, since
            // getEditText, getSpinner and isVisible find a field through field.category.
            group.addView(SenderFormField.CITY, view.findViewById(R.id.fragment_store_form_address_city));
            group.addView(SenderFormField.STREET, view.findViewById(R.id.fragment_store_form_address_street));
            group.addView(SenderFormField.ZIPCODE, view.findViewById(R.id.fragment_store_form_address_zipcode));
            groups.put(SenderFormCategory.ADDRESS, group);

            // Name group.
            group = new FieldGroup();
            fieldTitle = ((TextView) view.findViewById(R.id.fragment_store_form_title_name));
            fieldTitle.setTextColor(TextUtils2.getColor(view.getContext(), titleColors[1 % titleColors.length]));
            Collections.addAll(group.titleViews, fieldTitle);
            group.addView(SenderFormField.FIRST_NAME, view.findViewById(R.id.fragment_store_form_first_name));
            group.addView(SenderFormField.LAST_NAME, view.findViewById(R.id.fragment_store_form_last_name));
            groups.put(SenderFormCategory.NAME, group);

            // Phone group.
            group = new FieldGroup();
            fieldTitle = ((TextView) view.findViewById(R.id.fragment_store_form_title_phone));
            fieldTitle.setTextColor(TextUtils2.getColor(view.getContext(), titleColors[2 % titleColors.length]));
            Collections.addAll(group.titleViews, fieldTitle);
            group.addView(SenderFormField.PHONE, view.findViewById(R.id.fragment_store_form_phone));
            groups.put(SenderFormCategory.PHONE, group);

            // Store group.
            group = new FieldGroup();
            fieldTitle = ((TextView) view.findViewById(R.id.fragment_store_form_title_store));
            fieldTitle.setTextColor(TextUtils2.getColor(view.getContext(), titleColors[3 % titleColors.length]));
            Collections.addAll(group.titleViews, fieldTitle);
            group.addView(SenderFormField.STORE, view.findViewById(R.id.fragment_store_form_store));
            groups.put(SenderFormCategory.STORE, group);
        }

        @Override
        public void onDetach() {
            // After this, lookups by field fail, so the form must not be read until attach runs
            // again.
            groups.clear();
            validationText = null;
        }

    }
}
