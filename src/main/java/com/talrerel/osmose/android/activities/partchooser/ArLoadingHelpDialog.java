/*
 * Drives the help panel shown while the AR view loads. ArLoadingViews keeps a container and the
 * checkbox, continue button and waiting indicator found inside it, and the static methods fill
 * that container, wire its controls and animate them. Callers attach a container to views first.
 * showArHelp then inflates the help layout into it only while visible is true, and onArReady later
 * swaps the waiting indicator for the button. User actions go to shared state: the checkbox writes
 * the skip preference, and the continue button and holdUntilDone end loading states on the pricing
 * service's loading tracker.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.VideoActivity;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.video.VideoFragment;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

public final class ArLoadingHelpDialog {

  /**
   * Gate read by showArHelp; while it is false, showArHelp leaves the container untouched.
   */
  public boolean visible;

  public final ArLoadingViews views = new ArLoadingViews();

  public static final class ArLoadingViews {

    private ArLoadingViews() {

    }

    /**
     * Drops the container and every child reference, so the getters return null until the next
     * attach.
     */
    public static void reset(final ArLoadingViews views) {
      views.clearViews();
    }

    /**
     * Clears first, so a null container leaves no stale views behind. With a non-null container,
     * the three children are looked up inside it by id.
     */
    public static void attach(
        final ArLoadingViews views,
        @Nullable final ViewGroup container
    ) {
      views.clearViews();
      if (null != container) {
        views.container = container;
        views.bindViews();
      }
    }

    @Nullable
    public static ViewGroup getContainer(ArLoadingViews views) {
      return views.container;
    }

    @Nullable
    public static CheckBox getCheckBox(ArLoadingViews views) {
      return views.checkBox;
    }

    /**
     * Children are found only once the help layout is inside the container, which is why
     * showArHelp binds again after adding it.
     */
    private void bindViews() {
      if (container != null) {
        checkBox = container.findViewById(R.id.fragment_visualization_help_ar_loading_checkbox);
        buttonView = container.findViewById(R.id.fragment_visualization_help_ar_loading_button);
        loadingView = container.findViewById(R.id.fragment_visualization_help_ar_loading_waiting);
      }
    }

    private void clearViews() {
      container = null;
      loadingView = null;
      buttonView = null;
      checkBox = null;
    }

    @Nullable
    private ViewGroup container;
    @Nullable
    private View loadingView;
    @Nullable
    private View buttonView;
    @Nullable
    private CheckBox checkBox;
  }

  /**
   * Builds one tag per loading state: MAXIMUM_CONFIG_REACHED, for example, gives
   * WaitingDialogTagMAXIMUM_CONFIG_REACHED.
   */
  public static String tagFor(final LoadingState loadingState) {
    return "WaitingDialogTag" + loadingState.name();
  }

  /**
   * Runs the callback once if present, then ends the maximum configuration state on the loading
   * tracker (the only dialog whose callback is wrapped).
   */
  public static void holdUntilDone(final Optional callback) {
    if (callback.isPresent()) {
      ((ScrollCallback) callback.get()).run();
    }
    AppController.getPricingService().getLoadingTracker().endState(LoadingState.MAXIMUM_CONFIG_REACHED);
  }

  /**
   * Precondition: views must already be attached to a non-null container, because the container is
   * used here without a null check.
   */
  static void showArHelp(final ArLoadingHelpDialog dialog, final Activity activity) {
    if (dialog.visible) {
      // The video activity starts only when a video id preference exists and a video URL resolves;
      // the help panel is built either way.
      if (AppPreferences.hasPreference("AR_SCREEN_VIDEO_ID")
          && VideoFragment.getVideoUrl(activity).isPresent()) {
        VideoActivity.start(activity);
      }
      // Old content is removed before inflating, so repeated calls don't stack panels.
      ArLoadingViews.getContainer(dialog.views).removeAllViews();
      // Inflated with attachToRoot false and added to the container below, after its marker
      // listener and marker text are set.
      final View helpView = LayoutInflater.from(activity)
          .inflate(
              R.layout.fragment_visualization_help_ar_loading,
              ArLoadingViews.getContainer(dialog.views),
              false
          );
      final TalrerelImageView imageView =
          helpView.findViewById(R.id.fragment_visualization_help_ar_loadingimage);
      helpView.findViewById(R.id.fragment_visualization_help_ar_print_marker)
          .setOnClickListener(view -> openMarkerPage(activity, view));
      ((TextView) helpView.findViewById(R.id.fragment_visualization_help_ar_print_marker_text))
          .setText(DataLayerFactory.version().loadVersion().displayedMarkerUrl);
      ArLoadingViews.getContainer(dialog.views).addView(helpView);
      // Loads the tutorial drawable at three quarters of its size with no transformation.
      imageView.set(
          Glide.with(activity)
              .load(Integer.valueOf(R.drawable.tuto_ar))
              .apply(new RequestOptions().sizeMultiplier(0.75F).dontTransform())
      );
      // Rebinding picks up the checkbox, button and indicator from the layout just added. Fields
      // bound by attach refer to whatever the container held before removeAllViews.
      dialog.views.bindViews();
      // The checkbox starts from the stored skip flag and writes every change back through
      // onArHelpSkippedChanged.
      ArLoadingViews.getCheckBox(dialog.views).setChecked(AppPreferences.isArHelpSkipped());
      ArLoadingViews.getCheckBox(dialog.views)
          .setOnCheckedChangeListener(ArLoadingHelpDialog::onArHelpSkippedChanged);
      // Continue ends the LOADING_WITH_AR_HELP state on the loading tracker.
      dialog.views.buttonView.setOnClickListener(ArLoadingHelpDialog::onContinueClicked);
      final ViewAnimations.AnimationBuilder animation = ViewAnimations.AnimationBuilder.of(
          ArLoadingViews.getContainer(dialog.views),
          ViewAnimations.AnimationType.FADE_IN
      );
      // INSTANT mode shows the container at once.
      animation.mode = ViewAnimations.AnimationMode.INSTANT;
      animation.start();
    }
  }

  /**
   * Opens markerUrl, a separate field from the displayedMarkerUrl that showArHelp sets as the link
   * text.
   */
  static void openMarkerPage(final Activity activity, final View view) {
    UrlOpener.openUrl(activity, DataLayerFactory.version().loadVersion().markerUrl);
  }

  static void onArHelpSkippedChanged(final CompoundButton button, final boolean checked) {
    AppPreferences.setArHelpSkipped(checked);
  }

  static void onContinueClicked(final View view) {
    AppController.getPricingService().getLoadingTracker()
        .endState(LoadingState.LOADING_WITH_AR_HELP);
  }

  /**
   * Fades the given view out and clears any Glide load on the image view, using the image view's
   * own context.
   */
  static void hideLoadingImage(final View view, final View imageView) {
    ViewAnimations.AnimationBuilder.of(view, ViewAnimations.AnimationType.FADE_OUT).start();
    Glide.with(imageView.getContext()).clear(imageView);
  }

  // Hides the waiting indicator and shows the continue button
  static void onArReady(final ArLoadingHelpDialog dialog) {
    // Requires bound views, since loadingView and buttonView are used without null checks.
    final ViewAnimations.AnimationBuilder animation = ViewAnimations.AnimationBuilder.of(
        dialog.views.loadingView,
        ViewAnimations.AnimationType.FADE_OUT
    );
    animation.invisible = false;
    animation.start();
    ViewAnimations.AnimationBuilder.of(dialog.views.buttonView, ViewAnimations.AnimationType.FADE_IN).start();
  }

}
