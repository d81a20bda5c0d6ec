/*
 * Shows a list of photos as ViewPager pages, each with a selection view and a Glide-loaded
 * thumbnail, and forwards taps to NameCountListener instances through PhotoClickListener. The add,
 * clear, scale, bitmap and hide methods each call notifyDataSetChanged. Because getItemPosition
 * answers POSITION_NONE, every page is then rebuilt with the current photos, scale type, decode
 * format and selection visibility. The padding and width fields are read when a page is built or
 * measured, so setting them directly takes effect on the next rebuild or layout.
 */
package com.talrerel.osmose.android.adapters;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.listeners.NameCountListener;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PhotoPagerAdapter extends PagerAdapter {
  /**
   * Left padding of the first page and right padding of the last page when there are several
   * pages. itemPadding is the right padding of every other page, including a lone page.
   */
  public int edgePadding;
  public int itemPadding;
  /**
   * Extra width fraction added to the first and last pages in getPageWidth, and taken off a lone
   * page.
   */
  public float pageOffset;
  public float pageWidth;
  private final float cardElevation;
  private final List<Photo> photos;
  /**
   * Package-private so PhotoClickListener can notify these listeners at click time.
   */
  final Set<NameCountListener> selectionListeners;

  /**
   * Per-style options are built once with the memory scale as size multiplier; the decode format
   * is added per load in instantiateItem.
   */
  private static final Map<PhotoStyle, RequestOptions> optionsByScaleType = Maps.newHashMap();
  static {
    for (final PhotoStyle style : PhotoStyle.values()) {
      optionsByScaleType.put(
          style, PhotoUtils.getRequestOptions(style).sizeMultiplier(TextUtils2.memoryScale));
    }
  }

  private PhotoStyle scaleType;
  private Bitmap.Config bitmapConfig;
  private boolean selectionVisible;

  private PhotoPagerAdapter(final byte ignored) {
    this.photos = new ArrayList<Photo>();
    this.pageWidth = 1F;

    this.scaleType = PhotoStyle.FIT_CENTER;
    this.bitmapConfig = Bitmap.Config.RGB_565;
    this.cardElevation = 0F;

    this.selectionVisible = true;
    this.selectionListeners = new HashSet<NameCountListener>();
  }

  public PhotoPagerAdapter() {
    this((byte) 0);
  }

  public void clearPhotos() {
    this.photos.clear();
    this.notifyDataSetChanged();
  }

  public void addPhotos(final Collection<Photo> newPhotos) {
    this.photos.addAll(newPhotos);
    this.notifyDataSetChanged();
  }

  /**
   * Does not call notifyDataSetChanged, since click handlers read the set only when clicked.
   */
  public void addSelectionListener(final NameCountListener listener) {
    this.selectionListeners.add(listener);
  }

  public void setScaleType(final PhotoStyle scaleType) {
    this.scaleType = scaleType;
    this.notifyDataSetChanged();
  }

  public void setBitmapConfig(final Bitmap.Config value) {
    this.bitmapConfig = value;
    this.notifyDataSetChanged();
  }

  public void hideSelection() {
    this.selectionVisible = false;
    this.notifyDataSetChanged();
  }

  @Override
  public float getPageWidth(final int position) {
    // Example: with pageWidth 0.8 and pageOffset 0.1, three pages measure 0.9, 0.8 and 0.9, while
    // a lone page measures 1 - 0.1 = 0.9.
    if (getCount() == 1) {
      return 1F - this.pageOffset;
    } else {
      return position == 0 || position == getCount() - 1 ? this.pageWidth + this
                                                               .pageOffset
                                                         : this.pageWidth;
    }
  }

  @Override
  public Object instantiateItem(@NonNull final ViewGroup parent,
      final int position) {
    final Photo photo = this.photos.get(position);
    final View view;
    if (this.cardElevation > 0.5F) {
      view = LayoutInflater.from(parent.getContext()).inflate(
          R.layout.item_simple_photo_elevation, parent, false);
      ((CardView) view).setCardElevation(this.cardElevation);
    } else {
      view = LayoutInflater.from(parent.getContext()).inflate(
          R.layout.item_simple_photo_noelevation, parent, false);
    }
    // The Integer position tag is what isViewFromObject compares.
    view.setTag(Integer.valueOf(position));
    view.setOnClickListener(PhotoClickListener.create(this, photo, position));
    final View selectionView = view.findViewById(R.id.item_selection);
    if (this.selectionVisible) {
      selectionView.setVisibility(View.VISIBLE);
    } else {
      selectionView.setVisibility(View.GONE);
    }

    // Example with three pages: page 0 gets edgePadding left and itemPadding right, page 1 gets 0
    // and itemPadding, and page 2 gets 0 and edgePadding. A lone page gets edgePadding left and
    // itemPadding right, because the right-edge case requires position != 0.
    final int left =
        position == 0 ? this.edgePadding : 0;
    final int right = position == getCount() - 1 && position != 0 ?
        this.edgePadding :
        this.itemPadding;
    view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());

    final TalrerelImageView thumbnail =
        view.findViewById(R.id.item_simple_photo_photo);
    // Any bitmapConfig other than RGB_565, such as ARGB_8888 or ALPHA_8, loads with
    // PREFER_ARGB_8888.
    thumbnail.set(Glide.with(parent.getContext())
        .load(FileCache.resolvePath(photo.url()))
        .apply(optionsByScaleType.get(this.scaleType)
            .format(this.bitmapConfig.equals(Bitmap.Config.RGB_565) ?
                DecodeFormat.PREFER_RGB_565 :
                DecodeFormat.PREFER_ARGB_8888)));

    parent.addView(view);
    return view;
  }

  @Override
  public void destroyItem(
      @NonNull final ViewGroup parent, final int position, @NonNull final Object object) {
    parent.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(final View view, final Object object) {
    return ((Integer) ((View) object).getTag()).intValue()
        == ((Integer) view.getTag()).intValue();
  }

  @Override
  public int getCount() {
    return this.photos.size();
  }

  @Override public int getItemPosition(@NonNull Object object) {
    // Every page is rebuilt after notifyDataSetChanged so it picks up the current photos and
    // settings.
    return POSITION_NONE;
  }
}
