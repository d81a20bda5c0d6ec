package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.model.objects.server.HomeSlide;

/**
 * Told when a home slide is selected.
 */
public interface HomeSlideListener {
    void onSlideSelected(HomeSlide slide);
}
