/*
 * Holds the view references of HomeFragment and the sub-presenters (navigation, popup, arrows)
 * bound into its inflated layout. onAttach looks up the views and attaches each sub-presenter with
 * the saved state. onDetach removes the page listener installed by HomeSetupRunnable and drops
 * every reference, so the view fields are only usable between the two calls.
 */
package com.talrerel.osmose.android.activities.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.popup.ItemPopup;
import com.talrerel.osmose.android.util.popup.PopupArrows;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.util.PhotoStyle;

/**
 * Views of the {@link HomeFragment}
 */
public final class HomeViews extends ViewPresenter {
    /**
     * Shared request options for the default background: center crop, scaled by memoryScale, built
     * once for all instances.
     */
    final static com.bumptech.glide.request.RequestOptions requestOptions = PhotoUtils.getRequestOptions(PhotoStyle.CENTER_CROP).sizeMultiplier(TextUtils2.memoryScale);
    /** GUI */
    FixedViewPager photoPager;
    TalrerelImageView defaultBackground;
    View primaryContainer;
    /**
     * The sub-presenters are final and reused across each attach and detach cycle of the
     * fragment's view.
     */
    final HomeNavigationFragment navigation = new HomeNavigationFragment();
    final ItemPopup popup = new ItemPopup("HomeFragmentPopup");
    final PopupArrows arrows = new PopupArrows("HomeFragmentSliderArrows", R.id.fragment_home_next_icon, R.id.fragment_home_previous_icon);
    /** Listener for Slides in the ViewPager */
    ViewPager.OnPageChangeListener pageListener;

    @Override
    public final void onAttach(View view, Bundle savedInstanceState) {
        // Pager
        photoPager = (FixedViewPager) view.findViewById(R.id.fragment_home_photopager);

        // The arrows are attached before the pager receives them.
        arrows.attach(view, savedInstanceState);
        photoPager.setAlbumArrows(arrows);

        defaultBackground = (TalrerelImageView) view.findViewById(R.id.fragment_home_default_background);

        primaryContainer = view.findViewById(R.id.fragment_home_primary_container);
        navigation.attach(view, savedInstanceState);

        popup.attach(view.findViewById(R.id.fragment_home_details_container), savedInstanceState);
    }

    @Override
    public final void onDetach() {
        // Removing the listener here pairs with its installation in HomeSetupRunnable and lets the
        // listener and its outer fragment be released.
        photoPager.removeOnPageChangeListener(pageListener);
        pageListener = null;

        // The pager's reference to the arrows is cleared before the arrows detach.
        photoPager.setAlbumArrows(null);
        arrows.detach();
        photoPager = null;
        defaultBackground = null;
        primaryContainer = null;

        navigation.detach();
        popup.detach();
    }
}
