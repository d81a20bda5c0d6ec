/*
 * Feeds a RecyclerView list of part and theme choices, grouped under section headers, for one
 * furniture Configuration. The adapter wraps each PartChooserItem in a ChooserItem, optionally
 * under a HeaderItem. Both item kinds pick a layout and bind a shared ViewHolder according to the
 * item's type. On first bind a ChooserItem builds an ItemState holding its price text, its loading
 * status from the pricing service and a deferred photo loader, then reuses it on later binds
 * unless its position is selectable. Selecting a part or theme row notifies every registered
 * PartChooserListener, and section headers can be found by section number or by the positions
 * where sections start.
 */
package com.talrerel.osmose.android.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.PartChooserListener;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractHeaderItem;
import com.talrerel.osmose.android.util.recycler.item.AbstractSimpleItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.SceneController.ElementLoadStatus;
import com.talrerel.osmose.core.cache.SceneController.ElementStatus;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem.PartChooserItemType;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.util.callback.ListCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IHeader;

/**
 * List adapter whose items pair a PartChooserItem value with a FlexibleViewHolder subtype; both
 * headers and rows read their type() to choose layout, holder fields and binding.
 */
public final class PartChooserAdapter2
        extends ItemAdapter<TypedItem<PartChooserItem, ? extends FlexibleViewHolder>> {

    // region Fields
    public final Set<PartChooserListener> listeners = new HashSet<>();

    /**
     * One Glide RequestOptions per PhotoStyle, built once when the class loads and shared by every
     * adapter instance; rows look up the entry for the catalog's parts photo style when they load
     * a photo.
     */
    private static final Map<PhotoStyle, RequestOptions> photoStyleOptions = Maps.newHashMap();

    static {
        // Each style gets the photo utility's base options, scaled by sizeMultiplier to 75 % of
        // the target view's size, with a no-photo placeholder while loading and an error drawable
        // on failure.
        for (final PhotoStyle photoStyle : PhotoStyle.values()) {
            photoStyleOptions.put(
                    photoStyle,
                    PhotoUtils.getRequestOptions(photoStyle)
                            .sizeMultiplier(0.75f)
                            .placeholder(R.drawable.placeholder_no_photo)
                            .error(R.drawable.placeholder_photo_error)
            );
        }
    }

    /**
     * Plain centre-crop options, used only to show the no-photo drawable when an item has no
     * photo.
     */
    private static final RequestOptions centerCropStyle = PhotoUtils.getRequestOptions(PhotoStyle.CENTER_CROP);

    /**
     * Read at bind time for the price display switch, theme prices and the key passed to the
     * pricing service's status lookup.
     */
    private final Configuration configuration;
    /**
     * Taken from the configuration's furniture once in the constructor; supplies price formatting
     * and the parts photo style.
     */
    private final Catalog catalog;
    // endregion

    // region Constructors

    public PartChooserAdapter2(
            final Fragment fragment,
            final @NonNull Configuration configuration
    ) {
        // The configuration is dereferenced right after this, so a null one fails at construction.
        super(fragment);
        expandItemsAtStartUp();
        // Field assignments follow the superclass set-up, so they must not be needed by anything
        // that set-up triggers.
        this.catalog = configuration.furniture().catalog();
        this.configuration = configuration;
    }
    // endregion

    // region ItemAdapter<TypedItem<PartChooserItem,?>>

    /**
     * The header of the given section among the shown items, or null when none is shown.
     */
    public @Nullable HeaderItem findHeader(final int section) {
        // Headers are reached only through a ChooserItem's getHeader, so a section whose header
        // has no ChooserItem below it among the shown items yields null. The first matching row
        // wins.
        for (final TypedItem<PartChooserItem, ? extends FlexibleViewHolder> item : items) {
            if (item instanceof ChooserItem) {
                // The cast assumes every header attached to a ChooserItem is a HeaderItem, as
                // newItem guarantees.
                final HeaderItem header = (HeaderItem) ((ChooserItem) item).getHeader();
                if (header != null && ((PartChooserItem) header.value).sectionNumber() == section) {
                    return header;
                }
            }
        }
        // No shown ChooserItem belongs to the requested section.
        return null;
    }

    /**
     * Positions of the items that open a section, in list order.
     */
    public @NonNull List<Integer> getHeaderPositions() {
        // A position is recorded when a row's header differs from the previous ChooserItem's
        // header. For rows with headers h1, h1, h2, none, h2 at positions 0 to 4 the result is 0,
        // 2, 4.
        final List<Integer> positions = new ArrayList<>();
        // Holds the header of the last ChooserItem seen; other item kinds leave it unchanged.
        Object previous = null;
        for (int position = 0; position < items.size(); position++) {
            final TypedItem<PartChooserItem, ? extends FlexibleViewHolder> item = items.get(position);
            if (item instanceof ChooserItem) {
                final Object header = ((ChooserItem) item).getHeader();
                // Equality, not identity, decides whether a section continues, so the result
                // depends on the header's equals.
                if (header != null && !header.equals(previous)) {
                    positions.add(position);
                }
                // Set even when null, so a headerless row in the middle of a section makes the
                // next row of that section count as a new start.
                previous = header;
            }
        }
        return positions;
    }

    /**
     * Wraps a value as a row; an absent parent gives a row with no header, which findHeader and
     * getHeaderPositions then skip.
     */
    public @NonNull TypedItem<PartChooserItem, ? extends FlexibleViewHolder> newItem(
            final @NonNull PartChooserItem value,
            final @NonNull Optional<HeaderItem> parent
    ) {
        final TypedItem<PartChooserItem, ? extends FlexibleViewHolder> item = new ChooserItem(value, parent);
        return item;
    }

    /**
     * Static because HeaderItem is a static nested class with a private constructor; this is the
     * only way outside code can obtain one.
     */
    public static @NonNull HeaderItem createHeaderItem(final @NonNull PartChooserItem value) {
        final HeaderItem item = new HeaderItem(value);
        return item;
    }

    /**
     * Notifies listeners as a side effect of the selection check, then leaves the actual decision
     * to the superclass.
     */
    @Override
    public boolean canSelectItem(
            final @NonNull TypedItem<PartChooserItem, ? extends FlexibleViewHolder> item,
            final int position
    ) {
        // Only part and theme rows count as choices; header and empty rows pass straight through
        // to the superclass check.
        switch (item.getValue().type()) {
            case PART_ITEM:
            case THEME_ITEM:
                // Listeners live in a HashSet, so each distinct listener is called once and in no
                // fixed order. The call happens even when the superclass then refuses the
                // selection.
                for (final PartChooserListener listener : listeners) {
                    listener.onPartChosen(item.getValue());
                }
                break;
            case HEADER:
            case EMPTY:
            default:
                break;
        }
        return super.canSelectItem(item, position);
    }
    // endregion

    // region Values & Items

    private static final class ItemState {
        // region Fields
        private ListCallback<TalrerelImageView> photoLoader;
        /**
         * One of DONE, ERROR, DOWNLOADING or LOADING_IN_3D, as handled by updateLoadingState; DONE
         * when the pricing service has no entry for the item.
         */
        private ElementStatus loadingStep;
        /**
         * Null means the price row is hidden, either because prices are not displayed or because
         * the price is zero.
         */
        private String priceText;
        /**
         * True only when the service reports at least one started download; it chooses the text
         * for the DOWNLOADING step.
         */
        private boolean downloading;
        // endregion
    }

    /**
     * Section header item; it supports only the HEADER type and throws for any other.
     */
    public static final class HeaderItem
            extends AbstractSimpleItem implements IHeader {

        // region AbstractSimpleItem

        private HeaderItem(final PartChooserItem value) {
            // The value is expected to be a HEADER item; the layout, holder and bind methods below
            // fail with another type.
            super(value);
        }

        @Override
        public int getLayoutRes() {
            // Any type other than HEADER throws IllegalArgumentException here, so a header built
            // from a row value fails as soon as its layout is requested.
            switch (((PartChooserItem) value).type()) {
                case HEADER:
                    return R.layout.item_part_chooser_header;
                case PART_ITEM:
                case THEME_ITEM:
                case EMPTY:
                default:
                    throw new IllegalArgumentException("Unsupported part chooser item type");
            }
        }

        @Override
        public @Nullable RecyclerView.ViewHolder createViewHolder(
                final @NonNull View view,
                final @NonNull FlexibleAdapter adapter
        ) {
            // May return null when the holder cannot be built; see newViewHolder.
            return newViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(
                final @NonNull FlexibleAdapter adapter,
                final @NonNull RecyclerView.ViewHolder recyclerHolder,
                final int position,
                final List payloads
        ) {
            // Relies on the holder having been built by newViewHolder with the HEADER type, which
            // looks up titleView.
            final ViewHolder holder = (ViewHolder) recyclerHolder;
            switch (((PartChooserItem) value).type()) {
                case HEADER:
                    holder.titleView.setText(((PartChooserItem) value).text());
                    break;
                case PART_ITEM:
                case THEME_ITEM:
                case EMPTY:
                default:
                    throw new IllegalArgumentException("Unsupported part chooser item type");
            }
        }

        /**
         * Builds a typed holder and turns any construction failure into a printed stack trace and
         * a null result instead of an exception.
         */
        private @Nullable ViewHolder newViewHolder(
                final @NonNull View view,
                final @NonNull FlexibleAdapter adapter
        ) {
            ViewHolder viewHolder;
            try {
                // The HEADER type marks the holder as a header and looks up only the title view,
                // so a layout without that id leaves titleView null.
                viewHolder = new ViewHolder(
                        view,
                        ((PartChooserItem) value).type(),
                        adapter
                );
            } catch (final Exception e) {
                e.printStackTrace();
                viewHolder = null;
            }
            return viewHolder;
        }
        // endregion
    }

    /**
     * Row item for parts, themes, empty placeholders and headers; inner (not static) because
     * binding reads the adapter's configuration, catalog and selection state.
     */
    public final class ChooserItem
            extends AbstractHeaderItem {

        // region Fields
        @Nullable private ItemState itemState;
        // endregion

        // region AbstractHeaderItem

        private ChooserItem(
                final @NonNull PartChooserItem value,
                final @NonNull Optional<HeaderItem> parent
        ) {
            // An absent parent becomes a null header, which the header lookups treat as "no
            // section".
            super(value, parent.orNull());
        }

        public ChooserItem(
                final boolean selectable,
                final int numSubItems
        ) {
            // Passes only selectability and sub-item count to the superclass; this class sets no
            // value of its own here.
            super(selectable, numSubItems);
        }

        @Override
        public int getLayoutResId() {
            // Each type has its own layout; anything outside the four known types throws.
            switch (((PartChooserItem) value).type()) {
                case PART_ITEM:
                    return R.layout.item_part_chooser_part;
                case THEME_ITEM:
                    return R.layout.item_part_chooser_theme;
                case EMPTY:
                    return R.layout.item_part_chooser_empty;
                case HEADER:
                    return R.layout.item_part_chooser_header;
                default:
                    throw new IllegalArgumentException("Unsupported part chooser item type");
            }
        }

        @Override
        public @NonNull FlexibleViewHolder createHolder(
                final @NonNull FlexibleAdapter adapter,
                final @NonNull View view
        ) {
            // Uses the holder constructor that looks up no views, so every view field of this
            // holder stays null.
            return new ViewHolder(view, adapter);
        }

        @Override
        public @NonNull FlexibleViewHolder createValueHolder(
                final @NonNull FlexibleAdapter adapter,
                final @NonNull View view
        ) {
            // The typed constructor looks up exactly the views the matching layout from
            // getLayoutResId provides.
            return new ViewHolder(view, ((PartChooserItem) value).type(), adapter);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void bindHolder(
                final @NonNull FlexibleAdapter adapter,
                final @NonNull FlexibleViewHolder flexibleHolder,
                final int position,
                final List payloads
        ) {
            // The cast holds because both holder factories of this item return a ViewHolder.
            final ViewHolder holder = (ViewHolder) flexibleHolder;

            // The cached ItemState is kept between binds, so price, loading status and photo
            // loader reflect the first bind. A selectable position rebuilds them on every bind.
            if (PartChooserAdapter2.this.isSelectable(position)) {
                // Drop the cached state so that it is rebuilt below
                itemState = null;
            }

            switch (((PartChooserItem) value).type()) {
                case PART_ITEM: {
                    final PartChooserItem item = (PartChooserItem) value;
                    final FurniturePart part = item.part();
                    // State is built once per row and only when the value carries a part.
                    if (part != null && itemState == null) {
                        final String priceText;
                        if (configuration.displayPrice()) {
                            final BigDecimal partPrice = part.price();
                            // Sign of the price decides display: zero hides it, positive shows the
                            // formatted price, negative prefixes it. For example a price of 0.00
                            // compares equal to zero and hides the row.
                            int priceSign = partPrice.compareTo(BigDecimal.ZERO);
                            // Formatted text is prepared before the sign check, even for the zero
                            // case where it is discarded.
                            final StringBuilder priceBuilder = new StringBuilder(10).append(
                                    TextUtils2.formatPrice(catalog, partPrice)
                            );
                            if (priceSign == 0) {
                                priceText = null;
                            }
                            else if (priceSign > 0) {
                                priceText = priceBuilder.toString();
                            }
                            else {
                                // For a negative price, "- " is put in front of whatever
                                // formatPrice produced, without removing any sign it may contain.
                                priceBuilder.insert(0, "- ");
                                priceText = priceBuilder.toString();
                            }
                        }
                        else {
                            priceText = null;
                        }
                        itemState = new ItemState();
                        itemState.priceText = priceText;

                        // Loading state
                        final Optional<ElementLoadStatus> progress = AppController.getPricingService()
                                .getState().findElementStatus(configuration, item);
                        // A missing status entry counts as DONE, which makes updateLoadingState
                        // hide the loading view.
                        itemState.loadingStep = progress.isPresent() ? progress.get().status : ElementStatus.DONE;
                        // downloading needs at least one started download. Without it, a
                        // DOWNLOADING step shows the 3D loading text instead of the download text.
                        itemState.downloading = progress.isPresent() && progress.get().downloadingCount() > 0;

                        final Optional<String> photo = item.photo();
                        // The photo is captured now but loaded only when the loader is called with
                        // an image view, so every later bind reuses the same decision about which
                        // image to show.
                        itemState.photoLoader = (v) -> {
                            if (photo.isPresent()) {
                                // A present photo URL loads through the catalog's parts photo
                                // style options and is then passed through the style helper for
                                // that same style.
                                v.set(
                                        PhotoUtils.applyPhotoStyle(
                                                requestManager(v.getContext())
                                                        .load(photo.get())
                                                        .apply(photoStyleOptions.get(catalog.partsPhotoStyle())),
                                                v,
                                                catalog.partsPhotoStyle(),
                                                false
                                        )
                                );
                            }
                            else {
                                // With no photo URL, the no-photo drawable is shown center-cropped
                                // instead of leaving the view empty or stale from a recycled row.
                                v.set(
                                        requestManager(v.getContext())
                                                .load(R.drawable.placeholder_no_photo)
                                                .apply(centerCropStyle)
                                );
                            }
                        };
                    }

                    // From here on the cached state is read, whether it was just built or kept
                    // from an earlier bind.
                    final ItemState state = itemState;
                    final PartChooserItem value = ((PartChooserItem) this.value);
                    final FurniturePart shownPart = value.part();
                    // The name is read from the current value on every bind, unlike price and
                    // photo, which come from the cache.
                    holder.titleView.setText(shownPart.name());
                    if (state.priceText != null) {
                        holder.priceView.setVisibility(View.VISIBLE);
                        holder.priceView.setText(state.priceText);
                    }
                    else {
                        // Hiding is needed, not just skipping, because a recycled holder may still
                        // show a previous row's price.
                        holder.priceView.setVisibility(View.GONE);
                    }
                    // Starts the image request into this holder's photo view each time the row
                    // binds.
                    state.photoLoader.call(holder.photoView);

                    // Must run after itemState is set, since it reads the cached loading step.
                    updateLoadingState(holder);
                    break;
                }
                case THEME_ITEM: {
                    final PartChooserItem item = (PartChooserItem) value;
                    final Theme theme = item.theme();
                    // Same build-once rule as parts, keyed on the value carrying a theme.
                    if (theme != null && itemState == null) {
                        final String priceText;
                        // Theme prices come from the configuration's price tables rather than from
                        // the theme, and their text is produced there too, so no sign prefix is
                        // added here.
                        final BigDecimal themePrice = configuration.prices().themes()
                                .priceForList(theme);
                        // compareTo ignores scale, so 0 and 0.00 both count as zero here and
                        // hide the theme price.
                        if (configuration.displayPrice() && themePrice.compareTo(BigDecimal.ZERO) != 0) {
                            priceText = configuration.prices().themes()
                                    .priceAsStringForList(theme);
                        }
                        else {
                            priceText = null;
                        }
                        itemState = new ItemState();
                        itemState.priceText = priceText;

                        // Loading state
                        final Optional<ElementLoadStatus> progress = AppController.getPricingService()
                                .getState().findElementStatus(configuration, item);
                        // Same fallback as for parts: DONE hides the loading view, and downloading
                        // needs a started download.
                        itemState.loadingStep = progress.isPresent() ? progress.get().status : ElementStatus.DONE;
                        // False both when no status exists and when the status lists no started
                        // download.
                        itemState.downloading = progress.isPresent() && progress.get().downloadingCount() > 0;

                        // Load picture
                        final Optional<String> photo = item.photo();
                        // Same deferred loader as for parts, also styled with the catalog's parts
                        // photo style.
                        itemState.photoLoader = (v) -> {
                            if (photo.isPresent()) {
                                v.set(
                                        PhotoUtils.applyPhotoStyle(
                                                requestManager(v.getContext())
                                                        .load(photo.get())
                                                        .apply(photoStyleOptions.get(catalog.partsPhotoStyle())),
                                                v,
                                                catalog.partsPhotoStyle(),
                                                false
                                        )
                                );
                            }
                            else {
                                v.set(requestManager(v.getContext())
                                        .load(R.drawable.placeholder_no_photo)
                                        .apply(centerCropStyle));
                            }
                        };
                    }

                    final ItemState state = itemState;
                    final PartChooserItem value = ((PartChooserItem) this.value);
                    final Theme shownTheme = value.theme();
                    // Theme rows add a subtitle from the theme's family, shown only when present.
                    holder.titleView.setText(shownTheme.name());
                    final Optional<String> family = shownTheme.family();
                    if (family.isPresent()) {
                        holder.subtitleView.setVisibility(View.VISIBLE);
                        holder.subtitleView.setText(family.get());
                    }
                    else {
                        // Hidden explicitly so a recycled holder does not keep another theme's
                        // family.
                        holder.subtitleView.setVisibility(View.GONE);
                    }
                    if (state.priceText != null) {
                        holder.priceView.setVisibility(View.VISIBLE);
                        holder.priceView.setText(state.priceText);
                    }
                    else {
                        holder.priceView.setVisibility(View.GONE);
                    }
                    state.photoLoader.call(holder.photoView);

                    updateLoadingState(holder);
                    break;
                }
                case HEADER:
                    // A header value inside a ChooserItem only sets its title text.
                    holder.titleView.setText(((PartChooserItem) value).text());
                    break;
                // Empty rows have no bound views; their holder looks none up.
                case EMPTY:
                    //nothing to display
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported part chooser item type");
            }
        }
        // endregion

        // region Private Methods

        private void updateLoadingState(final ViewHolder holder) {
            // Maps the cached loading step to a slide animation and a text for the loading
            // overlay.
            final int targetState;
            final String loadingText;
            switch (itemState.loadingStep) {
                case DONE:
                case ERROR:
                    // Finished or failed items slide the overlay out.
                    targetState = ViewAnimations.AnimationType.SLIDE_OUT_VERTICAL_DOWN;
                    // Keeps the current text while sliding out so the message does not change
                    // during the animation; a null text becomes "".
                    loadingText = holder.loadingText.getText() == null
                            ? "" : holder.loadingText.getText().toString();
                    break;
                case DOWNLOADING:
                    targetState = ViewAnimations.AnimationType.SLIDE_IN_VERTICAL;
                    // DOWNLOADING shows the download text only after a download has started;
                    // otherwise it shows the 3D loading text.
                    loadingText = itemState.downloading ?
                            getContext().getString(R.string.visualization_chooser_loading_download) :
                            getContext().getString(R.string.visualization_chooser_loading_3d);
                    break;
                case LOADING_IN_3D:
                    targetState = ViewAnimations.AnimationType.SLIDE_IN_VERTICAL;
                    loadingText = getContext().getString(R.string.visualization_chooser_loading_3d);
                    break;
                default:
                    // Any other step throws, so a new ElementStatus value must be added here
                    // before it reaches a row.
                    throw new IllegalArgumentException("Unsuported loading step : " + itemState.loadingStep);
            }
            // Only a hidden (GONE) overlay needs repositioning; a visible one slides in from where
            // it is.
            if (targetState == ViewAnimations.AnimationType.SLIDE_IN_VERTICAL && holder.loadingView.getVisibility() == View.GONE) {
                // Put the view in its hidden position first so that it can slide in
                final ViewAnimations.AnimationBuilder reset =
                        ViewAnimations.AnimationBuilder.of(holder.loadingView, ViewAnimations.AnimationType.SLIDE_OUT_VERTICAL_DOWN);
                // INSTANT applies the slide-out position without animating, so the following
                // slide-in starts from the hidden spot.
                reset.mode = ViewAnimations.AnimationMode.INSTANT;
                reset.start();
            }
            // Runs on every bind, including when the overlay is already in the target state.
            ViewAnimations.AnimationBuilder.of(holder.loadingView, targetState).start();
            // Text is set after the animation starts; for DONE and ERROR it is the same text the
            // view already had.
            holder.loadingText.setText(loadingText);
        }
        // endregion
    }

    /**
     * Holder shared by headers and rows; which view fields are set depends on the constructor and
     * item type, and unset fields stay null.
     */
    public static final class ViewHolder
            extends ExpandableViewHolder {

        // region Fields
        private TextView titleView;
        /**
         * Looked up only for THEME_ITEM rows; parts never touch it.
         */
        private TextView subtitleView;
        private TextView priceView;
        private TalrerelImageView photoView;

        /**
         * Overlay animated by updateLoadingState; present only for part and theme rows.
         */
        private View loadingView;
        /**
         * Looked up inside the overlay, so the overlay must exist in the layout before this
         * lookup.
         */
        private TextView loadingText;
        // endregion

        // region Constructors
        public ViewHolder(
                final @NonNull View view,
                final @NonNull FlexibleAdapter adapter
        ) {
            // Looks up no views; every field stays null, so only item types that bind nothing can
            // use a holder built this way.
            super(view, adapter);
        }

        public ViewHolder(
                final @NonNull View view,
                final @NonNull PartChooserItemType type,
                final @NonNull FlexibleAdapter adapter
        ) {
            // The third argument is true only for HEADER, which tells the expandable holder it
            // holds a header.
            super(view, adapter, type.equals(PartChooserItemType.HEADER));
            // Ids differ between the part and theme layouts for title and price, while photo and
            // loading overlay use shared ids.
            switch (type) {
                case PART_ITEM:
                    titleView = view.findViewById(R.id.item_part_chooser_title);
                    priceView = view.findViewById(R.id.item_part_chooser_price);
                    photoView = view.findViewById(R.id.item_chooser_photo);
                    loadingView = view.findViewById(R.id.item_chooser_loading);
                    loadingText = loadingView.findViewById(R.id.item_chooser_loading_text);
                    break;
                case THEME_ITEM:
                    titleView = view.findViewById(R.id.item_theme_chooser_title);
                    subtitleView = view.findViewById(R.id.item_theme_chooser_subtitle);
                    priceView = view.findViewById(R.id.item_theme_chooser_price);
                    photoView = view.findViewById(R.id.item_chooser_photo);
                    loadingView = view.findViewById(R.id.item_chooser_loading);
                    loadingText = loadingView.findViewById(R.id.item_chooser_loading_text);
                    break;
                case EMPTY:
                    // Empty rows bind nothing, so no lookups are needed.
                    break;
                case HEADER:
                    titleView = view.findViewById(R.id.item_part_chooser_title);
                    break;
                default:
                    // Unreachable for the four known types; a new type must get its own case here.
                    throw new IllegalArgumentException("Unknown item type : " + type);
            }
        }
        // endregion
    }
    // endregion
}
