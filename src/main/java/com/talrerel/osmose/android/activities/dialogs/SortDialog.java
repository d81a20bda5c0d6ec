package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.talrerel.osmose.android.listeners.result.SortListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dialog allowing users to choose a sort method.
 */
public final class SortDialog extends BaseDialogFragment {

    /**
     * Listener invoked when a sort method is selected.
     */
    public SortListener listener;

    /**
     * Set by SortClickListener when a row is tapped. It stays null until then, so confirming
     * without a tap reports no sort, even though the current method is shown checked.
     */
    String selectedItem;

    /**
     * @param dialogType
     *         data identifying the dialog.
     * @param title
     *         dialog title.
     * @param positiveText
     *         positive button text.
     * @param itemsToDisplay
     *         items (sort methods) to display within the dialog.
     * @param defaultSelectedItem
     *         current sort method (will be highlighted according to it).
     * @return brand new instance of {@link SortDialog}.
     */
    public static SortDialog newInstance(Serializable dialogType, String title, String positiveText,
            ArrayList<String> itemsToDisplay, String defaultSelectedItem) {
        final SortDialog dialog = new SortDialog();
        final Bundle b = new Bundle();
        b.putSerializable("DialogKey", dialogType);
        b.putBoolean("DestructiveModeKey", false);
        b.putString("TitleKey", title);
        b.putString("PositiveTextKey", positiveText);
        b.putSerializable("SORT_ITEMS_KEY", itemsToDisplay);
        // indexOf gives -1 when the default is not in the list; the single-choice list then opens
        // with no row checked.
        b.putInt("SELECTED_ITEM_KEY", itemsToDisplay.indexOf(defaultSelectedItem));
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    protected void configureBuilder(final AlertDialog.Builder builder) {
        // Unchecked cast; newInstance always stores an ArrayList<String> under this key.
        final ArrayList<String> items = (ArrayList<String>) getArguments().getSerializable(
                "SORT_ITEMS_KEY");
        builder.setSingleChoiceItems(
                items.toArray(new String[items.size()]),
                getArguments().getInt("SELECTED_ITEM_KEY", 0),
                SortClickListener.create(this, items));
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listener = null;
    }

    @Override
    protected boolean confirm() {
        // Without a listener or a tapped row the dialog still confirms, but no sort is reported.
        if (listener != null && selectedItem != null) {
            listener.onSort(selectedItem);
        }
        return super.confirm();
    }

}
