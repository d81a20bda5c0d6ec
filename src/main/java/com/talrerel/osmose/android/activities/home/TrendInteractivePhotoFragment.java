/*
 * Displays a trend's photo as an interactive image with its points of information. newInstance
 * stores the Trend in the arguments; onCreate copies its points into a PointAdapter keyed by id,
 * and onCreateView sets the photo, adapter, selection listener and per-state icons before
 * registering the view with the home controller. onDestroyView unregisters that view, and
 * homeController itself is resolved in onAttach and cleared in onDetach.
 */
package com.talrerel.osmose.android.activities.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.HomeView;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.views.InteractiveImageView;
import com.talrerel.osmose.android.util.views.InteractiveImageView.PointAdapter;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.model.objects.server.Trend;

/**
 * <p>
 * Interactive photo of a trend.
 * </p>
 */
public final class TrendInteractivePhotoFragment extends BaseFragment {

  /**
   * <b>FACTORY</b>
   *
   * @param trend
   *
   * @return A new {@link TrendInteractivePhotoFragment}.
   */
  public static TrendInteractivePhotoFragment newInstance(Trend trend) {
    TrendInteractivePhotoFragment fragment = new TrendInteractivePhotoFragment();
    Bundle arguments = new Bundle();
    arguments.putSerializable("INTERACTIVE_PHOTO_KEY", trend);
    fragment.setArguments(arguments);
    return fragment;
  }

  private InteractiveImageView photoView;
  private HomeView homeController;

  private Trend trend;

  private PointAdapter adapter;

  /* === PAGE VIEW === */

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    homeController = (HomeView) productListView.getScreen(ActivityScreen.ScreenDestination.HOME);
    if (homeController == null) {
      throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
    }
    // Loading is signalled as soon as the fragment attaches, before any view exists.
    homeController.onLoading();
  }

  @Override
  public final void onDetach() {
    homeController = null;
    super.onDetach();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is created even without arguments, so onCreateView always has one to set.
    this.adapter = new PointAdapter();
    if (getArguments() != null) {
      this.trend = (Trend) getArguments().getSerializable("INTERACTIVE_PHOTO_KEY");
      for (final PhotoPointOfInformation pointOfInformation : trend.getPois()) {
        // Points are stored under their id.
        adapter.points.put(pointOfInformation.getId(), pointOfInformation);
      }
      // Listeners are notified once, after every point is added.
      adapter.notifyChanged();
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    photoView = (InteractiveImageView) inflater.inflate(R.layout.fragment_interactivephoto, container, false);
    if (trend != null) {
      // The photo URL is set only when a trend was read in onCreate.
      photoView.setPhoto(trend.photo().get().url());
    }
    photoView.setAdapter(adapter);
    // Point selections on the image are passed to the home controller.
    photoView.selectionListeners.add(homeController);
    Context context = this.getContext();
    InteractiveImageView view = this.photoView;
    Drawable normalDrawable = TextUtils2.getDrawable(context, R.drawable.ic_action_add);
    Drawable pressedDrawable = TextUtils2.getDrawable(context, R.drawable.ic_action_add);
    Drawable selectedDrawable = TextUtils2.getDrawable(context, R.drawable.ic_action_add);
    // The array index is the state constant minus one; all three states use the same add icon,
    // loaded as three separate drawables.
    view.stateDrawables[InteractiveImageView.PointState.NORMAL - 1] = normalDrawable;
    view.stateDrawables[InteractiveImageView.PointState.PRESSED - 1] = pressedDrawable;
    view.stateDrawables[InteractiveImageView.PointState.SELECTED - 1] = selectedDrawable;
    // reload runs after the adapter and all drawables are in place.
    view.reload();
    // Paired with unregister in onDestroyView, which Android calls before onDetach clears
    // homeController.
    homeController.register(photoView);
    return photoView;
  }

  @Override
  public final void onDestroyView() {
    if (homeController != null) {
      homeController.unregister(photoView);
    }
    super.onDestroyView();
  }
}
