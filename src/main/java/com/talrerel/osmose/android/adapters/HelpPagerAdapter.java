/*
 * Builds the help pages of a ViewPager from the pages list, inflating a different layout for each
 * HelpPage value and tagging each root view with its position. That tag drives isViewFromObject
 * and getItemPosition. A click on a page's close button, or on the whole page when it has none,
 * reports the page through HelpPageClickListener. The AR page also loads a tutorial image with
 * Glide, which destroyItem clears before removing the view.
 */
package com.talrerel.osmose.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.ShowcaseHelper;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.ArrayList;
import java.util.List;

public final class HelpPagerAdapter extends PagerAdapter {
  /**
   * Public and mutable; callers fill it, and its order fixes which page sits at each index.
   */
  public final List<HelpPage> pages;
  /**
   * FIT_CENTER options with a size multiplier of 0.75, so the tutorial image is decoded at three
   * quarters of the view size.
   */
  private static final RequestOptions helpImageOptions = PhotoUtils.getRequestOptions(PhotoStyle.FIT_CENTER)
      .sizeMultiplier(0.75F);
  final HelpPageListener listener;

  public HelpPagerAdapter(final HelpPageListener listener) {
    this.pages = new ArrayList<HelpPage>();
    this.listener = listener;
  }

  /**
   * Returns the index stored in the view's tag. After notifyDataSetChanged, each existing page is
   * therefore reported at the index it was built for and kept instead of rebuilt.
   */
  @Override public int getItemPosition(@NonNull Object view) {
    return (int) ((View) view).getTag();
  }

  @Override
  public Object instantiateItem(@NonNull ViewGroup parent, int position) {
    // The parent's context must be an Activity, or the cast throws; the AR page also needs it to
    // open the marker URL.
    final Activity context = (Activity) parent.getContext();

    final View root;
    switch (this.pages.get(position)) {
      case VIEWER_HELP:
        root = LayoutInflater.from(context)
            .inflate(R.layout.fragment_visualization_help_viewer, parent, false);

        root.<TextView>findViewById(R.id.fragment_visualization_help_viewer_text)
            .setText(ShowcaseHelper.appendFaq(context,
                context.getString(R.string.fragment_visualization_help_text_viewer)));
        break;
      case AR_HELP:
        root = LayoutInflater.from(context)
            .inflate(R.layout.fragment_visualization_help_ar, parent, false);

        final TalrerelImageView helpImage =
            root.findViewById(R.id.fragment_visualization_help_ar_image);

        // The button opens markerUrl while the label shows displayedMarkerUrl; both are read from
        // the loaded version.
        root
            .findViewById(R.id.fragment_visualization_help_ar_print_marker)
            .setOnClickListener(PrintMarkerClickListener.create(context));

        ((TextView) root.findViewById(
            R.id.fragment_visualization_help_ar_print_marker_text))
            .setText(DataLayerFactory.version().loadVersion().displayedMarkerUrl);

        helpImage.set(Glide.with(context)
            .load(R.drawable.tuto_ar)
            .apply(helpImageOptions));
        break;
      case BUTTONS:
      default:
        root = LayoutInflater.from(context)
            .inflate(R.layout.fragment_visualization_help_buttons, parent, false);

        final VisualizationControls.LayoutGroup layouts = new VisualizationControls.LayoutGroup();
        layouts.leftLayout = root.findViewById(R.id.fragment_visualization_help_buttons_left);
        layouts.rightLayout = root.findViewById(R.id.fragment_visualization_help_buttons_right);

        final VisualizationControls controls = new VisualizationControls();

        final Context controlContext = layouts.leftLayout.getContext();
        // Layouts are reset for the current pricing mode before any rows are added. The left side
        // then gets one row per button group and the right side one row per POI group, all for the
        // same mode.
        VisualizationControls.resetLayouts(layouts, AppController.getPricingService().getState().mode);

        for (final List<VisualizationControls.ControlButton> buttons :
            VisualizationControls.buttonGroupsFor(
                controlContext, AppController.getPricingService().getState().mode)) {
          layouts.leftLayout.addRow(
              controls.createButtons(buttons, layouts.leftLayout, false, true));
        }
        for (final List<VisualizationControls.ControlButton> buttons :
            VisualizationControls.poiButtonGroupsFor(
                controlContext, AppController.getPricingService().getState().mode)) {
          layouts.rightLayout.addRow(
              controls.createButtons(buttons, layouts.rightLayout, false, true));
        }
    }

    // A page whose layout has no view with the platform close-button id becomes clickable as a
    // whole.
    final View closeButton = root.findViewById(android.R.id.closeButton);
    (closeButton == null ? root : closeButton)
        .setOnClickListener(HelpPageClickListener.create(this, position));

    // Stored as an Integer because isViewFromObject and getItemPosition cast the tag back to it.
    root.setTag(Integer.valueOf(position));
    parent.addView(root);
    return root;
  }

  @Override public void destroyItem(
      @NonNull ViewGroup parent,
      int position, @NonNull Object object) {
    final View root = (View) object;
    // Only the AR page starts a Glide load, so only its image needs clearing. The page type is
    // read from the list at the position being destroyed.
    if (this.pages.get(position).equals(HelpPage.AR_HELP)) {
      Glide.with(parent.getContext())
          .clear(root.<View>findViewById(R.id.fragment_visualization_help_ar_image));
    }
    parent.removeView((View) object);
  }

  public enum HelpPage {
    BUTTONS, AR_HELP, VIEWER_HELP
  }
  @Override public int getCount() {
    return this.pages.size();
  }
  @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    // Both views must carry the Integer position tag from instantiateItem; they match when those
    // positions are equal.
    return ((Integer) ((View) object).getTag()).intValue() == ((Integer) view.getTag()).intValue();
  }

  public interface HelpPageListener { void onHelpPageSelected(HelpPage page); }
}
