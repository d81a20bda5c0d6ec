/*
 * Builds the category grid for the shared item adapter: a category with children becomes a Group
 * header row, and each category cell is an Item linked to the header it sits under. Cell height
 * comes from the Size chosen at construction and is applied when a value holder is created. Photo
 * loading reuses one set of Glide options built in the constructor. Selecting a cell reports its
 * category to every registered listener before the base adapter decides the selection result.
 */
package com.talrerel.osmose.android.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.CategoryListView;
import com.talrerel.osmose.android.util.Labels;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractHeaderItem;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Category grid adapter. A category with children is shown as a header group over its children.
 * Selecting a category notifies every CategoryListView.
 */
public final class CategoryAdapter extends ItemAdapter {

  /**
   * Public and mutable so callers can register directly; a HashSet ignores duplicate listeners and
   * gives no fixed notification order.
   */
  public final Set<CategoryListView> listeners = new HashSet<>();

  private final Size size;
  /**
   * Built once and shared by every Item bind, so cells do not rebuild request options per row.
   */
  private final RequestOptions photoOptions;
  private final PhotoStyle photoStyle;

  /**
   * @param fragment   Fragment using the adapter.
   * @param size       Size of the category cells.
   * @param photoStyle How the category photos are cropped.
   */
  public CategoryAdapter(final Fragment fragment, final Size size, final PhotoStyle photoStyle) {
    super(fragment);
    this.size = size;
    this.photoStyle = photoStyle;
    // Starts from the style-specific base options, scales the loaded image size by the memory
    // factor, and shows one drawable while loading and another if the load fails.
    this.photoOptions = PhotoUtils.getRequestOptions(photoStyle)
        .sizeMultiplier(TextUtils2.memoryScale)
        .placeholder(R.drawable.placeholder_no_photo)
        .error(R.drawable.placeholder_photo_error);
  }

  /** The header of the children of a category. */
  public static Group createGroup(final Category category) {
    // Static because a header needs no adapter state, unlike Item, which reads this adapter's size
    // and photo settings.
    return new Group(category);
  }

  /** A category cell, under the given header (null for none). */
  public final Item createItem(final Category category, final Group header) {
    // Item is an inner class, so cells can only be created through an adapter instance.
    return new Item(category, header);
  }

  @Override public boolean canSelectItem(final TypedItem typedItem, final int position) {
    // The cast holds only for Item rows; a Group row passed here fails the cast.
    final Item item = (Item) typedItem;
    for (final CategoryListView listener : this.listeners) {
      // Listeners are told before the base class answers, so they hear of the selection even if
      // the base adapter refuses it.
      listener.onCategorySelected(item.value);
    }
    return super.canSelectItem(item, position);
  }

  /** Height of the category cells. */
  public enum Size {
    /**
     * Each constant holds a dimension resource id, resolved to pixels only when a cell holder is
     * created.
     */
    TINY(R.dimen.category_recyclers_item_height_tiny),
    SMALL(R.dimen.category_recyclers_item_height_small),
    CLASSIC(R.dimen.category_recyclers_item_height);

    final int heightId;

    Size(final int heightId) {
      this.heightId = heightId;
    }
  }

  /** Header row naming the parent category of the cells below it. */
  public static final class Group extends AbstractTypedItem {
    /**
     * Private so headers are made only through createGroup.
     */
    private Group(final Category category) {
      super(category);
    }

    @Override public int getLayoutResId() {
      return R.layout.item_category_header;
    }

    /**
     * Headers reuse the cell holder type; bindHolder below sets only its name.
     */
    @Override public FlexibleViewHolder createHolder(final FlexibleAdapter adapter, final View view) {
      return new CategoryViewHolder(view, adapter);
    }

    @Override public FlexibleViewHolder createValueHolder(final FlexibleAdapter adapter, final View view) {
      return new CategoryViewHolder(view, adapter);
    }

    @Override public void bindHolder(final FlexibleAdapter adapter, final FlexibleViewHolder holder,
                                     final int position, final List payloads) {
      final CategoryViewHolder groupHolder = (CategoryViewHolder) holder;
      // The header's value is untyped here, so it is cast back to Category for the label.
      groupHolder.name.setText(Labels.categoryLabel(groupHolder.itemView.getContext(), (Category) value));
    }
  }

  public final class Item extends AbstractHeaderItem<Category, CategoryViewHolder, Group> {
    private Item(final Category value, final Group header) {
      super(value, header);
    }

    /**
     * Spacer of the given height, above the cells (isFooter false) or below them.
     */
    public Item(final boolean isFooter, final int height, final Group header) {
      // The header is attached after the spacer is built so the spacer belongs to the same group
      // as the cells.
      super(isFooter, height);
      setHeader(header);
    }

    @Override public int getLayoutResId() {
      return R.layout.item_category;
    }

    @Override public CategoryViewHolder createHolder(final FlexibleAdapter adapter, final View view) {
      return new CategoryViewHolder(view, adapter);
    }

    @Override public CategoryViewHolder createValueHolder(final FlexibleAdapter adapter, final View view) {
      // Only real cells get the Size height; spacers use the other holder path and keep their own
      // height. For example, a 120dp dimension on a 2.0-density screen becomes 240 pixels.
      view.getLayoutParams().height = view.getResources().getDimensionPixelOffset(size.heightId);
      return new CategoryViewHolder(view, adapter);
    }

    @Override public void bindHolder(final FlexibleAdapter adapter, final CategoryViewHolder holder,
                                     final int position, final List payloads) {
      holder.name.setText(Labels.categoryLabel(holder.itemView.getContext(), value));
      // Without a photo, the placeholder is set directly and no Glide request is made.
      if (value.photo().isPresent()) {
        final RequestBuilder<Drawable> request = requestManager(holder.image.getContext())
            .load(FileCache.resolvePath(value.photo().get().url()))
            .apply(photoOptions);
        holder.image.set(PhotoUtils.applyPhotoStyle(request, holder.image, photoStyle, false));
      } else {
        // Clearing cancels any load still running on a recycled view, so an earlier category's
        // photo cannot replace the placeholder later.
        requestManager(holder.image.getContext()).clear(holder.image);
        holder.image.setImageResource(R.drawable.placeholder_no_photo);
      }
    }
  }

  /**
   * Views are looked up once per inflated row and reused on every bind.
   */
  public static final class CategoryViewHolder extends ExpandableViewHolder {
    private final TextView name;
    private final TalrerelImageView image;

    public CategoryViewHolder(final View itemView, final FlexibleAdapter adapter) {
      super(itemView, adapter);
      this.name = itemView.findViewById(R.id.item_category_name);
      this.image = itemView.findViewById(R.id.item_category_background);
    }
  }
}
