/*
 * Supplies a ViewPager with one fragment per home slide. setSlides merges a new slide list into
 * the current one, sorts it and tells the pager to refresh. getItem builds a fragment by slide
 * type and caches it under getItemId. getItemPosition reports a fragment's current index, or -2
 * (PagerAdapter.POSITION_NONE) after dropping a fragment whose slide is gone from the cache, so
 * the pager removes it.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talrerel.osmose.android.activities.home.HomePageFragment;
import com.talrerel.osmose.android.activities.home.TrendInteractivePhotoFragment;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.Trend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HomePagerAdapter extends FragmentPagerAdapter {
    /**
     * Keyed by getItemId. getItem fills it and getItemPosition evicts from it.
     */
    private final HashMap<Long, Fragment> fragments = new HashMap<>();
    public final List<HomeSlide> slides = new ArrayList<>();

    public HomePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public final void setSlides(List<HomeSlide> list) {
        // Walks backwards so removing index size does not shift the indices still to be visited.
        // Slides are matched with indexOf, which uses equals.
        for (int size = this.slides.size() - 1; size >= 0; size--) {
            if (list.indexOf(this.slides.get(size)) < 0) {
                this.slides.remove(size);
            }
        }
        // A slide repeated in the incoming list is added once, because the second copy is already
        // found by indexOf.
        for (HomeSlide homeSlide : list) {
            if (this.slides.indexOf(homeSlide) < 0) {
                this.slides.add(homeSlide);
            }
        }
        // The sorted order becomes the page order, so HomeSlide's natural ordering decides
        // positions.
        Collections.sort(this.slides);
        notifyDataSetChanged();
    }

    @Override
    public final Fragment getItem(int position) {
        long itemId = getItemId(position);
        // Reusing the cached fragment keeps one instance per slide, which the equals checks in
        // getItemPosition depend on.
        if (this.fragments.get(Long.valueOf(itemId)) != null) {
            return this.fragments.get(Long.valueOf(itemId));
        }
        Fragment fragment;
        HomeSlide homeSlide = this.slides.get(position);
        switch (homeSlide.getType()) {
            case HOMEPAGE:
                fragment = HomePageFragment.newInstance((HomePage) homeSlide);
                break;
            case TREND:
                fragment = TrendInteractivePhotoFragment.newInstance((Trend) homeSlide);
                break;
            default:
                throw new IllegalArgumentException("Unknow home slide type !");
        }
        this.fragments.put(Long.valueOf(itemId), fragment);
        return fragment;
    }

    @Override
    public final int getCount() {
        return this.slides.size();
    }

    @Override
    public final long getItemId(int position) {
        // Combines slide id and type-name hash in long arithmetic. For example, id 5 with a name
        // hash h gives (5 + h) * 31.
        return (this.slides.get(position).id() + ((long) this.slides.get(position).getType().name().hashCode())) * 31;
    }

    @Override
    public final int getItemPosition(Object obj) {
        int i;
        Fragment fragment = (Fragment) obj;
        for (i = 0; i < getCount(); i++) {
            // getItem may create and cache fragments for positions not built yet.
            if (getItem(i).equals(fragment)) {
                return i;
            }
        }
        // Fragment no longer shown: drop it from the cache
        for (Map.Entry<Long, Fragment> entry : this.fragments.entrySet()) {
            if (entry.getValue().equals(fragment)) {
                // Stops right after removing, because continuing to iterate the entry set after a
                // removal would throw ConcurrentModificationException.
                this.fragments.remove(entry.getKey());
                break;
            }
        }
        return -2;
    }
}
