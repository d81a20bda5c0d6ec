/*
 * Shows a configuration's part choices as selectable rows of a title and a photo. Selecting a row
 * hands its ChooserEntry to every registered TypeListener. Glide request options are built once
 * per PhotoStyle in the static block. bindHolder applies the options for the catalog's
 * partsPhotoStyle, or loads the no-photo drawable with defaultPhotoOptions when the entry has no
 * item or its item has no photo.
 */
package com.talrerel.osmose.android.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.TypeListener;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository.ChooserEntry;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class PartChooserAdapter extends ItemAdapter<TypedItem> {
    /**
     * Static, so it is shared by all adapters. It holds one entry for each PhotoStyle value.
     */
    private static final Map<PhotoStyle, RequestOptions> photoOptions = Maps.newHashMap();
    private static final RequestOptions defaultPhotoOptions;
    private final Catalog catalog;
    public final Set<TypeListener> listeners = new HashSet<>();

    static {
        for (PhotoStyle photoStyle : PhotoStyle.values()) {
            // Each style's base options are loaded at 0.75 of the target size, show the no-photo
            // drawable while loading and show the error drawable if loading fails.
            photoOptions.put(photoStyle, PhotoUtils.getRequestOptions(photoStyle).sizeMultiplier(0.75f).placeholder(R.drawable.placeholder_no_photo).error(R.drawable.placeholder_photo_error));
        }
        // Plain fit-center options, used only to load the no-photo drawable itself.
        defaultPhotoOptions = PhotoUtils.getRequestOptions(PhotoStyle.FIT_CENTER);
    }

    public PartChooserAdapter(Fragment fragment, Configuration configuration) {
        super(fragment);
        // The catalog is read once here, so bindHolder uses this catalog's photo style for every
        // row.
        this.catalog = configuration.furniture().catalog();
    }

    @Override
    public final boolean canSelectItem(TypedItem typedItem, int position) {
        for (TypeListener onType : this.listeners) {
            // Assumes every item's value is a ChooserEntry. Listeners are called before the base
            // check, whatever it decides.
            onType.onType((ChooserEntry) typedItem.getValue());
        }
        return super.canSelectItem(typedItem, position);
    }

    /**
     * Extends the raw AbstractTypedItem, which is why value is cast to ChooserEntry on each use.
     */
    public final class PartChooserSectionItem extends AbstractTypedItem {
        public PartChooserSectionItem(boolean isFooter, int height) {
            super(isFooter, height);
        }

        public PartChooserSectionItem(ChooserEntry chooserEntry) {
            super(chooserEntry);
        }

        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createHolder(FlexibleAdapter adapter, View view) {
            return new PartChooserHolder(view, adapter);
        }

        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createValueHolder(FlexibleAdapter adapter, View view) {
            // Footer-style and value items both use the same holder and the same layout.
            return new PartChooserHolder(view, adapter);
        }

        @Override
        public final void bindHolder(FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder holder, int position, List list) {
            PartChooserHolder partChooserHolder = (PartChooserHolder) holder;
            // Reflect this position's selection on each bind so a reused row never shows an earlier selection.
            partChooserHolder.itemView.setActivated(PartChooserAdapter.this.isSelected(position));
            String text;
            Optional<String> optional;
            RequestBuilder<Drawable> requestBuilder;
            // An entry with no item gets an empty title and no photo, so it falls through to the
            // placeholder load below.
            if (((ChooserEntry) value).item.isPresent()) {
                text = ((ChooserEntry) value).item.get().text();
                optional = ((ChooserEntry) value).item.get().photo();
            } else {
                text = "";
                optional = Optional.absent();
            }
            partChooserHolder.title.setText(text);
            if (optional.isPresent()) {
                // photoOptions has an entry for every PhotoStyle value, so a non-null
                // partsPhotoStyle always finds options.
                requestBuilder = PartChooserAdapter.this.requestManager(partChooserHolder.photo.getContext()).load(optional.get()).apply(PartChooserAdapter.photoOptions.get(PartChooserAdapter.this.catalog.partsPhotoStyle()));
                partChooserHolder.photo.set(PhotoUtils.applyPhotoStyle(requestBuilder, partChooserHolder.photo, PartChooserAdapter.this.catalog.partsPhotoStyle(), false));
                return;
            }
            // Explicitly loads the placeholder when there is no photo, which replaces any image a
            // reused row was still showing.
            partChooserHolder.photo.set(PartChooserAdapter.this.requestManager(partChooserHolder.photo.getContext()).load(Integer.valueOf(R.drawable.placeholder_no_photo)).apply(PartChooserAdapter.defaultPhotoOptions));
        }

        @Override
        public final int getLayoutResId() {
            return R.layout.item_part_chooser_section;
        }
    }

    public static final class PartChooserHolder extends ExpandableViewHolder {
        private TalrerelImageView photo;
        private TextView title;

        public PartChooserHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, false);
            this.title = (TextView) view.findViewById(R.id.item_part_chooser_title);
            this.photo = (TalrerelImageView) view.findViewById(R.id.item_chooser_photo);
        }
    }
}
