/*
 * Turns the chooser's rows into one flat adapter list and applies every click or text edit to the
 * shared search object, then asks the listener to refresh its count. setItems flattens each
 * MULTIPLE title row with its tag rows; canSelectItem toggles a tag or opens a title; bindHolder
 * draws each row from its search item's current state. The title rows and the tag rows share the
 * search object and the expanded flag of the MULTIPLE item, so a change to either is followed by a
 * redraw of the whole list. While search is null, clicks change nothing, and text edits reach only
 * the row's own item.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemBasic;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultipleSubItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Search list of a part chooser: tags to tick, grouped under their title for MULTIPLE items, and
 * text fields. Every change is written into the search and the listener is told, so it can count
 * the matching items again.
 */
public final class PartChooserBase extends ItemAdapter<TypedItem> {

    /** Told after every change of the search. */
    public interface Listener {
        void refreshSearchCount();
    }

    public final Listener presenter;
    /** The search edited by this list; null until the presenter has one. */
    public SearchValueByIds search;

    public PartChooserBase(final Fragment fragment, final Listener presenter) {
        super(fragment);
        this.presenter = presenter;
        // The list keeps the order it is given: search items compare by position only.
        comparator = Optional.of((left, right) -> 0);
    }

    /**
     * Shows the given rows; the sub items of a MULTIPLE row follow it.
     */
    public final void setItems(final List<TypedItem> rows) {
        // Example: rows [A, M with tags s1 and s2, B] become [A, M, s1, s2, B]. Tags are listed
        // even when M is closed; bindHolder hides them.
        final List<TypedItem> flat = Lists.newArrayList();
        for (final TypedItem row : rows) {
            flat.add(row);
            if (row instanceof MultipleSearchItem) {
                flat.addAll(((MultipleSearchItem) row).subItems);
            }
        }
        updateItems(flat);
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    /**
     * A click on a tag ticks or unticks it in the search; a click on a MULTIPLE title opens or closes
     * its tags.
     */
    @Override
    public final boolean canSelectItem(final TypedItem row, final int position) {
        final SearchItem item = (SearchItem) row.getValue();
        // With no search yet, a click does nothing. The method returns false in every case.
        if (search != null) {
            switch (item.type()) {
                case BASIC: {
                    final SearchItemBasic basic = (SearchItemBasic) item;
                    if (basic.isSelected()) {
                        // The tag is added or removed within the group at basic.position.
                        // loadSelection then reads the group's selected ids back from the search,
                        // so the row shows what the search holds rather than a flipped flag.
                        search.removeTag(basic.position, basic.tag().id());
                    } else {
                        search.addTag(basic.position, basic.tag().id());
                    }
                    basic.loadSelection(search.selectedTagIdsForGroup(basic.position));
                    // Only this row changes its look, so only this row is redrawn.
                    notifyItemChanged(position);
                    presenter.refreshSearchCount();
                    break;
                }
                case MULTIPLE_SUBITEM: {
                    final SearchItemMultipleSubItem subItem = (SearchItemMultipleSubItem) item;
                    // The parent item changes both the tag and the search. The whole list is
                    // redrawn because the parent's title row also shows the count of selected
                    // tags.
                    subItem.parent().setSelected(subItem.tag(), !subItem.isSelected(), search);
                    notifyDataSetChanged();
                    presenter.refreshSearchCount();
                    break;
                }
                case MULTIPLE: {
                    final SearchItemMultiple multiple = (SearchItemMultiple) item;
                    // Opening or closing changes the visibility of each tag row, which is worked
                    // out in bindHolder, so every row is redrawn. The search is unchanged, so no
                    // count refresh is needed.
                    multiple.setExpanded(!multiple.isExpanded());
                    notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Title row of a MULTIPLE item, holding one row per tag.
     */
    public static final class MultipleSearchItem extends AbstractTypedItem<SearchItem, SearchHolder> {
        /**
         * Filled by addSubItem and read by setItems, which places these rows right after the
         * title.
         */
        private final List<SearchItemHolder> subItems = Lists.newArrayList();

        public MultipleSearchItem(final SearchItem item) {
            super(item);
        }

        public final void addSubItem(final SearchItemHolder subItem) {
            subItems.add(subItem);
        }

        @Override
        public final SearchHolder createHolder(final FlexibleAdapter adapter, final View view) {
            return new SearchHolder(view, adapter);
        }

        @Override
        public final SearchHolder createValueHolder(final FlexibleAdapter adapter, final View view) {
            return new SearchHolder(view, adapter);
        }

        @Override
        public final void bindHolder(final FlexibleAdapter adapter, final SearchHolder holder, final int position,
                                     final List payloads) {
            // Example: a label "Color" with two tags selected shows "Color (2)"; with none
            // selected it shows "Color".
            final SearchItemMultiple item = (SearchItemMultiple) value;
            final int count = item.selectedItemsCount();
            holder.title.setText(count > 0 ? item.label() + " (" + count + ")" : item.label());
        }

        @Override
        public final int getLayoutResId() {
            return R.layout.item_part_chooser_search_tag;
        }
    }

    /**
     * Row of a tag, a tag of a MULTIPLE item, a separator or a text field.
     */
    public final class SearchItemHolder extends AbstractTypedItem<SearchItem, FlexibleViewHolder> {
        private final MultipleSearchItem parent;

        public SearchItemHolder(final SearchItem item, final MultipleSearchItem parent) {
            super(item);
            this.parent = parent;
        }

        @Override
        public final FlexibleViewHolder createHolder(final FlexibleAdapter adapter, final View view) {
            return new SearchHolder(view, adapter);
        }

        @Override
        public final FlexibleViewHolder createValueHolder(final FlexibleAdapter adapter, final View view) {
            // Only text rows get a holder with an input field; every other kind uses the title
            // holder.
            return value.type() == SearchItem.SearchItemType.STRING
                ? new SearchStringHolder(view, adapter, PartChooserBase.this)
                : new SearchHolder(view, adapter);
        }

        @Override
        public final void bindHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder, final int position,
                                     final List payloads) {
            switch (value.type()) {
                case BASIC:
                    ((SearchHolder) holder).title.setText(value.label());
                    holder.itemView.setActivated(((SearchItemBasic) value).isSelected());
                    break;
                case MULTIPLE_SUBITEM: {
                    final SearchItemMultipleSubItem subItem = (SearchItemMultipleSubItem) value;
                    ((SearchHolder) holder).title.setText(subItem.tag().name());
                    holder.itemView.setActivated(subItem.isSelected());
                    // The tags of a closed MULTIPLE item are not shown.
                    holder.itemView.setVisibility(parent == null || ((SearchItemMultiple) parent.value).isExpanded()
                        ? View.VISIBLE : View.GONE);
                    break;
                }
                case STRING: {
                    final SearchStringHolder stringHolder = (SearchStringHolder) holder;
                    final Optional<String> text = ((SearchItemString) value).value();
                    stringHolder.input.setHint(value.label());
                    // setText fires the TextWatcher, which would write the text back into the
                    // search and refresh the count. Comparing first avoids a redundant write and
                    // keeps the cursor still while the user types.
                    if (!stringHolder.input.getText().toString().equals(text.or(""))) {
                        stringHolder.input.setText(text.or(""));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public final int getLayoutResId() {
            // The MULTIPLE title rows also use the tag layout.
            switch (value.type()) {
                case STRING:
                    return R.layout.item_part_chooser_search_string;
                case SEPARATOR:
                    return R.layout.item_part_chooser_search_separator;
                default:
                    return R.layout.item_part_chooser_search_tag;
            }
        }
    }

    /** Holder of a tag or title row. */
    public static final class SearchHolder extends FlexibleViewHolder {
        final TextView title;

        public SearchHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            title = (TextView) view.findViewById(R.id.item_part_chooser_search_title);
        }
    }

    /** Holder of a text field: each edit is written into the search. */
    public static final class SearchStringHolder extends FlexibleViewHolder {
        final PartChooserBase partChooser;
        final EditText input;

        public SearchStringHolder(final View view, final FlexibleAdapter adapter, final PartChooserBase partChooser) {
            super(view, adapter);
            this.partChooser = partChooser;
            input = (EditText) view.findViewById(R.id.item_part_chooser_search_input);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                }

                @Override
                public final void afterTextChanged(final Editable s) {
                    // The holder is recycled across rows, so the item is looked up at the holder's
                    // current position. The type check guards against a non-text row at that
                    // position.
                    final SearchItem searchItem = (SearchItem) SearchStringHolder.this.partChooser.getItem(SearchStringHolder.this.getFlexibleAdapterPosition()).getValue();
                    if (searchItem != null && searchItem.type().equals(SearchItem.SearchItemType.STRING)) {
                        final SearchItemString searchStringItem = (SearchItemString) searchItem;
                        // Clearing the field stores a present empty string, not an absent value.
                        searchStringItem.setValue(Optional.of(s.toString()));
                        // Without a search, the text is kept only on the item and no count refresh
                        // is asked for.
                        if (SearchStringHolder.this.partChooser.search != null) {
                            SearchStringHolder.this.partChooser.search.setSearchString(searchStringItem.value());
                            SearchStringHolder.this.partChooser.presenter.refreshSearchCount();
                        }
                    }
                }
            });
        }
    }
}
