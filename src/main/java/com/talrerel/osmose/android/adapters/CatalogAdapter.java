/*
 * Shows catalogs as recycler items: each CatalogItem wraps one Catalog, and binding sets its name
 * and loads its photo with Glide, or shows a placeholder when there is no photo. Glide options are
 * built once per PhotoStyle in a static map and are picked by the catalog's thumbnail style at
 * bind time. When an item is asked whether it can be selected, every registered CatalogListener is
 * first told to show that catalog.
 */
package com.talrerel.osmose.android.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.interfaces.listeners.CatalogListener;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.recycler.ItemAdapter;
import com.talrerel.osmose.android.util.recycler.holders.ExpandableViewHolder;
import com.talrerel.osmose.android.util.recycler.item.AbstractTypedItem;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class CatalogAdapter extends ItemAdapter {

  /**
   * Callers add and remove listeners directly. Being a HashSet, it holds each listener once and
   * notifies them in no fixed order.
   */
  public final Set<CatalogListener> catalogListeners = new HashSet<>();

  private static final Map<PhotoStyle, RequestOptions> thumbnailOptions
      = Maps.newHashMap();

  static {
    // Runs once at class load, so bindHolder never builds options itself. Each entry uses the
    // memory scale as Glide size multiplier and prefers RGB_565, which takes 2 bytes per pixel
    // instead of 4 for ARGB_8888. It shows the no-photo drawable while loading and the error
    // drawable if the load fails.
    for (final PhotoStyle photoStyle : PhotoStyle.values()) {
      thumbnailOptions.put(
          photoStyle,
          PhotoUtils.getRequestOptions(photoStyle)
              .sizeMultiplier(TextUtils2.memoryScale)
              .format(DecodeFormat.PREFER_RGB_565)
              .placeholder(R.drawable.placeholder_no_photo)
              .error(R.drawable.placeholder_photo_error));
    }
  }

  /**
   * Works as a selection hook: every listener gets the item's catalog before super decides, so
   * listeners run even when super returns false. The cast throws ClassCastException for any item
   * that is not a CatalogItem.
   */
  @Override public boolean canSelectItem(
      final TypedItem typedItem,
      final int position) {
    final CatalogItem item = (CatalogItem) typedItem;
    for (final CatalogListener listener : this.catalogListeners) {
      listener.showCatalog((Catalog) item.value);
    }

    return super.canSelectItem(item, position);
  }

  public CatalogAdapter(final Fragment fragment) {
    super(fragment);
  }

  /**
   * Inner rather than static so bindHolder can reach the enclosing adapter's request manager.
   */
  public final class CatalogItem extends AbstractTypedItem {
    public CatalogItem(final Catalog value) {
      super(value);
    }

    public CatalogItem(final boolean topSpacingDisabled, final int bottomSpacingDimension) {
      super(topSpacingDisabled, bottomSpacingDimension);
    }
    @Override
    public int getLayoutResId() {
      return R.layout.item_catalog;
    }

    @Override
    public FlexibleViewHolder createHolder
        (final FlexibleAdapter adapter, final View view) {
      return new CatalogViewHolder(view, adapter, true);
    }

    @Override public FlexibleViewHolder createValueHolder(
        final FlexibleAdapter adapter, final View view) {
      return new CatalogViewHolder(view, adapter, false);
    }

    @Override
    public void bindHolder(final FlexibleAdapter adapter,
                              final FlexibleViewHolder holder, final int position,
                              final List payload) {
      // Assumes a holder from createValueHolder; a header holder leaves its view fields null and
      // would fail here.
      final CatalogViewHolder catalogItemHolder = (CatalogViewHolder) holder;
      catalogItemHolder.nameText.setText(((Catalog) this.value).getName());

      // The photo URL is resolved through FileCache. The same thumbnail style picks both the Glide
      // options and the style that PhotoUtils applies to the request.
      if (((Catalog) this.value).photo().isPresent()) {
        final RequestBuilder<Drawable>
            drawableRequestBuilder = CatalogAdapter.this.requestManager(catalogItemHolder.backgroundImage.getContext())
            .load(FileCache.resolvePath(((Catalog) this.value).photo().get().url()))
            .apply(thumbnailOptions.get(((Catalog) this.value).catalogThumbnailPhotoStyle()));
        catalogItemHolder.backgroundImage.set(PhotoUtils.applyPhotoStyle(drawableRequestBuilder, catalogItemHolder.backgroundImage,
            ((Catalog) this.value).catalogThumbnailPhotoStyle(), false));
      } else {
        // Clearing first cancels any load left on a recycled view by an earlier binding, so that
        // load cannot later replace the placeholder.
        CatalogAdapter.this.requestManager(catalogItemHolder.backgroundImage.getContext())
            .clear(catalogItemHolder.backgroundImage);
        catalogItemHolder.backgroundImage
            .setImageResource(R.drawable.placeholder_no_photo);
      }
    }
  }

  public static final class CatalogViewHolder
      extends ExpandableViewHolder {

    private TextView nameText;
    private TalrerelImageView backgroundImage;

    public CatalogViewHolder(
        final View itemView, final FlexibleAdapter adapter, final boolean isHeader) {
      super(itemView, adapter);
      if (!isHeader) {
        this.backgroundImage = itemView.findViewById(R.id.item_catalog_background);
        this.nameText = itemView.findViewById(R.id.item_catalog_name);
      }
    }
  }
}
