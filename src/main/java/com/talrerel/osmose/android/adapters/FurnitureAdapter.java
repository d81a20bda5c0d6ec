/*
 * Shows catalog children, furniture and server captures, as RecyclerView rows. Whether rows are
 * compact or use extended cells is fixed at construction from the device, the orientation and the
 * catalog, which also supplies a cached symbols font. Each FurnitureItem picks its layout and adds
 * the details and buttons panels to a furniture row in createValueHolder. On its first bind it
 * fills a FurnitureCache or CaptureCache and reuses it on later binds. Taps and button clicks go
 * to every registered ItemListener. Symbol text views come from a pool that gets its context when
 * the adapter attaches to a RecyclerView and is emptied on detach, so symbols can only be bound
 * while attached.
 */
package com.talrerel.osmose.android.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.exceptions.ConfigException;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.views.BookmarkImageView;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.report.ReportCallback;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.category_child.ChildType;
import com.talrerel.osmose.core.model.enums.furniture.FurnitureDescTabs;
import com.talrerel.osmose.core.model.objects.runtime.price.FurniturePrices;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.CategoryChild;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.util.callback.ListCallback;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter used to show furniture and server captures
 */
public final class FurnitureAdapter extends ItemAdapter {
	/**
	 * One Glide option set per photo style, built once when the class loads and shared by every
	 * adapter instance. Each one scales by the memory factor, shows the no-photo placeholder while
	 * loading and shows the error placeholder when a load fails.
	 */
	private static final Map<PhotoStyle, RequestOptions> requestOptions = Maps.newHashMap();

	static {
		for (PhotoStyle photoStyle : PhotoStyle.values()) {
			requestOptions.put(photoStyle,
					PhotoUtils.getRequestOptions(photoStyle)
							.sizeMultiplier(TextUtils2.memoryScale)
							.placeholder(
									com.talrerel.osmose.android.acovapro.R.drawable.placeholder_no_photo)
							.error(
									com.talrerel.osmose.android.acovapro.R.drawable.placeholder_photo_error)
			);
		}
	}

	/**
	 * Holds symbol views taken out of one row so that this row or another one can reuse them
	 * instead of inflating new views.
	 */
	private final SymbolViewPool symbolPool = new SymbolViewPool();
	/**
	 * Upper-cased first letter of each catalog dimension name, shown as the x, y and z labels of
	 * extended cells; all three are empty strings when extended cells are off.
	 */
	private final String xInitial;
	private final String yInitial;
	private final String zInitial;
	private final ReportCallback errorHandler;
	private final Set<ItemListener> listeners = new HashSet<>();
	private final PhotoStyle displayType;
	public final boolean extendedCells;
	private final boolean compact;
	/**
	 * Created by getInflater for the first value holder and reused for every later one.
	 */
	private LayoutInflater inflater;
	/**
	 * Local copy of the catalog's symbols font. It stays absent with no catalog or when caching
	 * fails, and symbol views then keep the layout's own font.
	 */
	private Optional<File> symbolsFont = Optional.absent();

	/**
	 * @param fragment    Fragment using the adapter.
	 */
	public FurnitureAdapter(Fragment fragment,
						 ReportCallback errorHandler,
						 Catalog catalog,
						 PhotoStyle displayType,
						 boolean compact) {
		super(fragment);
		this.errorHandler = errorHandler;
		this.displayType = displayType;
		this.compact = compact;

		// Tablets never get small rows. On a phone, rows are small when compact is asked for or
		// the screen is not landscape. Example: a phone in landscape with compact false gives
		// small false.
		boolean small = !fragment.getResources().getBoolean(com.talrerel.osmose.android.acovapro.R.bool.is_tablet)
				&& (compact || fragment.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

		// A null catalog means no symbols font, no extended cells and empty dimension initials.
		boolean hasFurniture = catalog != null;
		if (hasFurniture) {
			try {
				symbolsFont = FileCache.cacheFile(catalog.symbolsFontUrl(), true);
			} catch (IOException e) {
				// A failed font download is reported through the error handler, and the adapter is
				// still built.
				errorHandler.onReport(ReportBuilder.error(e).report);
				symbolsFont = Optional.absent();
			}
		}
		// Extended cells need rows that are not small, a catalog, and a catalog that asks for
		// them.
		extendedCells = !small && hasFurniture && catalog.extendedCells();
		if (extendedCells) {
			// Each dimension name must be non-empty here, or substring throws; a name such as
			// "width" gives "W".
			xInitial = catalog.xDimensionName().substring(0, 1).toUpperCase();
			yInitial = catalog.yDimensionName().substring(0, 1).toUpperCase();
			zInitial = catalog.zDimensionName().substring(0, 1).toUpperCase();
		} else {
			xInitial = yInitial = zInitial = "";
		}
	}

	@Override public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
		// The pool needs a context to inflate symbol views, and it is set before the base class
		// attaches so that it is ready from the first bind on.
		symbolPool.context = recyclerView.getContext();
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		// After detaching, the pool drops its context and its pooled views. A later attach
		// supplies a context again.
		super.onDetachedFromRecyclerView(recyclerView);
		symbolPool.release();
	}

	/**
	 * Uses the selection mode and the item's hidden-info state to decide both whether the item may
	 * become selected and which listener calls to make. It can return true only in MULTI mode, for
	 * furniture, when a listener accepts. In every other case it returns false and acts on the tap
	 * itself.
	 */
	@Override public final boolean canSelectItem(final TypedItem item, int position) {
		final FurnitureItem furnitureItem = (FurnitureItem) item;
		boolean canSelectData = false;
		if (getMode() == FlexibleAdapter.Mode.MULTI) {
			switch (((CategoryChild) furnitureItem.value).type()) {
				case FURNITURE:
					Furniture furniture = (Furniture) furnitureItem.value;
					canSelectData = false;
					// Because || short-circuits, the listeners after the first one that returns
					// true are not called.
					for (ItemListener listener : listeners) {
						canSelectData =
								canSelectData || listener.onFurnitureSelectionChanged(furnitureItem, furniture);
					}
					break;
				case SERVER_CAPTURE:
					break;
				default:
					throw new IllegalArgumentException("Unknown child category type");
			}
		} else if (furnitureItem.isInfoHidden()) {
			switch (((CategoryChild) furnitureItem.value).type()) {
				case FURNITURE:
					Furniture furniture = (Furniture) furnitureItem.value;
					handleFurnitureClick(furnitureItem, furniture);
					break;
				case SERVER_CAPTURE:
					handleCaptureClick(furnitureItem, (ServerCapture) furnitureItem.value);
					break;
				default:
					throw new IllegalArgumentException("Unknown child category type");
			}
		} else {
			// With info shown, listeners hear of the selection change, but their answers are
			// dropped and the item stays unselected.
			switch (((CategoryChild) furnitureItem.value).type()) {
				case FURNITURE:
					Furniture furniture = (Furniture) furnitureItem.value;
					for (ItemListener listener : listeners) {
						listener.onFurnitureSelectionChanged(furnitureItem, furniture);
					}
					break;
				case SERVER_CAPTURE:
					break;
				default:
					throw new IllegalArgumentException("Unknown child category type");
			}
		}
		return canSelectData;
	}

	/**
	 * Furniture other than rooms goes to every listener as onItemTapped; rooms and server captures
	 * do nothing here.
	 */
	@Override public final void onSelectableItemClick(TypedItem item, int position) {
		FurnitureItem furnitureItem = (FurnitureItem) item;
		switch (((CategoryChild) furnitureItem.value).type()) {
			case FURNITURE:
				Furniture furniture = (Furniture) furnitureItem.value;
				if (!furniture.isRoom()) {
					for (ItemListener listener : listeners) {
						listener.onItemTapped(furnitureItem);
					}
				}
				break;
			case SERVER_CAPTURE:
				break;
			default:
				throw new IllegalArgumentException("Unknown child category type");
		}
	}

	public final FurnitureItem createItem(CategoryChild value) {
		return new FurnitureItem(value);
	}

	/**
	 * Builds an item from a show flag of false and a base height instead of a catalog child.
	 */
	public final FurnitureItem createPlaceholder(int baseHeight) {
		return new FurnitureItem(false, baseHeight);
	}

	/**
	 * Listeners are kept in a HashSet, so adding the same listener twice registers it once, and
	 * the order of notification is not defined.
	 */
	public final void addExpandListener(ItemListener listener) {
		listeners.add(listener);
	}

	/**
	 * The item showing the given furniture, or null when none does.
	 */
	public final FurnitureItem findItem(Furniture furniture) {
		// Scans every position and compares with equals, so the cost grows with the item count;
		// the first matching item is returned.
		for (int position = 0; position < getItemCount(); position++) {
			FurnitureItem item = (FurnitureItem) getItem(position);
			if (furniture.equals(item.value)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Reads the bookmark state of the furniture already bound again, then redraws the items.
	 */
	public final void refreshBookmarks() {
		// Compact rows have no bookmark button, so nothing is read for them. Items that were never
		// bound have no cache and read the bookmark state on their first bind.
		if (!compact) {
			for (int position = 0; position < getItemCount(); position++) {
				FurnitureItem item = (FurnitureItem) getItem(position);
				if (item.furnitureCache != null) {
					item.furnitureCache.bookmarked = Bookmarks.isBookmarked((Furniture) item.value);
				}
			}
		}
		// Every row is redrawn, compact mode included, so each bookmark button shows the state
		// just read.
		notifyDataSetChanged();
	}

	/**
	 * A room that cannot be displayed raises a warning with no stack trace. Displayable furniture
	 * goes to onFurnitureVisualized. Other furniture does nothing.
	 */
	private void handleFurnitureClick(FurnitureItem item, Furniture furniture) {
		if (furniture.isRoom() && !furniture.isDisplayable()) {
			errorHandler.onReport(
					ReportBuilder.warning(new ConfigException(getContext().getString(com.talrerel.osmose.android.acovapro.R.string.error_room_opening)))
							.withoutStackTrace()
							.report
			);
		} else if (furniture.isDisplayable()) {
			for (ItemListener listener : listeners) {
				listener.onFurnitureVisualized(item, furniture);
			}
		}
	}

	private void handleCaptureClick(FurnitureItem item, ServerCapture capture) {
		for (ItemListener listener : listeners) {
			listener.onCaptureTapped(item, capture);
		}
	}

	private void openFurnitureWeb(FurnitureItem item, Furniture furniture) {
		for (ItemListener listener : listeners) {
			listener.onFurnitureWebClicked(item, furniture);
		}
	}

	/**
	 * The visualize button follows the same path as a tap on a row with hidden info.
	 */
	private void visualizeFurniture(FurnitureItem item, Furniture furniture, int position) {
		handleFurnitureClick(item, furniture);
	}

	private void addFurnitureToCart(FurnitureItem item, Furniture furniture) {
		for (ItemListener listener : listeners) {
			listener.onFurnitureAddToCartClicked(item, furniture);
		}
	}

	private void bookmarkFurniture(FurnitureItem item, Furniture furniture, int position) {
		// Rooms cannot be bookmarked
		if (!furniture.isRoom()) {
			for (ItemListener listener : listeners) {
				listener.onFurnitureBookmarkClicked(item, furniture);
			}
		}
	}

	/**
	 * Callbacks for row actions. Only onFurnitureSelectionChanged returns a value, and
	 * canSelectItem reads it only in MULTI mode.
	 */
	public interface ItemListener {
		boolean onFurnitureSelectionChanged(FurnitureItem item, Furniture furniture);

		void onCaptureTapped(FurnitureItem item, ServerCapture capture);

		void onFurnitureAddToCartClicked(FurnitureItem item, Furniture furniture);

		void onFurnitureVisualized(FurnitureItem item, Furniture furniture);

		void onFurnitureWebClicked(FurnitureItem item, Furniture furniture);

		void onFurnitureBookmarkClicked(FurnitureItem item, Furniture furniture);

		void onItemTapped(FurnitureItem item);
	}

	private static final class SymbolViewPool {
		private final List<TextView> recycledViews = Lists.newArrayListWithCapacity(10);
		private Context context;

		/**
		 * Reuses a pooled view when there is one, keeping the text size and font it got when
		 * created. Otherwise it inflates a new one using the symbol text size for compact or
		 * normal rows and the symbols font when present. Both inputs come from final or
		 * constructor-set adapter fields, so every view in the pool has the same settings.
		 */
		TextView obtainSymbol(boolean compact, Optional<File> symbolsFont, final ViewGroup parent) {
			TextView symbol;
			if (recycledViews.isEmpty()) {
				// The layout must inflate an TalrerelTextView, or this cast fails. It is
				// inflated without being attached so the caller can add it.
				symbol = (TalrerelTextView) LayoutInflater.from(context)
						.inflate(com.talrerel.osmose.android.acovapro.R.layout.item_furniture_symbol, parent, false);
				if (compact) {
					symbol.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimensionPixelOffset(com.talrerel.osmose.android.acovapro.R.dimen.text_furniture_symbols_small)
					);
				} else {
					symbol.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimensionPixelOffset(com.talrerel.osmose.android.acovapro.R.dimen.text_furniture_symbols)
					);
				}
				if (symbolsFont.isPresent()) {
					((TalrerelTextView) symbol).setFont(symbolsFont.get());
				}
			} else {
				// Taking from the front is enough, because the pooled views differ only in their
				// text, which the caller sets.
				symbol = recycledViews.remove(0);
			}
			return symbol;
		}

		/**
		 * Drops the context and the pooled views; obtainSymbol cannot inflate again until the
		 * context is set once more.
		 */
		void release() {
			context = null;
			recycledViews.clear();
		}

		/**
		 * Adds every child of the group to the pool, last child first, then detaches them all so
		 * they can be added to any row. Every child must be a TextView. Example: a group with 3
		 * symbols makes the pool 3 views larger and leaves the group empty.
		 */
		void recycleChildren(ViewGroup viewGroup) {
			for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
				recycledViews.add((TextView) viewGroup.getChildAt(i));
			}
			viewGroup.removeAllViews();
		}
	}

	/**
	 * Provides a reference to the views for each data item
	 * Complex data items may need more than one view per item, and
	 * you provide access to all the views for a data item in a view holder
	 */
	public final class ChildViewHolder extends ExpandableViewHolder {
		/**
		 * Views looked up once per holder. Which ones are non-null depends on the child type, on
		 * compact and on extendedCells, the same flags that decide which panels createValueHolder
		 * adds.
		 */
		private TalrerelImageView background;
		private TextView name;
		private TextView price;
		private TextView extendedPrice;
		private TextView description;
		private TextView xLabel;
		private TextView xValue;
		private TextView yLabel;
		private TextView yValue;
		private TextView zLabel;
		private TextView zValue;
		private TextView maxLoad;
		private View detailsContainer;
		private View descriptionDivider;
		private View symbolsDivider;
		private ViewGroup symbols;
		private BookmarkImageView bookmark;
		private RatingBar ratingBar;
		private ImageView addToCart;
		private View visualize;
		private View web;

		public ChildViewHolder(View itemView, FlexibleAdapter adapter) {
			super(itemView, adapter);
		}

		/**
		 * Sets the row height from the compact flag, then looks up the views for the child type.
		 */
		public ChildViewHolder(View itemView, ChildType childType, FlexibleAdapter adapter) {
			this(itemView, adapter);

			itemView.getLayoutParams().height = itemView.getResources().getDimensionPixelOffset(
					compact ?
							com.talrerel.osmose.android.acovapro.R.dimen.categorychild_recyclers_item_height_small :
							com.talrerel.osmose.android.acovapro.R.dimen.categorychild_recyclers_item_height
			);

			switch (childType) {
				case FURNITURE:
					background = (TalrerelImageView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_background);
					name = (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_name);
					price = (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_price);
					ratingBar = (RatingBar) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_ratingbar);
					// Compact rows never get the buttons panel, so these stay null, and bindHolder
					// only reads them under the same compact check.
					bookmark = compact ? null : (BookmarkImageView) itemView
							.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_bookmark);
					addToCart = compact ? null : (ImageView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_add_to_cart);
					visualize = compact ? null : itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_visualize);
					web = compact ? null : itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_web);
					// These views exist only when createValueHolder added the details panel, that
					// is when extendedCells is true.
					detailsContainer = extendedCells ? itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_details_container) : null;
					extendedPrice = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_price_extended) : null;
					symbols = extendedCells ? (ViewGroup) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_symbols) : null;
					maxLoad = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_max_load_value) : null;
					xLabel = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_x) : null;
					xValue = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_x_value) : null;
					yLabel = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_y) : null;
					yValue = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_y_value) : null;
					zLabel = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_z) : null;
					zValue = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_z_value) : null;
					description = extendedCells ? (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_description) : null;
					descriptionDivider = extendedCells ? itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_description_divider) : null;
					symbolsDivider = extendedCells ? itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_symbols_divider) : null;
					// The dimension labels never change for this adapter, so they are set once per
					// holder rather than on each bind.
					if (xLabel != null) {
						xLabel.setText(xInitial);
					}
					if (yLabel != null) {
						yLabel.setText(yInitial);
					}
					if (zLabel != null) {
						zLabel.setText(zInitial);
					}
					break;
				// Capture rows have only a background image and a name.
				case SERVER_CAPTURE:
					background = (TalrerelImageView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_servercapture_background);
					name = (TextView) itemView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_servercapture_name);
					break;
				default:
					throw new IllegalArgumentException("Unknown category child type");
			}
		}
	}

	/**
	 * Wraps one CategoryChild. The caches belong to the item, so display values are worked out on
	 * the first bind and reused when the row is bound again.
	 */
	public final class FurnitureItem extends AbstractTypedItem {

		private FurnitureAdapter.FurnitureCache furnitureCache;
		private FurnitureAdapter.CaptureCache captureCache;

		private FurnitureItem(CategoryChild value) {
			super(value);
		}

		public FurnitureItem(boolean show, int baseHeight) {
			super(show, baseHeight);
		}

		/**
		 * The layout comes from the child type; any type other than furniture or server capture
		 * throws.
		 */
		@Override
		public final int getLayoutResId() {
			int layoutId;
			switch (((CategoryChild) value).type()) {
				case FURNITURE:
					layoutId = com.talrerel.osmose.android.acovapro.R.layout.item_furniture_base;
					break;
				case SERVER_CAPTURE:
					layoutId = com.talrerel.osmose.android.acovapro.R.layout.item_servercapture;
					break;
				default:
					throw new IllegalArgumentException(
							"Unsupported child type : " + ((CategoryChild) value).type());
			}
			return layoutId;
		}

		@Override
		public final FlexibleViewHolder createHolder(FlexibleAdapter adapter, View view) {
			return new ChildViewHolder(view, adapter);
		}

		/**
		 * Takes the value from the adapter's item at position, then fills the holder from this
		 * item's cache, building the cache first when it is missing.
		 */
		@Override public final void bindHolder(FlexibleAdapter adapter,
												  FlexibleViewHolder holder,
												  int position,
												  List payloads) {
			FurnitureAdapter.ChildViewHolder furnitureHolder = (FurnitureAdapter.ChildViewHolder) holder;
			CategoryChild valueToDisplay = (CategoryChild) ((FurnitureAdapter.FurnitureItem) FurnitureAdapter.this.getItem(position)).value;
			final Context context = furnitureHolder.itemView.getContext();
			// A selected row drops its caches so that price, bookmark state and the other values
			// are read again on this bind.
			if (FurnitureAdapter.this.isSelected(position)) {
				furnitureCache = null;
				captureCache = null;
			}
			switch (valueToDisplay.type()) {
				case FURNITURE:
					final Furniture furniture = (Furniture) valueToDisplay;
					// The rating shows only when the catalog has a reviews tab. The price is kept
					// only when the furniture displays prices and priceAsString gives a non-null
					// value.
					if (furnitureCache == null) {
						furnitureCache = new FurnitureCache();
						furnitureCache.showRating =
								furniture.catalog().getFurnitureDescriptionTabs().contains(FurnitureDescTabs.ServerTabs.REVIEWS);
						furnitureCache.price =
								furniture.displayPrice() ? Optional.fromNullable(FurniturePrices.priceAsString(furniture)) : Optional.absent();
						furnitureCache.photoUrl = furniture.mainPhoto();
						// Inside the lambda, this is the item, so the URL is read when the
						// callback runs; the callback runs only after photoUrl is checked present.
						// It builds a request with the shared options for the adapter's display
						// style and applies that style to the view.
						furnitureCache.photo = imageView -> imageView.set(
								PhotoUtils.applyPhotoStyle(
										outerAdapter().requestManager(imageView.getContext())
												.load((Object) this.furnitureCache.photoUrl.get())
												.apply(requestOptions.get(outerAdapter().displayType)),
										imageView,
										outerAdapter().displayType, false
								)
						);
						if (!compact) {
							furnitureCache.bookmarked = Bookmarks.isBookmarked(furniture);
						}
						// Rooms and rows without extended cells skip this, so these fields stay
						// null; bindHolder reads them only for extended, non-room rows. A missing
						// dimension or max load is shown as "-".
						if (extendedCells && !furniture.isRoom()) {
							furnitureCache.symbolList = furniture.symbolsAsList();
							furnitureCache.xText = furniture.hasX() ? furniture.getXAsString(false) : "-";
							furnitureCache.yText = furniture.hasY() ? furniture.getYAsString(false) : "-";
							furnitureCache.zText = furniture.hasZ() ? furniture.getZAsString(false) : "-";
							furnitureCache.maxLoadText =
									furniture.hasMaxLoad() ? furniture.maxLoadAsString(false) : "-";
							furnitureCache.shortDescription = furniture.shortDescription();
						}
					}
					FurnitureCache cache = furnitureCache;
					if (cache.photoUrl.isPresent()) {
						// A recycled holder may still have the plain background set for a row with
						// no photo, so it is cleared before the photo loads.
						ViewAnimations.setBackgroundKeepPadding(furnitureHolder.background, (Drawable) null);
						cache.photo.call(furnitureHolder.background);
					} else {
						furnitureHolder.background.setBackgroundColor(
								TextUtils2.getColor(context, com.talrerel.osmose.android.acovapro.R.color.background));
						furnitureHolder.background
								.setImageResource(com.talrerel.osmose.android.acovapro.R.drawable.placeholder_no_photo);
					}
					furnitureHolder.name.setText(furniture.name());
					furnitureHolder.ratingBar.setVisibility(cache.showRating ? View.VISIBLE : View.GONE);
					if (cache.showRating) {
						furnitureHolder.ratingBar.setRating(furniture.getPopularity());
					}
					// With extended cells the price is shown in the details panel, so the basic
					// price stays hidden.
					if (cache.price.isPresent() && !extendedCells) {
						furnitureHolder.price.setVisibility(View.VISIBLE);
						furnitureHolder.price.setText(cache.price.get());
					} else {
						furnitureHolder.price.setVisibility(View.GONE);
					}
					// Each button shows only when its condition holds. A hidden button gets a null
					// click listener, so a recycled holder does not keep the action of an earlier
					// row.
					if (!compact) {
						final boolean showBookmark = Bookmarks.isEnabled(context) && !furniture.isRoom();
						final boolean showAddToCart = !furniture.isRoom() && DataLayerFactory.version().isCartDisplayed();
						final boolean showVisualize = !isInfoHidden() && furniture.isDisplayable();
						final boolean showWeb = !furniture.isRoom() && furniture.hasUrl();
						furnitureHolder.bookmark.setVisibility(showBookmark ? View.VISIBLE : View.GONE);
						furnitureHolder.bookmark.setOnClickListener(
								showBookmark ? (view) -> bookmarkFurniture(this, furniture, position) : null
						);
						// Uses the cached state, which refreshBookmarks updates and a bind of a
						// selected row reads again.
						furnitureHolder.bookmark.setBookmarked(cache.bookmarked);
						furnitureHolder.addToCart.setVisibility(showAddToCart ? View.VISIBLE : View.GONE);
						furnitureHolder.addToCart.setOnClickListener(
								showAddToCart ? (view) -> addFurnitureToCart(this, furniture) : null
						);
						furnitureHolder.visualize.setVisibility(showVisualize ? View.VISIBLE : View.GONE);
						furnitureHolder.visualize.setOnClickListener(
								showVisualize ? (view) -> visualizeFurniture(this, furniture, position) : null
						);
						furnitureHolder.web.setVisibility(showWeb ? View.VISIBLE : View.GONE);
						furnitureHolder.web.setOnClickListener(
								showWeb ? (view) -> openFurnitureWeb(this, furniture) : null
						);
					}
					if (extendedCells) {
						if (furniture.isRoom()) {
							furnitureHolder.detailsContainer.setVisibility(View.GONE);
						} else {
							furnitureHolder.detailsContainer.setVisibility(View.VISIBLE);

							final boolean showSymbols = !cache.symbolList.isEmpty();
							boolean showPrice = cache.price.isPresent();
							boolean showDescription = cache.shortDescription.isPresent();
							final ViewGroup symbolViewGroup = furnitureHolder.symbols;
							furnitureHolder.extendedPrice.setVisibility(showPrice ? View.VISIBLE : View.GONE);
							furnitureHolder.extendedPrice.setText(cache.price.orNull());
							symbolViewGroup.setVisibility(showSymbols ? View.VISIBLE : View.GONE);
							furnitureHolder.symbolsDivider.setVisibility(showSymbols ? View.VISIBLE : View.GONE);

							// The symbols from this holder's earlier bind go back to the pool
							// first, then one view is taken per symbol. Example: 3 old symbols and
							// 2 new ones leave 1 view in the pool.
							symbolPool.recycleChildren(furnitureHolder.symbols);
							if (showSymbols) {
								for (String symbol : cache.symbolList) {
									TextView symbolView = symbolPool.obtainSymbol(compact, symbolsFont, symbolViewGroup);
									symbolView.setText(symbol);
									symbolViewGroup.addView(symbolView);
								}
							}
							furnitureHolder.xValue.setText(cache.xText);
							furnitureHolder.yValue.setText(cache.yText);
							furnitureHolder.zValue.setText(cache.zText);
							furnitureHolder.maxLoad.setText(cache.maxLoadText);
							furnitureHolder.description.setVisibility(showDescription ? View.VISIBLE : View.GONE);
							furnitureHolder.description.setText(cache.shortDescription.orNull());

							// The divider sits between price and description, so it shows only
							// when both do.
							furnitureHolder.descriptionDivider.setVisibility(showPrice && showDescription
									? View.VISIBLE : View.GONE);

							// Text alignment rules
							RelativeLayout.LayoutParams priceParams =
									(RelativeLayout.LayoutParams) furnitureHolder.extendedPrice.getLayoutParams();
							RelativeLayout.LayoutParams descriptionParams =
									(RelativeLayout.LayoutParams) furnitureHolder.description.getLayoutParams();
							// addRule with 0 removes a rule, and each case undoes rules another
							// case may have set on this recycled holder. Price only: the right and
							// end anchoring is dropped and the price is centered. Description
							// only: the anchor to the divider is dropped and the description is
							// centered. Both: centering is removed, the description sits before
							// the divider and the price is anchored right. With neither, the old
							// rules stay, but both views are gone.
							if (showPrice && !showDescription) {
								if (Build.VERSION.SDK_INT >= 17) {
									priceParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
								}
								priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
								priceParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							} else if (showDescription && !showPrice) {
								if (Build.VERSION.SDK_INT >= 17) {
									descriptionParams.addRule(RelativeLayout.START_OF, 0);
								}
								descriptionParams.addRule(RelativeLayout.LEFT_OF, 0);
								descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							} else if (showPrice && showDescription) {
								priceParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
								descriptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
								if (Build.VERSION.SDK_INT >= 17) {
									descriptionParams.addRule(RelativeLayout.START_OF,
											com.talrerel.osmose.android.acovapro.R.id.item_furniture_description_divider);
									priceParams.addRule(RelativeLayout.ALIGN_PARENT_END);
								}
								descriptionParams.addRule(RelativeLayout.LEFT_OF,
										com.talrerel.osmose.android.acovapro.R.id.item_furniture_description_divider);
								priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							}
						}
					}
					break;
				case SERVER_CAPTURE:
					ServerCapture capture = (ServerCapture) valueToDisplay;
					if (captureCache == null) {
						captureCache = new CaptureCache();
						// The photo is read once into a final local, so the callback keeps using
						// the value from the first bind.
						final Optional<String> photo = capture.mainPhoto();
						captureCache.image = imageView -> {
							if (photo.isPresent()) {
								imageView.set(
										PhotoUtils.applyPhotoStyle(
												outerAdapter().requestManager(imageView.getContext())
														.load((Object) photo.get())
														.apply(requestOptions.get(outerAdapter().displayType)),
												imageView,
												outerAdapter().displayType, false
										)
								);
							} else {
								imageView.setImageResource(com.talrerel.osmose.android.acovapro.R.drawable.placeholder_no_photo);
							}
						};
					}
					// Loads the photo, or sets the no-photo image when the capture has none.
					captureCache.image.call(furnitureHolder.background);
					furnitureHolder.name.setText(capture.name());
					break;
				default:
					throw new IllegalArgumentException("Unknown category child type");
			}
		}

		/**
		 * Adds panels to a newly inflated furniture row before its holder is built. The details
		 * panel goes right after the basic view and the buttons panel after that. Example: with
		 * the basic view at index 0, details go to 1 and buttons to 2; without details, buttons go
		 * to 1.
		 */
		@Override
		public final FlexibleViewHolder createValueHolder(FlexibleAdapter adapter, View valueView) {
			ChildType type = ((CategoryChild) value).type();
			switch (type) {
				case FURNITURE:
					// Add details structure
					RelativeLayout mainView = (RelativeLayout) valueView
							.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_main_view);
					View child = mainView.findViewById(com.talrerel.osmose.android.acovapro.R.id.item_furniture_basic_view);
					int indexOffset = mainView.indexOfChild(child);
					if (extendedCells) {
						View detailsView = getInflater(valueView)
								.inflate(com.talrerel.osmose.android.acovapro.R.layout.item_furniture_details, mainView, false);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						// In compact rows the details panel sits at the parent's right. Otherwise
						// it sits left of the buttons panel, which is added next and anchored to
						// the right.
						if (compact) {
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							if (Build.VERSION.SDK_INT >= 17) {
								params.addRule(RelativeLayout.ALIGN_PARENT_END);
							}
						} else {
							params.addRule(RelativeLayout.LEFT_OF, com.talrerel.osmose.android.acovapro.R.id.item_furniture_buttons);
							if (Build.VERSION.SDK_INT >= 17) {
								params.addRule(RelativeLayout.START_OF, com.talrerel.osmose.android.acovapro.R.id.item_furniture_buttons);
							}
						}

						mainView.addView(detailsView, ++indexOffset, params);
					}

					// Add buttons
					if (!compact) {
						View buttonsView = getInflater(valueView)
								.inflate(com.talrerel.osmose.android.acovapro.R.layout.item_furniture_buttons, mainView, false);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						if (Build.VERSION.SDK_INT >= 17) {
							params.addRule(RelativeLayout.ALIGN_PARENT_END);
						}
						mainView.addView(buttonsView, ++indexOffset, params);
					}

					// Align the basic view next to the added views
					RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
					if (extendedCells) {
						childParams.addRule(RelativeLayout.LEFT_OF, com.talrerel.osmose.android.acovapro.R.id.item_furniture_details);
						if (Build.VERSION.SDK_INT >= 17) {
							childParams.addRule(RelativeLayout.START_OF, com.talrerel.osmose.android.acovapro.R.id.item_furniture_details);
						}
					} else if (!compact) {
						childParams.addRule(RelativeLayout.LEFT_OF, com.talrerel.osmose.android.acovapro.R.id.item_furniture_buttons);
						if (Build.VERSION.SDK_INT >= 17) {
							childParams.addRule(RelativeLayout.START_OF, com.talrerel.osmose.android.acovapro.R.id.item_furniture_buttons);
						}
					}

					break;
				case SERVER_CAPTURE:
					break;
				default:
					throw new IllegalArgumentException("Unknown category child type");
			}
			return new ChildViewHolder(valueView, type, adapter);
		}

		/**
		 * One inflater, made from the context of the first view that needs it, serves every item
		 * of the adapter.
		 */
		private LayoutInflater getInflater(View view) {
			if (inflater == null) {
				inflater = LayoutInflater.from(view.getContext());
			}
			return inflater;
		}

		/**
		 * Furniture info is hidden on compact rows or when there is no datasheet. Captures always
		 * count as hidden, so a tap on them opens them at once.
		 */
		private boolean isInfoHidden() {
			boolean hidden;
			switch (((CategoryChild) value).type()) {
				case FURNITURE:
					Furniture furniture = (Furniture) value;
					hidden = compact || !furniture.hasDatasheet();
					break;
				case SERVER_CAPTURE:
					hidden = true;
					break;
				default:
					throw new IllegalArgumentException("Unknown child category type");
			}
			return hidden;
		}

		/**
		 * Lambdas inside the item use this to reach the adapter, since this in them means the
		 * item.
		 */
		private FurnitureAdapter outerAdapter() {
			return FurnitureAdapter.this;
		}
	}

	/**
	 * Display values worked out on an item's first bind. The symbol list, dimension texts, max
	 * load and description are set only for extended, non-room rows.
	 */
	private static final class FurnitureCache {
		private Optional<String> photoUrl;
		private ListCallback<TalrerelImageView> photo;
		private Optional<String> price;
		private boolean showRating;
		private boolean bookmarked;
		private List<String> symbolList;
		private String xText;
		private String yText;
		private String zText;
		private String maxLoadText;
		private Optional<String> shortDescription;
	}

	/**
	 * Holds only the image loader, since the capture name is read from the capture on each bind.
	 */
	private static final class CaptureCache {
		private ListCallback<TalrerelImageView> image;
	}
}
