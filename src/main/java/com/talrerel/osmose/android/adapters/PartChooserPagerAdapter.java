/*
 * Pages the part choosers, one page for each ChooserType in parts, in list order. Fragments are
 * kept in a cache keyed by item id. instantiateItem records the fragment the pager hands back, and
 * getItem reuses it before building a new fragment for the type.
 */
package com.talrerel.osmose.android.adapters;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.partchooser.AccessoriesChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.PartChooserFragment.ChooserType;
import com.talrerel.osmose.android.activities.partchooser.ShadesChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.ThemesChooserFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PartChooserPagerAdapter extends FragmentPagerAdapter {
  public final FragmentManager fragmentManager;
  public final List<ChooserType> parts = new ArrayList<>();
  /**
   * Holds the fragments by getItemId, so the same chooser type maps to the same fragment.
   */
  private final HashMap<Long, Fragment> fragmentCache = new HashMap<>();
  public PartChooserPagerAdapter(final FragmentManager supportFragmentManager) {
    super(supportFragmentManager);
    this.fragmentManager = supportFragmentManager;
  }

  public int indexOfPart(final ChooserType type) {
    // Gives -1 when the type is not in parts.
    return this.parts.indexOf(type);
  }

  @Override public Object instantiateItem(
      @NonNull ViewGroup container, final int position) {
    Fragment fragment = (Fragment)super.instantiateItem(container, position);

    // The first fragment seen for an id is kept; later ones do not replace it.
    if (!this.fragmentCache.containsKey(getItemId(position))) {
      this.fragmentCache.put(getItemId(position), fragment);
    }
    return fragment;
  }

  @Override public void destroyItem(@NonNull final ViewGroup container,
                                    final int position,
                                    @NonNull final Object object) {
    // The cache entry is kept, so a page that comes back gets the same fragment.
    super.destroyItem(container, position, object);
  }

  @Override
  public Fragment getItem(final int position) {
    final Fragment fragment;

    final long itemId = getItemId(position);

    if (this.fragmentCache.get(itemId) != null) {
      fragment = this.fragmentCache.get(itemId);
    } else {

      final ChooserType part = this.parts.get(position);

      switch (part) {
        case THEMES:
          fragment = ThemesChooserFragment.newInstance();
          break;
        case ACCESSORIES:
          fragment = AccessoriesChooserFragment.newInstance();
          break;
        case SHADES:
          fragment = ShadesChooserFragment.newInstance();
          break;
        default:
          // Only THEMES, ACCESSORIES and SHADES can be built.
          throw new IllegalArgumentException("Unknow part chooser type !");
      }

      this.fragmentCache.put(itemId, fragment);
    }

    return fragment;
  }

  @Override
  public long getItemId(int position) {
    // The id depends on the type, not the position. For example, a type whose ordinal is 2 has id
    // 62 at any index.
    return this.parts.get(position).ordinal() * 31;
  }

  @Override
  public int getItemPosition(@NonNull final Object object) {
    // Loop through first level fragment
    final Fragment fragment = (Fragment) object;
    // getItem may create and cache a fragment for a position that has none yet.
    for (int i = 0; i < getCount(); i++) {
      if (this.getItem(i).equals(fragment)) {
        return i;
      }
    }

    // Loop through cached fragments
    for (Map.Entry<Long, Fragment> entry : this.fragmentCache.entrySet()) {
      if (entry.getValue().equals(fragment)) {
        // A fragment that no longer matches any page leaves the cache, so its type gets a new
        // fragment later.
        this.fragmentCache.remove(entry.getKey());
        break;
      }
    }

    return POSITION_NONE;
  }

  @Override
  public int getCount() {
    return this.parts.size();
  }
}
