/*
 * Binds the furniture description screen: it keeps the recycler, photo and background views
 * between onAttach and onDetach, fills the album row's pager while remembering the last page,
 * shifts the photo for a parallax effect and builds the details rows. fillDetails first returns
 * every tagged row of both containers to a per-type pool, then takes rows from that pool, or
 * inflates new ones when a type's list is empty. Rows are split over one column in portrait or two
 * in landscape. The pool's lists and inflation context exist only between onAttach and onDetach,
 * so all filling must happen in that window.
 */
package com.talrerel.osmose.android.activities.description;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.adapters.DescriptionAdapter;
import com.talrerel.osmose.android.adapters.PhotoPagerAdapter;
import com.talrerel.osmose.android.listeners.NameCountListener;
import com.talrerel.osmose.android.catalog.listeners.ConfigurationView;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureDynamicField;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class DescriptionDetailsFragment extends ViewPresenter {

    /* package-private */ TalrerelImageView backgroundView;
    /* package-private */ TalrerelImageView photoView;
    /* package-private */ RecyclerView recyclerView;
    /**
     * The pool's per-type lists exist only between onAttach and onDetach. Calling fillDetails
     * outside that window finds no list for a type and fails on the first pool access.
     */
    private final DetailsViewPool viewPool = new DetailsViewPool();
    /**
     * Written by AlbumPageListener whenever it receives a page
     * index.
     */
    int pageIndex;
    /**
     * Created on the first fillAlbum and then reused for every album row this fragment binds.
     */
    private AlbumPageListener pageChangeListener;

    /**
     * Rebinds one recycler row; nothing happens if no adapter is set yet. recyclerView is only set
     * between onAttach and onDetach.
     */
    void updateAdapterPosition(final int recyclerPosition) {
        final ItemAdapter adapter = (ItemAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(recyclerPosition);
        }
    }

    /**
     * Shows the furniture's album photos in the row's pager, on the page last shown. The listener
     * receives the photo selected by the user with its position.
     */
    void fillAlbum(
            final DescriptionAdapter.AlbumViewHolder albumViewHolder,
            final Context context,
            final Furniture furniture,
            final NameCountListener selectionListener) {
        // A new adapter per bind makes the pager show the furniture passed in, never photos left
        // from an earlier bind.
        final PhotoPagerAdapter albumAdapter = new PhotoPagerAdapter();
        albumAdapter.addPhotos(furniture.albumPhotos());
        albumAdapter.addSelectionListener(selectionListener);
        albumViewHolder.albumPager.setAdapter(albumAdapter);
        // Restores the page last reported by AlbumPageListener without animation, for example when
        // the row is bound again after scrolling; pageIndex starts at 0.
        albumViewHolder.albumPager.setCurrentItem(pageIndex, false);
        if (pageChangeListener == null) {
            pageChangeListener = new AlbumPageListener(this);
        }
        // Removing before adding keeps the one shared listener registered only once when the same
        // pager is bound repeatedly.
        albumViewHolder.albumPager.removeOnPageChangeListener(pageChangeListener);
        albumViewHolder.albumPager.addOnPageChangeListener(pageChangeListener);
    }

    void applyParallax(final int dy) {
        if (photoView.getVisibility() != View.GONE) {
            // Half the scroll distance moves the photo, clamped at 0 so it never drops below its
            // resting place: from -10, dy 30 gives -25, while dy -40 gives 10, which becomes 0.
            final float parallaxValue = photoView.getTranslationY() - dy / 2f;
            photoView.setTranslationY(Math.min(parallaxValue, 0.0F));
        }
    }

    static ViewGroup pickContainer(
            final DescriptionAdapter.DetailsViewHolder detailsViewHolder,
            final int divider,
            final int i) {
        // Items numbered up to divider go to the first container, later ones to the second: with
        // divider 3, item 3 goes first and item 4 second.
        return i <= divider ? detailsViewHolder.buttonsContainer1 : detailsViewHolder.buttonsContainer2;
    }

    /**
     * Rebuilds the more-info rows from the draft's furniture; it reads the configuration directly,
     * so the draft must have one.
     */
    final void fillDetails(
            final DescriptionAdapter.MoreInfoViewHolder holder, final Context context,
            final ConfigurationView configurationView) {
        // Return the current rows to the pool
        for (int i = holder.moreInfoContainer.getChildCount() - 1; i >= 0; i--) {
            final View child = holder.moreInfoContainer.getChildAt(i);
            // Untagged children did not come from the pool and are simply dropped by
            // removeAllViews; a tag of another class is skipped by the catch.
            if (child.getTag() != null) {
                try {
                    DetailsViewPool.ItemHolder itemHolder = (DetailsViewPool.ItemHolder) child.getTag();
                    // The row goes back on its type's list so later rows of the same type reuse it
                    // instead of inflating.
                    viewPool.viewsByType.get(itemHolder.type).add(itemHolder);
                } catch (ClassCastException ignored) {

                }
            }
        }
        // Pooled rows must lose their parent here before being added again, since Android rejects
        // adding a view that still has a parent.
        holder.moreInfoContainer.removeAllViews();
        // The second container gets the same treatment, so rows from both columns return to the
        // shared pool.
        for (int i = holder.moreInfoContainer2.getChildCount() - 1; i >= 0; i--) {
            final View child = holder.moreInfoContainer2.getChildAt(i);
            if (child.getTag() != null) {
                try {
                    DetailsViewPool.ItemHolder itemHolder = (DetailsViewPool.ItemHolder) child.getTag();
                    viewPool.viewsByType.get(itemHolder.type).add(itemHolder);
                } catch (ClassCastException ignored) {
                }
            }
        }
        holder.moreInfoContainer2.removeAllViews();

        // True gives two columns; false keeps every row in the first container and hides the
        // second.
        final boolean isLandscape = context.getResources().getBoolean(R.bool.is_landscape);
        final Furniture furniture = configurationView.getDraft().configuration.furniture();
        Optional<File> symbolsFontPath;
        try {
            // An IOException leaves the font absent, and setFont then receives null.
            symbolsFontPath = FileCache.cacheFile(furniture.catalog().symbolsFontUrl(), true);
        } catch (IOException ignored) {
            symbolsFontPath = Optional.absent();
        }
        int itemCount = 0;
        // Half the details count rounded up: 7 details give 4, so in landscape items 1 to 4 go
        // left and 5 to 7 right.
        int itemRatio = (int) Math.ceil((double) furniture.detailsCount() / 2);
        if (furniture.hasX()) {
            // ++itemCount numbers only rows actually added, so the columns are balanced only when
            // detailsCount equals that number.
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addRow(inflationContainer, furniture.catalog().xDimensionName() + " :", R.drawable.ic_dimen_x,
                    furniture.getXAsString(true), true);
        }
        if (furniture.hasZ()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addRow(inflationContainer, furniture.catalog().zDimensionName() + " :", R.drawable.ic_dimen_z,
                    furniture.getZAsString(true), true);
        }
        if (furniture.hasY()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addRow(inflationContainer, furniture.catalog().yDimensionName() + " :", R.drawable.ic_dimen_y,
                    furniture.getYAsString(true), true);
        }
        if (furniture.hasDiameter()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addRow(inflationContainer, context.getString(R.string.furniture_diameter), R.drawable.ic_diameter,
                    furniture.diameterAsString(true), true);
        }
        if (furniture.hasVolume()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addRow(inflationContainer, context.getString(R.string.furniture_volume), R.drawable.ic_volume,
                    furniture.volumeAsString(true), true);
        }
        if (furniture.hasWeight()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addRow(inflationContainer, context.getString(R.string.furniture_weight), R.drawable.ic_weight,
                    furniture.weightAsStringWithUnit(), true);
        }
        if (furniture.hasMaxLoad()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addRow(inflationContainer, context.getString(R.string.furniture_max_load), R.drawable.ic_max_load,
                    furniture.maxLoadAsString(true), true);
        }
        // Symbols use their own pool type because ItemHolder prepares SYMBOLS value views
        // differently from BASIC ones.
        if (furniture.hasSymbols()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            final String label = context.getString(R.string.furniture_symbols);
            final Optional<String> symbols = furniture.symbols();
            final DetailsViewPool.ItemHolder itemHolder;
            // Takes the first pooled SYMBOLS row, or inflates a new one when none is left.
            if (viewPool.viewsByType.get(DetailsViewPool.ItemType.SYMBOLS).isEmpty()) {
                View view = LayoutInflater.from(viewPool.context).inflate(DetailsViewPool.ItemType.SYMBOLS.viewId,
                        inflationContainer, false);
                itemHolder = new DetailsViewPool.ItemHolder(view, DetailsViewPool.ItemType.SYMBOLS);
            } else {
                itemHolder = viewPool.viewsByType.get(DetailsViewPool.ItemType.SYMBOLS).remove(0);
            }
            itemHolder.labelView.setText(label);
            itemHolder.valueView.setText(symbols.orNull());
            itemHolder.valueView.setFont(symbolsFontPath.orNull());
            inflationContainer.addView(itemHolder.root);
        }
        if (furniture.hasSize()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            // The optional-row path passes icon 0, which clears any icon a reused BASIC row still
            // shows.
            addOptionalRow(inflationContainer, context.getString(R.string.furniture_size), furniture.size(), false);
        }
        if (furniture.hasColors()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addOptionalRow(inflationContainer, context.getString(R.string.furniture_colors), furniture.colors(), false);
        }
        if (furniture.hasMaterials()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            addOptionalRow(inflationContainer, context.getString(R.string.furniture_materialss), furniture.materials(), false);
        }
        if (furniture.hasParcelCount()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            // The parcel count is shown with the numeric font.
            addOptionalRow(inflationContainer, context.getString(R.string.furniture_parcel_count),
                    Optional.of(Integer.toString(furniture.parcelCount())), true);
        }
        // Sorts the dynamic fields into their natural order, so they are listed the same way on
        // every fill.
        Collections.sort(furniture.dynamicFields());
        for (FurnitureDynamicField furnitureDynamicField : furniture.dynamicFields()) {
            final ViewGroup inflationContainer = pickContainer(holder, isLandscape, itemRatio, ++itemCount);
            final String name = furnitureDynamicField.name();
            final Optional<String> iconSymbol = furnitureDynamicField.icon();
            final String value = furnitureDynamicField.valueAsString();
            final boolean numeric = furnitureDynamicField.isNumeric();
            final DetailsViewPool.ItemHolder itemHolder;
            if (viewPool.viewsByType.get(DetailsViewPool.ItemType.TEXT_ICON).isEmpty()) {
                View view = LayoutInflater.from(viewPool.context).inflate(DetailsViewPool.ItemType.TEXT_ICON.viewId,
                        inflationContainer, false);
                itemHolder = new DetailsViewPool.ItemHolder(view, DetailsViewPool.ItemType.TEXT_ICON);
            } else {
                itemHolder = viewPool.viewsByType.get(DetailsViewPool.ItemType.TEXT_ICON).remove(0);
            }
            // A reused TEXT_ICON row may still show an earlier icon, so the icon view is hidden
            // explicitly when this field has none.
            if (iconSymbol.isPresent()) {
                itemHolder.iconView.setFont(symbolsFontPath.orNull());
                itemHolder.iconView.setText(iconSymbol.get());
                itemHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.iconView.setVisibility(View.GONE);
            }
            itemHolder.labelView.setText(name);
            setNumericFont(itemHolder.valueView, numeric);
            itemHolder.valueView.setText(value);
            inflationContainer.addView(itemHolder.root);
        }

        // The middle view and the second column are shown only in landscape, matching the split
        // made by pickContainer.
        if (isLandscape) {
            holder.moreInfoContainer2.setVisibility(View.VISIBLE);
            holder.middle.setVisibility(View.VISIBLE);
        } else {
            holder.moreInfoContainer2.setVisibility(View.GONE);
            holder.middle.setVisibility(View.GONE);
        }
    }

    private static ViewGroup pickContainer(
            final DescriptionAdapter.MoreInfoViewHolder moreInfoViewHolder, final boolean isLandscape,
            final int ratio, final int i) {
        // In landscape, rows numbered above ratio go to the second container; in portrait every
        // row goes to the first.
        return isLandscape && i > ratio ? moreInfoViewHolder.moreInfoContainer2 : moreInfoViewHolder.moreInfoContainer;
    }

    private void addOptionalRow(final ViewGroup container, final String label, final Optional<String> value,
                                final boolean isNumeric) {
        // An absent value becomes null, which a TextView shows as empty text.
        addRow(container, label, 0, value.orNull(), isNumeric);
    }

    private void addRow(final ViewGroup container, final String label, final int iconId, final String value,
                        final boolean isNumeric) {
        final DetailsViewPool.ItemHolder itemHolder;
        // Reuses the first pooled BASIC row, or inflates one with the container as layout parent
        // without attaching it.
        if (viewPool.viewsByType.get(DetailsViewPool.ItemType.BASIC).isEmpty()) {
            View view = LayoutInflater.from(viewPool.context).inflate(DetailsViewPool.ItemType.BASIC.viewId, container,
                    false);
            itemHolder = new DetailsViewPool.ItemHolder(view, DetailsViewPool.ItemType.BASIC);
        } else {
            itemHolder = viewPool.viewsByType.get(DetailsViewPool.ItemType.BASIC).remove(0);
        }
        itemHolder.labelView.setText(label);
        // Resource id 0 means no drawable, so rows without an icon lose any icon left from reuse.
        itemHolder.labelView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        setNumericFont(itemHolder.valueView, isNumeric);
        itemHolder.valueView.setText(value);
        container.addView(itemHolder.root);
    }

    private static void setNumericFont(final TalrerelTextView textView, final boolean isNumeric) {
        final Resources resources = textView.getResources();
        // Resolves a font name from string resources: the numeric font for numbers and the general
        // font for other text.
        textView.setFont(resources
                .getString(isNumeric
                        ? R.string.font_numeric
                        : R.string.font_general));
    }

    @Override
    public final void onAttach(final View view, final Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_description_recycler);
        photoView = (TalrerelImageView) view.findViewById(R.id.fragment_description_photo);
        backgroundView = (TalrerelImageView) view.findViewById(R.id.fragment_description_background);

        viewPool.context = view.getContext();
        // Gives every ItemType an empty list; fillDetails reads these lists without checking for
        // null.
        for (DetailsViewPool.ItemType type : DetailsViewPool.ItemType.values()) {
            viewPool.viewsByType.put(type, Lists. <DetailsViewPool.ItemHolder>newArrayList());
        }
    }

    @Override
    public final void onDetach() {
        // Drops the context and pooled rows so they are not held beyond the view's lifetime; no
        // filling may run after this.
        viewPool.context = null;
        viewPool.viewsByType.clear();
        recyclerView = null;
        photoView = null;
        backgroundView = null;
    }

    /* package-private */ static final class DetailsViewPool {
        /**
         * Holds one list of reusable rows per ItemType. The lists are created in onAttach.
         */
        private final Map<ItemType, List<ItemHolder>> viewsByType = Maps.newHashMap();
        /**
         * Used to inflate new rows; set in onAttach and null after onDetach.
         */
        private Context context;

        /* package-private */enum ItemType {
            /**
             * BASIC and SYMBOLS share one layout but are pooled apart, because their value views
             * are set up differently.
             */
            BASIC(R.layout.fragment_description_details_moreinfo_item_basic),
            SYMBOLS(R.layout.fragment_description_details_moreinfo_item_basic),
            TEXT_ICON(R.layout.fragment_description_details_moreinfo_item_text_icon);

            private final int viewId;

            ItemType(final int viewId) {
                this.viewId = viewId;
            }
        }

        /**
         * Wraps one row and tags its root with itself, which is how fillDetails finds pooled rows
         * when clearing the containers.
         */
        static final class ItemHolder {
            public final View root;
            public final ItemType type;
            private final TalrerelTextView iconView;
            private final TalrerelTextView labelView;
            private final TalrerelTextView valueView;

            private ItemHolder(final View root, final ItemType type) {
                this.type = type;
                this.root = root;
                this.root.setTag(this);

                iconView = (TalrerelTextView) root.findViewById(R.id.fragment_description_details_moreinfo_icon);
                labelView = (TalrerelTextView) root.findViewById(R.id.fragment_description_details_moreinfo_label);
                valueView = (TalrerelTextView) root.findViewById(R.id.fragment_description_details_moreinfo_value);

                // Symbol views are marked for symbols and sized from the item height dimension;
                // this is done once, so rows keep it across reuse.
                if (type == ItemType.SYMBOLS) {
                    this.valueView.setIsForSymbols(true);
                    this.valueView.setTextSize(root.getResources().getDimensionPixelOffset(
                            R.dimen.furniture_description_details_item_height));
                } else if (type == ItemType.TEXT_ICON) {
                    this.iconView.setIsForSymbols(true);
                    this.iconView.setTextSize(root.getResources().getDimensionPixelOffset(
                            R.dimen.furniture_description_details_item_height));
                }
            }
        }
    }
}
