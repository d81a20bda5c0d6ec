/*
 * Feeds a RecyclerView with cart rows of several kinds: configurations, projects, top and bottom
 * project separators, an ads block and text. Each row kind gets its own layout, and a holder whose
 * view lookups and click handlers are set up for that same kind. A configuration row can expand to
 * list its shade and accessory details. Those detail views come from a pool keyed by view type:
 * each bind hands the previous children back to the pool before taking or inflating new ones, and
 * inflating needs the context set when the adapter is attached to a RecyclerView. User actions in
 * a holder (quantity commit, button clicks, variant changes) look up the row at the holder's
 * current position and notify every registered PartListener. Expansion state lives in each row's
 * selected flag, which updateItems copies from old configuration rows to new ones with equal
 * configurations.
 */
package com.talrerel.osmose.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.PartListener;
import com.talrerel.osmose.android.cart.process.rows.ConfigRow;
import com.talrerel.osmose.android.cart.process.rows.ProjectRow;
import com.talrerel.osmose.android.cart.process.rows.SortableRow;
import com.talrerel.osmose.android.cart.process.rows.SortableRow.RowKind;
import com.talrerel.osmose.android.cart.process.rows.TextRow;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.CartResources.CartMessage;
import com.talrerel.osmose.android.util.EditorActionHandler;
import com.talrerel.osmose.android.util.FieldListeners;
import com.talrerel.osmose.android.util.FurnitureVariantSpinner;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextFieldFocusListener;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.Tintable;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem.Usage;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.PhotoStyle;
import java.util.function.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CartAdapter extends ItemAdapter<CartAdapter.CartItem> {

  /**
   * One set of Glide request options per PhotoStyle, built once in the static block and shared by
   * every adapter instance, so bind only looks them up by style instead of building them for each
   * row.
   */
  private static final Map<PhotoStyle, com.bumptech.glide.request.RequestOptions> placeholderOptions = Maps.newHashMap();

  static {
    // Every style gets the memory scale factor and the same placeholder and error drawables, so
    // each PhotoStyle value has an entry before any bind runs.
    for (final PhotoStyle style : PhotoStyle.values()) {
      placeholderOptions.put(
          style,
          PhotoUtils.getRequestOptions(style)
              .sizeMultiplier(TextUtils2.memoryScale)
              .placeholder(R.drawable.placeholder_no_photo)
              .error(R.drawable.placeholder_photo_error));
    }
  }

  /**
   * Holds detached detail views (headers, shades, accessories) between binds, so configuration
   * rows can reuse them instead of inflating new ones on each rebind.
   */
  private final ViewPool viewPool;
  /**
   * Every user action handled in a holder is reported to each listener in this set, in the set's
   * iteration order; the set is public so callers register listeners directly.
   */
  public final Set<PartListener> listeners = new HashSet<>();

  public CartAdapter(final Fragment fragment) {
    super(fragment);
    // The pool starts with no context and no lists; both are filled in only when the adapter is
    // attached.
    this.viewPool = new ViewPool();
  }

  @Override
  public final void onAttachedToRecyclerView(final RecyclerView recyclerView) {
    // createView inflates with this context, so the pool can only create views between attach and
    // detach; the three empty lists let bind take the existing-but-empty branch instead of the
    // missing-list branch.
    viewPool.context = recyclerView.getContext();
    viewPool.viewsByType.put(ViewPool.ViewType.HEADER, new ArrayList<>());
    viewPool.viewsByType.put(ViewPool.ViewType.SHADE, new ArrayList<>());
    viewPool.viewsByType.put(ViewPool.ViewType.ACCESSORY, new ArrayList<>());
    // The pool is fully set up before the superclass handles attachment.
    super.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public final void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
    // After detach the context is dropped and every pooled view is discarded, so views inflated
    // for one RecyclerView are never handed to another; a later attach creates fresh lists.
    super.onDetachedFromRecyclerView(recyclerView);
    viewPool.context = null;
    for (final List<ViewPool.PooledView> views : viewPool.viewsByType.values()) {
      views.clear();
    }
    viewPool.viewsByType.clear();
  }

  @Override
  public final void updateItems(final List<CartItem> newItems) {
    // Works on a copy, so removing entries below leaves the adapter's own item list untouched.
    final List<CartItem> items = Lists.newArrayList(getItems(true));

    // Keep only the old items that are expanded
    final Iterator<CartAdapter.CartItem> oldItemsIterator = items.iterator();
    // Only selected (expanded) rows can pass their state on. Items with a null value are dropped
    // too, so the matching loop below can read oldItem.value without a null check.
    while (oldItemsIterator.hasNext()) {
      final SortableRow row = oldItemsIterator.next().value;
      if (row == null || !row.selected) {
        oldItemsIterator.remove();
      }
    }

    // Restore expanded items when updating
    for (final AbstractTypedItem<SortableRow, eu.davidea.viewholders.FlexibleViewHolder> newItem : newItems) {
      if (newItem.value == null) {
        continue;
      }
      for (final AbstractTypedItem<SortableRow, eu.davidea.viewholders.FlexibleViewHolder> oldItem : items) {
        // Both kinds are checked before the casts to ConfigRow, so project, text, separator and
        // ads rows never reach the configuration comparison.
        if (newItem.value.kind.equals(RowKind.CONFIG)
            && oldItem.value.kind.equals(RowKind.CONFIG)) {
          if (((ConfigRow) newItem.value)
              .recap.getConfiguration()
              .equals(((ConfigRow) oldItem.value).recap.getConfiguration())) {
            newItem.value.selected = true;
          }
        }
      }
    }

    // The base update runs last, so by the time the adapter sees the new items their selected
    // flags are already restored.
    super.updateItems(newItems);
  }

  // *********************************************************************************************
  // ITEM
  // *********************************************************************************************

  public final class CartItem extends AbstractTypedItem<SortableRow, eu.davidea.viewholders.FlexibleViewHolder> {
    /**
     * Built lazily on the first bind of a configuration row and kept for the life of the item, so
     * the category lookup and the photo-style choice run once per item rather than on every
     * rebind.
     */
    private PhotoCache photoCache;

    public CartItem(final SortableRow row) {
      super(row);
    }

    public CartItem(final boolean enabled, final int floatingViewResId) {
      super(enabled, floatingViewResId);
    }

    @Override
    public final int getLayoutResId() {
      final int layoutResId;
      // Each row kind maps to exactly one layout, and both separator kinds share one. A kind not
      // listed here throws instead of falling back to some other layout.
      switch (this.value.kind) {
        case CONFIG:
          layoutResId = R.layout.item_cart;
          break;
        case PROJECT:
          layoutResId = R.layout.item_cart_project;
          break;
        case PROJECT_TOP_SEPARATOR:
        case PROJECT_BOTTOM_SEPARATOR:
          layoutResId = R.layout.item_cart_separator;
          break;
        case ADS:
          layoutResId = R.layout.item_cart_ads;
          break;
        case TEXT:
          layoutResId = R.layout.item_cart_text;
          break;
        default:
          throw new IllegalArgumentException("Unsupported cart item type");
      }
      return layoutResId;
    }

    @Override
    public final eu.davidea.viewholders.FlexibleViewHolder createHolder(
        final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final View view) {
      // This holder is built without a row kind, so none of its views are looked up and no
      // listeners are attached; createValueHolder is the path that wires views for a specific
      // kind.
      return new ItemViewHolder(view, adapter);
    }

    @Override
    public final void bindHolder(
        final eu.davidea.flexibleadapter.FlexibleAdapter adapter,
        final eu.davidea.viewholders.FlexibleViewHolder holder,
        final int position,
        final List payloads) {
      // The cast relies on the holder having been produced by createHolder or createValueHolder.
      final ItemViewHolder itemHolder = (ItemViewHolder) holder;
      final Context context = itemHolder.itemView.getContext();

      switch (value.kind) {
        case CONFIG:
          final ConfigRow rowConfig = (ConfigRow) value;
          // When the configuration has no main photo, the cache is still created with a null
          // loader, so later binds go straight to the placeholder without repeating the lookups.
          if (this.photoCache == null
              && value.kind.equals(RowKind.CONFIG)) {
            this.photoCache = new PhotoCache();
            final Furniture furniture = rowConfig.recap.getConfiguration().furniture();
            final Optional<String> mainPhotoUrl = rowConfig.recap.mainPhoto();
            if (mainPhotoUrl.isPresent()) {
              // The style depends on the furniture's catalog and on its category; the category
              // lookup may return null, hence fromNullable.
              final PhotoStyle photoStyle =
                  PhotoUtils.getPhotoStyle(
                      furniture.catalog(),
                      Optional.fromNullable(Repositories.categories().findByFurnitureId(furniture.id())));
              // Stores a loader rather than a loaded image. Each bind runs it on whichever image
              // view the holder has at that moment: it loads the URL with the style's shared
              // options, applies the style to the view, then clears the view's background while
              // keeping its padding.
              this.photoCache.photo =
                  r -> {
                    r.set(
                        PhotoUtils.applyPhotoStyle(
                            CartAdapter.this.requestManager(r.getContext())
                                .load(mainPhotoUrl.get())
                                .apply(placeholderOptions.get(photoStyle)),
                            r,
                            photoStyle,
                            false));
                    ViewAnimations.setBackgroundKeepPadding(r, (Drawable) null);
                  };
            } else {
              this.photoCache.photo = null;
            }
          }
          // Local copy of the cache that the FURNITURE branch below reads.
          final PhotoCache photoCache = this.photoCache;

          // Decides whether the price view is shown at all or hidden with GONE.
          final boolean displayPrice = rowConfig.recap.getConfiguration().displayPrice();
          final float radius =
              context.getResources()
                  .getDimensionPixelOffset(R.dimen.button_rounded_radius);
          final int itemBackgroundColor;
          final int buttonBackgroundColor;
          final boolean bottomLine, bottomLineBig, sideLine;

          // The row's place in its project sets the corners, colors and separator lines. ALONE
          // rounds all four corners, shows no lines and uses the default card color with the light
          // project color on the quantity button. MIDDLE squares every corner and shows the thin
          // bottom line plus both side lines. BOTTOM rounds only the corners given by the last two
          // flags and shows the big bottom line instead of the thin one. MIDDLE and BOTTOM swap
          // the two colors. Any other position takes ALONE's colors and lines but sets no corner
          // radii.
          switch (rowConfig.recap.projectPosition()) {
            case ALONE:
              ViewAnimations.setCornerRadii(
                  itemHolder.background, radius, true, true, true, true);
              itemBackgroundColor = R.color.item_background;
              buttonBackgroundColor = R.color.cart_project_item_light;
              bottomLine = false;
              bottomLineBig = false;
              sideLine = false;
              break;
            case MIDDLE:
              ViewAnimations.setCornerRadii(
                  itemHolder.background, radius, false, false, false, false);
              itemBackgroundColor = R.color.cart_project_item_light;
              buttonBackgroundColor = R.color.item_background;
              bottomLine = true;
              bottomLineBig = false;
              sideLine = true;
              break;
            case BOTTOM:
              ViewAnimations.setCornerRadii(
                  itemHolder.background, radius, false, false, true, true);
              itemBackgroundColor = R.color.cart_project_item_light;
              buttonBackgroundColor = R.color.item_background;
              bottomLine = false;
              bottomLineBig = true;
              sideLine = true;
              break;
            default:
              itemBackgroundColor = R.color.item_background;
              buttonBackgroundColor = R.color.cart_project_item_light;
              bottomLine = false;
              bottomLineBig = false;
              sideLine = false;
              break;
          }

          ((Tintable) itemHolder.background)
              .setBackgroundTint(TextUtils2.getColorStateList(context, itemBackgroundColor));
          ((Tintable) itemHolder.quantityValidator)
              .setBackgroundTint(TextUtils2.getColorStateList(context, buttonBackgroundColor));
          // The thin line is hidden with INVISIBLE and so keeps its space, while the big line and
          // the side lines use GONE and take up none.
          itemHolder.bottomLine.setVisibility(bottomLine ? View.VISIBLE : View.INVISIBLE);
          itemHolder.bottomLineBig.setVisibility(
              bottomLineBig ? View.VISIBLE : View.GONE);
          itemHolder.configLeftLine.setVisibility(sideLine ? View.VISIBLE : View.GONE);
          itemHolder.configRightLine.setVisibility(sideLine ? View.VISIBLE : View.GONE);

          // The previous detail views are handed back to the pool before removeAllViews detaches
          // them, which is what lets the item loop below reuse them. Children with no PooledView
          // tag are ignored by recycle and simply dropped.
          for (int i = itemHolder.accessoryLayout.getChildCount() - 1; i >= 0; i--) {
            viewPool.recycle(itemHolder.accessoryLayout.getChildAt(i));
          }
          itemHolder.accessoryLayout.removeAllViews();

          for (int i = itemHolder.shadeLayout.getChildCount() - 1; i >= 0; i--) {
            viewPool.recycle(itemHolder.shadeLayout.getChildAt(i));
          }
          itemHolder.shadeLayout.removeAllViews();

          if (!displayPrice) {
            itemHolder.priceView.setVisibility(View.GONE);
          } else {
            itemHolder.priceView.setVisibility(View.VISIBLE);
            // The price text comes from the configuration's prices object as a ready-made string.
            itemHolder.priceView.setText(rowConfig.recap.getConfiguration().prices()
                .totalAsString());
          }

          // Builds the "added" label, a space and the formatted creation date.
          final String date =
              new StringBuilder()
                  .append(context.getString(R.string.cart_item_added))
                  .append(" ")
                  .append(DateUtils.format(rowConfig.recap.getConfiguration()
                      .getCreationDate()))
                  .toString();
          itemHolder.dateView.setText(date);
          // The quantity is formatted with the default locale. The validator button is visible
          // only while the field has focus, matching what the holder's focus listener does when
          // focus changes.
          itemHolder.quantityField.setText(
              String.format(Locale.getDefault(), "%d", rowConfig.recap.getQuantity()));
          itemHolder.quantityValidator.setVisibility(
              itemHolder.quantityField.hasFocus() ? View.VISIBLE : View.INVISIBLE);

          // Items are handled in the recap's order, so detail views are appended to the shade and
          // accessory layouts in that same order; an item type not listed in this switch adds
          // nothing.
          for (final _ConfigurationViewItem item : rowConfig.recap.getItems()) {
            switch (item.getType()) {
              case FURNITURE:
                final ConfigurationViewFurniture furniture = ((ConfigurationViewFurniture) item);

                // A null loader means the configuration has no main photo, so the no-photo
                // placeholder is shown instead.
                if (photoCache.photo != null) {
                  photoCache.photo.accept(itemHolder.photo);
                } else {
                  itemHolder.photo.setImageResource(R.drawable.placeholder_no_photo);
                }

                itemHolder.nameView.setText(furniture.name());

                // The visualize button is hidden with GONE when the furniture cannot be displayed.
                if (furniture.isDisplayable()) {
                  itemHolder.visualizeButton.setVisibility(View.VISIBLE);
                } else {
                  itemHolder.visualizeButton.setVisibility(View.GONE);
                }

                if (furniture.hasReference()) {
                  itemHolder.referenceView.setText(furniture.reference(Usage.CART));
                  itemHolder.referenceView.setVisibility(View.VISIBLE);
                } else {
                  itemHolder.referenceView.setVisibility(View.GONE);
                }

                if (furniture.hasDescription()) {
                  itemHolder.descriptionView.setText(furniture.description(Usage.CART));
                  itemHolder.descriptionView.setVisibility(View.VISIBLE);
                } else {
                  itemHolder.descriptionView.setVisibility(View.GONE);
                }

                // The update callback looks up the position at event time, like the button
                // handlers in ItemViewHolder.
                FurnitureVariantSpinner.bindVariants(
                    furniture,
                    itemHolder.variantLayout,
                    itemHolder.variantSpinner,
                    () -> {
                      // The row is the one captured at bind time, while the index is read live;
                      // each listener receives both.
                      final int index = itemHolder.getFlexibleAdapterPosition();
                      for (final PartListener listener : CartAdapter.this.listeners) {
                        listener.onPartUpdated(rowConfig, index);
                      }
                    });
                break;

              case SHADE_HEADER:
                final ConfigurationViewShadeHeader header = ((ConfigurationViewShadeHeader) item);
                final ViewPool.PooledView headerView;
                // Takes the first pooled header or inflates a new one. The same HEADER list serves
                // both shade and accessory headers, so a header released by one layout can be
                // reused in the other; the parent passed here only supplies layout params at
                // inflation.
                if (!viewPool.viewsByType.containsKey(ViewPool.ViewType.HEADER)) {
                  headerView = viewPool.createView(ViewPool.ViewType.HEADER, itemHolder.shadeLayout);
                } else {
                  if (viewPool.viewsByType.get(ViewPool.ViewType.HEADER).isEmpty()) {
                    headerView = viewPool.createView(ViewPool.ViewType.HEADER, itemHolder.shadeLayout);
                  } else {
                    headerView = viewPool.viewsByType.get(ViewPool.ViewType.HEADER).remove(0);
                  }
                }
                // Only the title is set on a header, so a reused header shows nothing left over
                // from its previous use.
                headerView.titleView.setText(header.title(Usage.CART));
                itemHolder.shadeLayout.addView(headerView.view);
                break;

              case ACCESSORY_HEADER:
                final ConfigurationViewAccessoryHeader accessoryHeader = ((ConfigurationViewAccessoryHeader) item);
                final ViewPool.PooledView accessoryHeaderView;
                // Uses the same pool and the same lookup order as shade headers, but inflates
                // against the accessory layout.
                if (!viewPool.viewsByType.containsKey(ViewPool.ViewType.HEADER)) {
                  accessoryHeaderView = viewPool.createView(ViewPool.ViewType.HEADER, itemHolder.accessoryLayout);
                } else {
                  if (viewPool.viewsByType.get(ViewPool.ViewType.HEADER).isEmpty()) {
                    accessoryHeaderView = viewPool.createView(ViewPool.ViewType.HEADER, itemHolder.accessoryLayout);
                  } else {
                    accessoryHeaderView = viewPool.viewsByType.get(ViewPool.ViewType.HEADER).remove(0);
                  }
                }
                accessoryHeaderView.titleView.setText(accessoryHeader.title(Usage.CART));
                itemHolder.accessoryLayout.addView(accessoryHeaderView.view);
                break;

              case SHADE:
                final ConfigurationViewPart shade = ((ConfigurationViewPart) item);
                final ViewPool.PooledView shadeView;
                // Shade views come from their own pool list, following the same reuse-or-inflate
                // order as the headers.
                if (!viewPool.viewsByType.containsKey(ViewPool.ViewType.SHADE)) {
                  shadeView = viewPool.createView(ViewPool.ViewType.SHADE, itemHolder.shadeLayout);
                } else {
                  if (viewPool.viewsByType.get(ViewPool.ViewType.SHADE).isEmpty()) {
                    shadeView = viewPool.createView(ViewPool.ViewType.SHADE, itemHolder.shadeLayout);
                  } else {
                    shadeView = viewPool.viewsByType.get(ViewPool.ViewType.SHADE).remove(0);
                  }
                }
                // Overwrites both the title and the details, so a reused shade view carries no
                // text from its previous part.
                bindPart(context, shadeView, shade);
                itemHolder.shadeLayout.addView(shadeView.view);
                break;

              case ACCESSORY:
                final ConfigurationViewPart accessory = ((ConfigurationViewPart) item);
                final ViewPool.PooledView accessoryView;
                // Accessory views come from their own pool list, following the same
                // reuse-or-inflate order.
                if (!viewPool.viewsByType.containsKey(ViewPool.ViewType.ACCESSORY)) {
                  accessoryView = viewPool.createView(ViewPool.ViewType.ACCESSORY, itemHolder.accessoryLayout);
                } else {
                  if (viewPool.viewsByType.get(ViewPool.ViewType.ACCESSORY).isEmpty()) {
                    accessoryView = viewPool.createView(ViewPool.ViewType.ACCESSORY, itemHolder.accessoryLayout);
                  } else {
                    accessoryView = viewPool.viewsByType.get(ViewPool.ViewType.ACCESSORY).remove(0);
                  }
                }
                bindPart(context, accessoryView, accessory);
                itemHolder.accessoryLayout.addView(accessoryView.view);
                break;
            }
          }

          // Expansion follows the row's selected flag and is applied with no animation, so
          // rebinding a row does not replay an expand or collapse.
          if (rowConfig.selected) {
            itemHolder.expand(ViewAnimations.AnimationMode.INSTANT);
          } else {
            itemHolder.collapse(ViewAnimations.AnimationMode.INSTANT);
          }
          break;

        case ADS:
          // The ads holder fills its content once, when the holder is created, so there is nothing
          // to bind here.
          break;

        case PROJECT:
          final ProjectRow rowProject = (ProjectRow) value;
          itemHolder.titleView.setText(rowProject.project.name());
          itemHolder.dateView.setText(DateUtils.format(rowProject.project.getLastUpdateDate()));
          itemHolder.priceView.setText(rowProject.label);
          // The row's position field is shown as the product count, and its value picks the label.
          // For example, 3 gives "3" followed by the plural string, while 1 or 0 takes the
          // singular string.
          final int position1 = rowProject.position;
          itemHolder.productCountView.setText(
              String.format(
                  Locale.getDefault(),
                  "%d %s",
                  position1,
                  context.getString(
                      position1 > 1
                          ? R.string.projects_product_count
                          : R.string.projects_product_count_single)));

          // Project photos always use the CENTER_CROP options and are loaded straight into the
          // view, without the per-style step used for configurations.
          final Optional<String> mainPhotoUrl = rowProject.project.mainPhoto();
          if (mainPhotoUrl.isPresent()) {
            itemHolder.photo.set(
                requestManager(context)
                    .load(mainPhotoUrl.get())
                    .apply(placeholderOptions.get(PhotoStyle.CENTER_CROP)));
          } else {
            itemHolder.photo.setImageResource(R.drawable.placeholder_no_photo);
          }
          break;

        case PROJECT_TOP_SEPARATOR:
          // Separator rows have no data to bind.
          break;

        case PROJECT_BOTTOM_SEPARATOR:
          break;

        case TEXT:
          // Highlighted text is centered horizontally; otherwise NO_GRAVITY is set, which also
          // resets any gravity left on the view by an earlier bind.
          final TextRow rowText = (TextRow) value;
          itemHolder.titleView.setText(rowText.text);
          itemHolder.titleView.setGravity(
              rowText.highlighted ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
          break;

        default:
          throw new IllegalArgumentException("Unsupported cart item type");
      }
    }

    /**
     * Builds the title from the bullet_symbol string, a space, the name and, when present, the
     * quantity text appended with no separator. Reference, unit details and description are joined
     * with "<br/>" only between the parts that exist: a reference plus a description gives
     * "reference<br/>description". When no part exists the details view is hidden. Shade and
     * accessory views are both filled through this method.
     */
    private void bindPart(
        final Context context, final ViewPool.PooledView shadeView, final ConfigurationViewPart part) {
      final StringBuilder nameBuilder = new StringBuilder(part.name(Usage.CART));
      if (part.hasQuantity()) {
        nameBuilder.append(part.quantity(Usage.CART));
      }
      shadeView.titleView.setText(
          context.getString(R.string.bullet_symbol) + " " + nameBuilder.toString());

      // 200 is only the builder's starting capacity; longer details still grow it.
      final StringBuilder detailsBuilder = new StringBuilder(200);

      if (part.hasReference()) {
        detailsBuilder.append(part.reference(Usage.CART));
      }

      if (part.hasUnitDetails()) {
        if (detailsBuilder.length() > 0) {
          detailsBuilder.append("<br/>");
        }
        detailsBuilder.append(part.unitDetails(Usage.CART));
      }

      if (part.hasDescription()) {
        if (detailsBuilder.length() > 0) {
          detailsBuilder.append("<br/>");
        }
        detailsBuilder.append(part.description(Usage.CART));
      }

      final String details = detailsBuilder.toString();
      if (details.length() > 0) {
        shadeView.detailsView.setVisibility(View.VISIBLE);
        shadeView.detailsView.setText(details);
      } else {
        shadeView.detailsView.setVisibility(View.GONE);
      }
    }

    @Override
    public final eu.davidea.viewholders.FlexibleViewHolder createValueHolder(
        final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final View view) {
      // Passing the row kind makes the holder look up that kind's views and attach its listeners.
      return new ItemViewHolder(view, this.value.kind, adapter);
    }

    private CartAdapter adapter() {
      return CartAdapter.this;
    }
  }

  /**
   * One holder class serves every row kind. Only the fields for its own kind are assigned and the
   * rest stay null, so bindHolder reads only the fields that match the row's kind.
   */
  public final class ItemViewHolder extends ExpandableViewHolder {

    private View background;

    private View bottomLine;
    private View bottomLineBig;
    private View configLeftLine;
    private View configRightLine;

    private TalrerelImageView photo;
    private TextView nameView;
    private TextView titleView;
    private TextView priceView;
    private TextView dateView;
    private TextView descriptionView;
    private TextView referenceView;
    private TextView productCountView;
    private EditText quantityField;
    private Button quantityValidator;

    private View removeButton;
    private View visualizeButton;

    private View variantLayout;
    private Spinner variantSpinner;

    private ViewGroup shadeLayout;
    private ViewGroup accessoryLayout;

    // Ads
    private LinearLayout adsContainer;

    /**
     * Calls only the base constructor, leaving every view field null.
     */
    public ItemViewHolder(final View view, final eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
      super(view, adapter);
    }

    /**
     * Assigns the views and listeners for one row kind; an unknown kind throws, as in
     * getLayoutResId.
     */
    public ItemViewHolder(
        final View view, final RowKind kind, final eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
      this(view, adapter);

      switch (kind) {
        // Config
        case CONFIG:
          this.background = view.findViewById(R.id.item_cart_background);
          this.bottomLine = view.findViewById(R.id.item_cart_bottom_line);
          this.bottomLineBig = view.findViewById(R.id.item_cart_bottom_line_big);
          this.configLeftLine = view.findViewById(R.id.item_cart_config_left_line);
          this.configRightLine = view.findViewById(R.id.item_cart_config_right_line);

          this.photo =
              (TalrerelImageView)
                  view.findViewById(
                      R.id
                          .item_cart_photo);
          this.nameView =
              (TextView)
                  view.findViewById(
                      R.id
                          .item_cart_name);
          this.priceView =
              (TextView)
                  view.findViewById(
                      R.id
                          .item_cart_price);
          this.dateView = (TextView) view.findViewById(R.id.item_cart_date);
          this.quantityField =
              (EditText) view.findViewById(R.id.item_cart_quantity);
          this.quantityValidator =
              (Button)
                  view.findViewById(
                      R.id
                          .item_cart_quantity_validator);
          this.removeButton = view.findViewById(R.id.item_cart_button_remove);
          this.descriptionView =
              (TextView) view.findViewById(R.id.item_cart_description);
          this.referenceView =
              (TextView)
                  view.findViewById(R.id.item_cart_details_main_reference);
          this.visualizeButton = view.findViewById(R.id.item_cart_button_visualize);
          this.variantLayout =
              view.findViewById(R.id.item_cart_variant_layout);
          this.variantSpinner =
              (Spinner)
                  view.findViewById(
                      R.id.item_cart_furniture_variant_spinner);

          this.shadeLayout =
              (ViewGroup)
                  view.findViewById(
                      R.id.item_cart_details_shade_layout);
          this.accessoryLayout =
              (ViewGroup)
                  view.findViewById(
                      R.id.item_cart_details_accessory_layout);
          // Set only for configuration rows; it is the area the expand and collapse calls in
          // bindHolder act on.
          this.expandableView =
              view.findViewById(R.id.item_cart_expand_layout);

          this.removeButton.setContentDescription(
              CartResources.getCartString(
                  view.getContext(), CartMessage.cartItemRemove));

          // Pairs a focus listener built with a 1 to 99 range with callbacks. A focus change shows
          // or hides the validator button. A commit parses the text, raises it to at least 1 (a
          // committed "0" stores 1), writes it into the row's recap and reports the row and its
          // current position to each listener.
          this.quantityField.setOnFocusChangeListener(
              TextFieldFocusListener.create(
                  new FieldListeners.RangeFocusListener(1, 99),
                  new FieldListeners.FocusTextListener() {

                    @Override
                    public final void onFocusChanged(final boolean hasFocus) {
                      quantityValidator.setVisibility(
                          hasFocus ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public final void onTextCommitted(final CharSequence value) {
                      // The position is read at commit time; when no item is found there, nothing
                      // is stored or reported.
                      final int index = getFlexibleAdapterPosition();
                      final CartItem item = CartAdapter.this.getItem(index);

                      if (item != null) {
                        final ConfigRow row = (ConfigRow) item.value;
                        row.recap.setQuantity(
                            Math.max(1, Integer.parseInt(value.toString())));
                        for (final PartListener listener : CartAdapter.this.listeners) {
                          listener.onPartMoved(row, index);
                        }
                      }
                    }
                  }));
          // The input filter caps what can be typed at 99, and the shared editor action handler
          // handles the keyboard's action key.
          this.quantityField.setFilters(
              new InputFilter[] {new FieldListeners.MaxValueFilter(99)});
          this.quantityField.setOnEditorActionListener(EditorActionHandler.getInstance());

          // Requests focus for the field's parent view, taking focus away from the field so its
          // focus listener sees the change.
          this.quantityValidator.setOnClickListener(
              v -> ((View) quantityField.getParent()).requestFocus());

          // Reads the position at click time and reports that row to each listener. The cast
          // assumes the item at that position is still a configuration row.
          this.removeButton.setOnClickListener(
              v -> {
                final int index = getFlexibleAdapterPosition();
                final CartItem item = CartAdapter.this.getItem(index);
                if (item != null) {
                  final ConfigRow row = (ConfigRow) item.value;
                  for (final PartListener listener : CartAdapter.this.listeners) {
                    listener.onPartAdded(row, index);
                  }
                }
              });

          // Same click-time lookup as the remove button, but this button calls a different
          // listener method.
          this.visualizeButton.setOnClickListener(
              v -> {
                final int index = getFlexibleAdapterPosition();
                final CartItem item = CartAdapter.this.getItem(index);
                if (item != null) {
                  final ConfigRow row = (ConfigRow) item.value;
                  for (final PartListener listener : CartAdapter.this.listeners) {
                    listener.onPartRemoved(row, index);
                  }
                }
              });
          break;

        case PROJECT:
          this.titleView = (TextView) view.findViewById(R.id.item_cart_project_name);
          this.photo =
              (TalrerelImageView)
                  view.findViewById(
                      R.id
                          .item_cart_photo);
          this.dateView = (TextView) view.findViewById(R.id.item_cart_date);
          this.priceView =
              (TextView)
                  view.findViewById(
                      R.id
                          .item_cart_project_total);
          this.productCountView =
              (TextView)
                  view.findViewById(
                      R.id
                          .item_cart_product_count);
          this.removeButton = view.findViewById(R.id.item_cart_button_remove);
          this.visualizeButton = view.findViewById(R.id.item_cart_button_visualize);

          this.removeButton.setContentDescription(
              CartResources.getCartString(
                  view.getContext(), CartMessage.cartItemRemove));

          // Project buttons report the ProjectRow and its click-time position through the
          // listener's sub-part methods.
          this.removeButton.setOnClickListener(
              v -> {
                final int position = getFlexibleAdapterPosition();
                final CartItem item = CartAdapter.this.getItem(position);
                if (item != null) {
                  final ProjectRow row = (ProjectRow) item.value;
                  for (final PartListener listener : CartAdapter.this.listeners) {
                    listener.onSubPartAdded(row, position);
                  }
                }
              });

          this.visualizeButton.setOnClickListener(
              v -> {
                final int position = getFlexibleAdapterPosition();
                final CartItem item = CartAdapter.this.getItem(position);
                if (item != null) {
                  final ProjectRow row = (ProjectRow) item.value;
                  for (final PartListener listener : CartAdapter.this.listeners) {
                    listener.onSubPartRemoved(row, position);
                  }
                }
              });
          break;

        case PROJECT_TOP_SEPARATOR:
          // Separator holders look up no views.
          break;

        case PROJECT_BOTTOM_SEPARATOR:
          break;

        case ADS:
          // Three ad elements are built once, when the holder is created. Each has weight 1 within
          // a weight sum of 3, so they share the container equally.
          this.adsContainer =
              (LinearLayout) view.findViewById(R.id.item_cart_ads_container);
          this.adsContainer.setWeightSum(3);

          // The cast requires the holder's context to be an Activity; the same activity inflates
          // the elements and backs the click listeners.
          final Activity activity = (Activity) view.getContext();

          final View firstAdView =
              LayoutInflater.from(activity)
                  .inflate(
                      R.layout.item_cart_ads_element, this.adsContainer, false);
          ((TextView)
                  firstAdView.findViewById(
                      R.id
                          .item_cart_ads_element_title))
              .setText(
                  R.string
                      .cart_ad_1_title);
          ((TextView)
                  firstAdView.findViewById(
                      R.id
                          .item_cart_ads_element_description))
              .setText(
                  R.string
                      .cart_ad_1_description);
          ((ImageView)
                  firstAdView.findViewById(
                      R.id
                          .item_cart_ads_element_photo))
              .setImageResource(R.drawable.project_ad1);
          // Each ad element opens the URL held in its own string resource when clicked.
          firstAdView.setOnClickListener(
              UrlClickListener.create(activity, activity.getString(R.string.cart_ad_1_url)));
          // Inflating with the container as parent, but without attaching, already gave the view
          // LinearLayout params, which the cast on the next line depends on.
          this.adsContainer.addView(firstAdView);
          ((LinearLayout.LayoutParams) firstAdView.getLayoutParams()).weight = 1;

          final View secondAdView =
              LayoutInflater.from(activity)
                  .inflate(
                      R.layout.item_cart_ads_element, this.adsContainer, false);
          ((TextView)
                  secondAdView.findViewById(
                      R.id
                          .item_cart_ads_element_title))
              .setText(
                  R.string
                      .cart_ad_2_title);
          ((TextView)
                  secondAdView.findViewById(
                      R.id
                          .item_cart_ads_element_description))
              .setText(
                  R.string
                      .cart_ad_2_description);
          ((ImageView)
                  secondAdView.findViewById(
                      R.id
                          .item_cart_ads_element_photo))
              .setImageResource(R.drawable.project_ad2);
          secondAdView.setOnClickListener(
              UrlClickListener.create(activity, activity.getString(R.string.cart_ad_2_url)));
          this.adsContainer.addView(secondAdView);
          ((LinearLayout.LayoutParams) secondAdView.getLayoutParams()).weight = 1;

          final View thirdAdView =
              LayoutInflater.from(activity)
                  .inflate(
                      R.layout.item_cart_ads_element, this.adsContainer, false);
          ((TextView)
                  thirdAdView.findViewById(
                      R.id
                          .item_cart_ads_element_title))
              .setText(
                  R.string
                      .cart_ad_3_title);
          ((TextView)
                  thirdAdView.findViewById(
                      R.id
                          .item_cart_ads_element_description))
              .setText(
                  R.string
                      .cart_ad_3_description);
          ((ImageView)
                  thirdAdView.findViewById(
                      R.id
                          .item_cart_ads_element_photo))
              .setImageResource(R.drawable.project_ad3);
          thirdAdView.setOnClickListener(
              UrlClickListener.create(activity, activity.getString(R.string.cart_ad_3_url)));
          this.adsContainer.addView(thirdAdView);
          ((LinearLayout.LayoutParams) thirdAdView.getLayoutParams())
              .weight = 1;
          break;

        case TEXT:
          // Text rows use only the title view, which bind fills and aligns.
          this.titleView = (TextView) view.findViewById(R.id.item_cart_text_text);
          break;

        default:
          throw new IllegalArgumentException("Unsupported cart item type");
      }
    }

    /**
     * Has a side effect: each call flips the row's selected flag and returns the new value. A
     * collapsed row returns true on the first call and false on the next. bindHolder and
     * updateItems read this same flag.
     */
    @Override
    public final boolean isExpandable(final int position) {
      final CartItem item = CartAdapter.this.getItem(position);
      item.value.selected = !item.value.selected;
      return item.value.selected;
    }

    private CartAdapter adapter() {
      return CartAdapter.this;
    }
  }

  // *********************************************************************************************
  // CACHE
  // *********************************************************************************************

  private static final class PhotoCache {
    /**
     * Null when the configuration has no main photo; bind then shows the placeholder.
     */
    private Consumer<TalrerelImageView> photo;
  }

  // *********************************************************************************************
  // POOL
  // *********************************************************************************************

  static final class ViewPool {
    /**
     * Set on attach and cleared on detach; createView needs it to inflate.
     */
    private Context context;
    /**
     * Detached views waiting for reuse, one list per type. Lists are created on attach, or by
     * recycle the first time a type is returned without a list.
     */
    private final Map<ViewType, List<PooledView>> viewsByType;

    ViewPool() {
      this.viewsByType = new HashMap<>();
    }

    /**
     * Header and shade views are inflated against the given parent, which supplies layout params
     * without attaching the view. Any other type gets the accessory layout, inflated with no
     * parent. The caller adds the returned view to its layout.
     */
    private PooledView createView(final ViewType type, final ViewGroup parent) {
      final PooledView pooledView;
      switch (type) {
        case HEADER:
          pooledView =
              new PooledView(
                  type,
                  LayoutInflater.from(context)
                      .inflate(R.layout.item_cart_details_header, parent, false));
          break;
        case SHADE:
          pooledView =
              new PooledView(
                  type,
                  LayoutInflater.from(context)
                      .inflate(R.layout.item_cart_details_shade, parent, false));
          break;
        default: // ACCESSORY:
          pooledView =
              new PooledView(
                  type,
                  LayoutInflater.from(context)
                      .inflate(R.layout.item_cart_details_accessory, null));
          break;
      }
      return pooledView;
    }

    /**
     * Pools a view only if its tag is a PooledView, and files it under that view's own type. A
     * missing list is created with room for three. Tags of any other class are skipped through the
     * caught ClassCastException. The view is not detached from its parent here; bindHolder removes
     * all children after recycling them.
     */
    final void recycle(final View view) {
      if (view.getTag() != null) {
        try {
          final PooledView pooledView = (PooledView) view.getTag();
          final ViewType type = pooledView.type;
          if (!viewsByType.containsKey(type)) {
            viewsByType.put(type, new ArrayList<>(3));
          }
          viewsByType.get(type).add(pooledView);
        } catch (final ClassCastException ignored) {
          // Ignored
        }
      }
    }

    /**
     * One value per detail layout that createView knows how to inflate.
     */
    enum ViewType {
      HEADER,
      SHADE,
      ACCESSORY;
    }

    /**
     * Wraps an inflated detail view with its title and details text views, so reusing the view
     * skips repeating the lookups.
     */
    static final class PooledView {
      private final ViewType type;
      public final View view;

      private final TextView titleView;
      private final TextView detailsView;

      private PooledView(final ViewType type, final View view) {
        this.type = type;
        this.view = view;
        // Tagging the view with its wrapper is what lets recycle recover the wrapper and its type
        // from a bare child view.
        view.setTag(this);
        this.titleView =
            (TextView)
                view.findViewById(
                    R.id
                        .item_cart_details_title);
        this.detailsView =
            (TextView)
                view.findViewById(
                    R.id
                        .item_cart_details_details);
      }
    }
  }
}
