package com.talrerel.osmose.android.adapters;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

/**
 * Updates the search string item of the holder when its text changes.
 */
final class SearchStringHolder$1 implements TextWatcher {
    final PartChooserBase.SearchStringHolder holder;

    SearchStringHolder$1(final PartChooserBase.SearchStringHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    /**
     * Only this callback acts, once per edit, so every keystroke reaches the search listener.
     */
    @Override
    public final void afterTextChanged(final Editable s) {
        // The item is looked up from the holder on every edit rather than captured once.
        final SearchItem searchItem = (SearchItem) ((TypedItem) (this.holder.partChooser.getItem(this.holder.getFlexibleAdapterPosition()))).getValue();
        // A null item or one that is not a string search item is left untouched.
        if (searchItem != null && searchItem.type().equals(SearchItem.SearchItemType.STRING)) {
            final SearchItemString searchStringItem = (SearchItemString) searchItem;
            // The item is updated first and the model reads the value back from it. The listener
            // is told last, so it sees the new string.
            searchStringItem.setValue(Optional.of(s.toString()));
            this.holder.partChooser.searchModel.setSearchString(searchStringItem.value());
            this.holder.partChooser.searchListener.onSearchChanged();
        }
    }
}
