/*
 * Turns ConfigurationRecapItem values into recycler rows for a configuration recap. Each RecapItem
 * picks its layout from its recap type and, for cart items, from the type of the wrapped
 * configuration item. createValueHolder then builds a RecapViewHolder that looks up only the views
 * that layout holds, and bindHolder fills them from the item. Photo request options are built once
 * per PhotoStyle in a static map, while the furniture and parts styles are chosen per adapter from
 * the recapped furniture's catalog and category. Furniture rows send variant changes and datasheet
 * taps to the ConfigurationListener given at construction.
 */
package com.talrerel.osmose.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.navigation.ConfigurationRecapItem;
import com.talrerel.osmose.android.listeners.ConfigurationListener;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.FurnitureVariantSpinner;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem.Usage;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;
import java.util.Map;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class RecapAdapter extends ItemAdapter<RecapAdapter.RecapItem> {
    /**
     * Recap view holder class.
     */
    public static final class RecapViewHolder extends ExpandableViewHolder {
        /**
         * Default initializer.
         * @param view    The item view.
         * @param adapter The adapter.
         */
        public RecapViewHolder(final View view, final FlexibleAdapter adapter) {
            // Looks up no views, so every view field stays null; only holders built by the typed
            // constructors below can be bound.
            super(view, adapter);
        }

        /**
         * Advanced initializer, which makes it easier to wire up view and layout.
         * @param view    A view that contains all of the UI elements associated to that holder.
         * @param type This holder type.
         * @param adapter The adapter.
         */
        public RecapViewHolder(
                final View view,
                final ProjectRecapView.ProjectRecapDetailType type,
                FlexibleAdapter adapter
        ) {
            // The basic constructor runs first, and the switch then decides which ids to look up;
            // any field a case does not assign stays null, and bindHolder must only touch the
            // fields its matching case assigned.
            this(view, adapter);
            switch (type) {
                // Accessories and shades share the item_recap_part layout, so they look up the
                // same views, including the quantity view that no other type has.
                case ACCESSORY:
                case SHADE:
                    titleView = view.findViewById(R.id.item_recap_title);
                    priceView = view.findViewById(R.id.item_recap_price);
                    detailsView = view.findViewById(R.id.item_recap_details);
                    descriptionView = view.findViewById(R.id.item_recap_description);
                    photoView = view.findViewById(R.id.item_recap_photo);
                    quantityView = view.findViewById(R.id.item_recap_quantity);
                    break;
                // Header layouts hold only a title and a price, so these are the only fields a
                // header row may bind.
                case ACCESSORY_HEADER:
                    titleView = view.findViewById(R.id.item_recap_title);
                    priceView = view.findViewById(R.id.item_recap_price);
                    break;
                case SHADE_HEADER:
                    titleView = view.findViewById(R.id.item_recap_title);
                    priceView = view.findViewById(R.id.item_recap_price);
                    break;
                // Furniture rows add the variant layout, variant spinner and datasheet icon but
                // have no quantity view.
                case FURNITURE:
                    titleView = view.findViewById(R.id.item_recap_title);
                    detailsView = view.findViewById(R.id.item_recap_details);
                    descriptionView = view.findViewById(R.id.item_recap_description);
                    priceView = view.findViewById(R.id.item_recap_price);
                    photoView = view.findViewById(R.id.item_recap_photo);
                    variantLayout = view.findViewById(R.id.item_recap_furniture_variant_layout);
                    variantSpinner = view.findViewById(R.id.item_recap_furniture_variant_spinner);
                    iconView = view.findViewById(R.id.item_recap_icon);
                    break;
                // Any other detail type gets a holder with no views looked up.
                default:
                    break;
            }
        }

        /**
         * Initializer for the items that are not cart items; only EMPTY is supported.
         * @param view    A view that contains all of the UI elements associated to that holder.
         * @param type This holder type.
         * @param adapter The adapter.
         */
        public RecapViewHolder(
                final View view,
                final ConfigurationRecapItem.RecapItemType type,
                FlexibleAdapter adapter
        ) {
            this(view, adapter);
            // Only EMPTY is accepted; any other recap type throws IllegalStateException as soon as
            // the holder is built, which is why createValueHolder sends CART_ITEM values to the
            // detail-type constructor instead.
            switch (type) {
                case EMPTY:
                    break;
                default:
                    throw new IllegalStateException("RecapAdapter : unknow item type.");
            }
        }

        /**
         * The title of the recap item.
         */
        private TextView titleView;

        /**
         * The price of the recap item.
         */
        private TextView priceView;

        /**
         * The details of the recap item.
         */
        private TextView detailsView;

        /**
         * The description of the recap item.
         */
        private TextView descriptionView;

        /**
         * The photo of the recap item.
         */
        private TalrerelImageView photoView;

        /**
         * The furniture variant view of the recap item.
         */
        private View variantLayout;

        /**
         * The furniture variant spinner of the recap item.
         */
        private Spinner variantSpinner;

        /**
         * The icon view of the recap item, shown when the furniture has a datasheet.
         */
        private View iconView;

        /**
         * The quantity view of the recap item.
         */
        private TextView quantityView;
    }

    /**
     * Recap adapter item implementation.
     */
    public final class RecapItem extends AbstractTypedItem {
        /**
         * Standard AbstractTypedItem initializer.
         */
        public RecapItem(final ConfigurationRecapItem value) {
            // The value is stored by the base item and read back with casts to
            // ConfigurationRecapItem in every method below.
            super(value);
        }

        @Override
        public final int getLayoutResId() {
            // The layout is picked in two steps: first the recap type, then, for cart items, the
            // item type. For example, a CART_ITEM wrapping a SHADE gets item_recap_part, a
            // CART_ITEM wrapping an ACCESSORY_HEADER gets item_recap_header, and EMPTY gets
            // item_recap_empty. Any type not listed throws IllegalArgumentException.
            switch (((ConfigurationRecapItem) value).type) {
                case CART_ITEM:
                    switch (((ConfigurationRecapItem) value).item.getType()) {
                        case ACCESSORY:
                        case SHADE:
                            return R.layout.item_recap_part;
                        case FURNITURE:
                            return R.layout.item_recap_furniture;
                        case ACCESSORY_HEADER:
                        case SHADE_HEADER:
                            return R.layout.item_recap_header;
                        default:
                            throw new IllegalArgumentException(
                                    "Unsupported recap adapter item : " + ((ConfigurationRecapItem) value).item.getType()
                            );
                    }
                case EMPTY:
                    return R.layout.item_recap_empty;
                default:
                    throw new IllegalArgumentException("Unsupported recap adapter item : " + ((ConfigurationRecapItem) value).type);
            }
        }

        @Override
        public final eu.davidea.viewholders.FlexibleViewHolder createHolder(
                final FlexibleAdapter adapter,
                final View view
        ) {
            // The header-only holder is built with the basic constructor, so none of its view
            // fields are set.
            return new RecapViewHolder(view, adapter);
        }

        @Override
        public final void bindHolder(
                final FlexibleAdapter adapter,
                final FlexibleViewHolder holder,
                final int position,
                final List payloads
        ) {
            final RecapViewHolder recapHolder = (RecapViewHolder) holder;
            // EMPTY rows bind nothing; their layout has no fields to fill.
            if (((ConfigurationRecapItem) value).type == ConfigurationRecapItem.RecapItemType.CART_ITEM) {
                // The context comes from the title view, which every cart-item layout looks up.
                final Context context = recapHolder.titleView.getContext();
                switch (((ConfigurationRecapItem) value).item.getType()) {
                    case ACCESSORY:
                    case SHADE:
                        final ConfigurationViewPart part = (ConfigurationViewPart) ((ConfigurationRecapItem) value).item;
                        recapHolder.titleView.setText(part.name(Usage.RECAP));
                        // The details text joins the reference and the unit details with "<br/>"
                        // only when both exist. For example, reference "A1" with unit details "2
                        // m" gives "A1<br/>2 m", only one of them gives just that one, and neither
                        // gives an empty string, which hides the details view below.
                        final StringBuilder complement = new StringBuilder(50);
                        if (part.hasReference()) {
                            complement.append(part.reference(Usage.RECAP));
                        }
                        if (part.hasUnitDetails()) {
                            if (complement.length() > 0) {
                                complement.append("<br/>");
                            }
                            complement.append(part.unitDetails(Usage.RECAP));
                        }
                        recapHolder.detailsView.setText(complement.toString());
                        if (complement.length() > 0) {
                            recapHolder.detailsView.setVisibility(View.VISIBLE);
                        } else {
                            recapHolder.detailsView.setVisibility(View.GONE);
                        }
                        // The quantity is always set for parts, since only the part layout has a
                        // quantity view.
                        recapHolder.quantityView.setText(part.quantity(Usage.RECAP));
                        if (part.hasDescription()) {
                            recapHolder.descriptionView.setText(part.description(Usage.RECAP));
                            recapHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // The text is cleared along with hiding it, so a recycled holder does
                            // not keep a previous part's description.
                            recapHolder.descriptionView.setVisibility(View.GONE);
                            recapHolder.descriptionView.setText(null);
                        }
                        // The part decides on its own whether its price is shown; when it is not,
                        // the text is cleared and the view removed from layout.
                        if (part.displayPartPrice()) {
                            recapHolder.priceView.setVisibility(View.VISIBLE);
                            recapHolder.priceView.setText(part.price(Usage.RECAP));
                        } else {
                            recapHolder.priceView.setText(null);
                            recapHolder.priceView.setVisibility(View.GONE);
                        }
                        if (part.hasPhoto()) {
                            // The part photo url is resolved through FileCache.resolvePath and
                            // loaded with the options precomputed for partsStyle;
                            // PhotoUtils.applyPhotoStyle then adapts the request to the style and
                            // the target view before it is handed to the view.
                            RequestBuilder<Drawable> requestBuilder = RecapAdapter.this.requestManager(context).load(FileCache.resolvePath(part.photo().get().url())).apply(optionsByStyle.get(partsStyle));
                            recapHolder.photoView.set(PhotoUtils.applyPhotoStyle(
                                    requestBuilder,
                                    recapHolder.photoView,
                                    partsStyle,
                                    false
                            ));
                        } else {
                            // Without a photo the placeholder resource is set directly and no
                            // request is started.
                            recapHolder.photoView.setImageResource(R.drawable.placeholder_no_photo);
                        }
                        break;
                    // Header rows touch only the title and price views, matching the fields the
                    // header case of the holder constructor sets.
                    case ACCESSORY_HEADER:
                        final ConfigurationViewAccessoryHeader accessoryHeader = (ConfigurationViewAccessoryHeader) ((ConfigurationRecapItem) value).item;
                        recapHolder.titleView.setText(accessoryHeader.title(Usage.RECAP));
                        if (accessoryHeader.displayPrice()) {
                            recapHolder.priceView.setVisibility(View.VISIBLE);
                            recapHolder.priceView.setText(accessoryHeader.totalPrice());
                        } else {
                            recapHolder.priceView.setText(null);
                            recapHolder.priceView.setVisibility(View.GONE);
                        }
                        break;
                    case SHADE_HEADER:
                        final ConfigurationViewShadeHeader shadeHeader = (ConfigurationViewShadeHeader) ((ConfigurationRecapItem) value).item;
                        recapHolder.titleView.setText(shadeHeader.title(Usage.RECAP));
                        // Unlike the accessory header, the shade header takes the recap usage both
                        // to decide whether the price shows and to build the total.
                        if (shadeHeader.displayPrice(Usage.RECAP)) {
                            recapHolder.priceView.setVisibility(View.VISIBLE);
                            recapHolder.priceView.setText(shadeHeader.totalPrice(Usage.RECAP));
                        } else {
                            recapHolder.priceView.setText(null);
                            recapHolder.priceView.setVisibility(View.GONE);
                        }
                        break;
                    case FURNITURE:
                        final ConfigurationViewFurniture furniture = (ConfigurationViewFurniture) ((ConfigurationRecapItem) value).item;
                        recapHolder.titleView.setText(furniture.name());
                        // The details view here holds only the reference, with no unit details
                        // joined to it as for parts.
                        if (furniture.hasReference()) {
                            recapHolder.detailsView.setVisibility(View.VISIBLE);
                            recapHolder.detailsView.setText(furniture.reference(Usage.RECAP));
                        } else {
                            recapHolder.detailsView.setVisibility(View.GONE);
                        }
                        if (furniture.hasDescription()) {
                            recapHolder.descriptionView.setVisibility(View.VISIBLE);
                            recapHolder.descriptionView.setText(furniture.description(Usage.RECAP));
                        } else {
                            recapHolder.descriptionView.setVisibility(View.GONE);
                        }
                        // Only the price text is cleared when hidden; the details and description
                        // views above are hidden without clearing them.
                        if (furniture.displayPrice()) {
                            recapHolder.priceView.setVisibility(View.VISIBLE);
                            recapHolder.priceView.setText(furniture.price());
                        } else {
                            recapHolder.priceView.setText(null);
                            recapHolder.priceView.setVisibility(View.GONE);
                        }
                        if (furniture.hasPhoto()) {
                            // The furniture photo is passed to the request as returned by
                            // photo().get(), without going through FileCache.resolvePath, and uses
                            // the options for furnitureStyle rather than partsStyle.
                            RequestBuilder<Drawable> furnitureRequestBuilder = RecapAdapter.this.requestManager(recapHolder.photoView.getContext()).load(furniture
                                    .photo()
                                    .get()).apply(optionsByStyle.get(furnitureStyle));
                            recapHolder.photoView.set(PhotoUtils.applyPhotoStyle(
                                    furnitureRequestBuilder,
                                    recapHolder.photoView,
                                    furnitureStyle,
                                    false
                            ));
                        } else {
                            recapHolder.photoView.setImageResource(R.drawable.placeholder_no_photo);
                        }
                        // The variant views are bound by FurnitureVariantSpinner, and the lambda
                        // passed to it captures this row's furniture so that a variant change
                        // reports that furniture's datasheet configuration to the callback.
                        FurnitureVariantSpinner.bindVariants(furniture, recapHolder.variantLayout, recapHolder.variantSpinner,
                                () -> callback.onConfiguration(furniture.configurationForDatasheet()));
                        // The click listener is set again on every bind, so a recycled icon always
                        // points at the furniture currently shown; without a datasheet the icon is
                        // only hidden.
                        if (furniture.hasDatasheet()) {
                            recapHolder.iconView.setOnClickListener(RecapDatasheetClickListener.create(callback, furniture));
                            recapHolder.iconView.setVisibility(View.VISIBLE);
                        } else {
                            recapHolder.iconView.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }

        @Override
        public final FlexibleViewHolder createValueHolder(
                final FlexibleAdapter adapter,
                final View view
        ) {
            // Cart items get a holder built from their item's detail type, which fixes the views
            // looked up; every other recap type goes to the constructor that accepts only EMPTY.
            return ((ConfigurationRecapItem) value).type == ConfigurationRecapItem.RecapItemType.CART_ITEM
                    ? new RecapViewHolder(view, ((ConfigurationRecapItem) value).item.getType(), adapter)
                    : new RecapViewHolder(view, ((ConfigurationRecapItem) value).type, adapter);
        }
    }

    /**
     * The request options of the recap photos, for each photo style.
     */
    private static final Map<PhotoStyle, RequestOptions> optionsByStyle = Maps.newHashMap();

    /**
     * Initialize all options.
     */
    static {
        // Runs once when the class loads and stores one entry for every PhotoStyle value, so a
        // lookup with any style returns options. Each entry starts from the style's own options
        // and adds RGB_565 decoding, the memory scale multiplier, the no-photo placeholder and the
        // error drawable.
        for (final PhotoStyle style : PhotoStyle.values()) {
            optionsByStyle.put(
                    style,
                    PhotoUtils.getRequestOptions(style).format(DecodeFormat.PREFER_RGB_565)
                            .sizeMultiplier(TextUtils2.memoryScale)
                            .placeholder(R.drawable.placeholder_no_photo)
                            .error(R.drawable.placeholder_photo_error)
            );
        }
    }

    /**
     * The style to use for the furniture.
     */
    private final PhotoStyle furnitureStyle;

    /**
     * The style to use for the parts.
     */
    private final PhotoStyle partsStyle;

    /**
     * The callback listener for configuration actions.
     */
    private final ConfigurationListener callback;

    /**
     * Standard adapter implementation.
     * @param mFragment       Recap hosting fragment.
     * @param callback See {@link ConfigurationListener}.
     * @param furniture The currently recapped furniture.
     * @param category The currently recapped category.
     */
    public RecapAdapter(
            final Fragment mFragment,
            final ConfigurationListener callback,
            final Furniture furniture,
            final Category category
    ) {
        // The base adapter keeps the fragment; bindHolder later calls requestManager(context) on
        // this adapter to start photo loads.
        super(mFragment);
        this.callback = callback;
        // The category may be null and is then passed as an absent Optional, so the furniture
        // style can rest on the catalog alone.
        this.furnitureStyle = PhotoUtils.getPhotoStyle(furniture.catalog(), Optional.fromNullable(category));
        // The parts style depends only on the furniture's catalog, not on the category.
        this.partsStyle = furniture.catalog().partsPhotoStyle();
    }
}
