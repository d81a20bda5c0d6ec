/*
 * Shows the current draft's album photos full screen in a pager. On attach it resolves the catalog
 * view for its screen destination, takes that view's configuration view and registers with it;
 * onDetach undoes both in the same order. onCreateView builds the pager adapter from the draft's
 * furniture when a configuration is present, and onAlbumChanged later replaces those photos. A tap
 * on the root view and a photo selection both end in the configuration view's onSave.
 */
package com.talrerel.osmose.android.activities.description;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.PhotoPagerAdapter;
import com.talrerel.osmose.android.catalog.display.CatalogView;
import com.talrerel.osmose.android.mvp.catalog.listeners.AlbumListener;
import com.talrerel.osmose.android.catalog.listeners.ConfigurationView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.core.util.PhotoStyle;

public final class AlbumFragment extends BaseFragment implements AlbumListener {

    private CatalogView controller;

    /**
     * Package-private so AlbumClickListener can call onSave on it; set in onAttach and null after
     * onDetach.
     */
    ConfigurationView presenter;
    private PhotoPagerAdapter albumAdapter;

    /** The album opens on the photo at the given position. */
    public static AlbumFragment newInstance(final ActivityScreen.ScreenDestination targetedController, final int initialPosition) {
        final AlbumFragment fragment = new AlbumFragment();
        final Bundle arguments = new Bundle();
        putOpeningArguments(arguments, OpeningMode.NORMAL, targetedController);
        // Read back in onCreateView with a default of 0, which is also the pager's starting page.
        arguments.putInt("INITIAL_POSITION_KEY", initialPosition);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Depends on BaseFragment having set targetedController from the opening arguments before
        // this cast.
        controller = (CatalogView) productListView.getScreen(targetedController);
        presenter = controller.getConfigurationView();
        // Registers this fragment with the configuration view; onDetach reverses it with
        // onDeselect.
        presenter.onSelect(this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_description_album_full, container, false);
        rootView.setOnClickListener(AlbumClickListener.create(this));

        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.fragment_description_album_full_pager);

        albumAdapter = new PhotoPagerAdapter();
        albumAdapter.setScaleType(PhotoStyle.FIT_CENTER);
        // ARGB_8888 stores four bytes per pixel with alpha, the full-quality bitmap format.
        albumAdapter.setBitmapConfig(Bitmap.Config.ARGB_8888);
        albumAdapter.hideSelection();

        // Without a configuration the pager starts empty and waits for onAlbumChanged to fill it.
        if (presenter.getDraft().hasConfiguration()) {
            albumAdapter.addPhotos(presenter.getDraft().configuration.furniture().albumPhotos());
        }
        albumAdapter.addSelectionListener((photo, position) -> presenter.onSave());
        pager.setAdapter(albumAdapter);

        int initialPosition = getArguments().getInt("INITIAL_POSITION_KEY", 0);
        // Position 0 is skipped because a pager with a fresh adapter already shows page 0.
        if (initialPosition != 0) {
            pager.setCurrentItem(initialPosition);
        }

        return rootView;
    }

    @Override
    public final void onDetach() {
        controller.removeListener(this);
        controller = null;
        presenter.onDeselect(this);
        presenter = null;
        super.onDetach();
    }

    @Override
    public final void onAlbumChanged() {
        // The adapter is null until onCreateView runs, so a change reported before that is ignored
        // here.
        if (presenter.getDraft().hasConfiguration() && albumAdapter != null) {
            albumAdapter.clearPhotos();
            albumAdapter.addPhotos(presenter.getDraft().configuration.furniture().albumPhotos());
        }
    }
}
