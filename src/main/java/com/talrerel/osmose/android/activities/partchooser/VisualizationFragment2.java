/*
 * Drives the overlay UI of the visualization screen. Static helpers add or remove tagged side
 * fragments (catalog, part chooser, recap, project menu, settings, screenshot) with synchronous
 * commits. The presenter instance binds the screen's views in onAttach and drops them in onDetach.
 * updateButtons reads the pricing service's current project state and shows, hides or swaps
 * toolbar buttons through VisualizationControls. The nested FeedbackPanel inflates one guidance
 * layout at a time into a center view and cross-fades it in, while ScreenshotPanel only holds the
 * screenshot views. Help paging, occultation images, marker feedback and screenshot share or
 * delete are helpers that take the fragment or panel as an argument.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.VideoActivity;
import com.talrerel.osmose.android.activities.fragments.ScreenshotatorFragment;
import com.talrerel.osmose.android.activities.fragments.SettingsFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment2;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlsViewHolder;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlsViewHolder.PriceMode;
import com.talrerel.osmose.android.adapters.HelpPagerAdapter;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;
import com.talrerel.osmose.android.util.popup.ItemPopup;
import com.talrerel.osmose.android.util.video.VideoFragment;
import com.talrerel.osmose.android.util.views.TalrerelAnimatedView;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.android.tracking.ScreenTracker;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectState.FurnitureAction;
import com.talrerel.osmose.core.cache.ProjectState.VisibilityState;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.app.listener.ToolboxListener.CommandAction;
import com.talrerel.osmose.core.configurator.model.ArStateMachine;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener.GesturePhase;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public final class VisualizationFragment2 extends ViewPresenter {

    /**
     * Options for occultation photos: scaled by the app memory factor and kept out of both Glide's
     * memory and disk caches, so each load decodes the file again instead of reusing a cached
     * bitmap.
     */
    private static final com.bumptech.glide.request.RequestOptions photoOptions = new com.bumptech.glide.request.RequestOptions()
            .sizeMultiplier(TextUtils2.memoryScale)
            .skipMemoryCache(true)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
    /**
     * Same scaling as photoOptions, but with Glide's default caching.
     */
    final static com.bumptech.glide.request.RequestOptions glideOptions = new com.bumptech.glide.request.RequestOptions().sizeMultiplier(TextUtils2.memoryScale);
    boolean cameraMode;
    /**
     * View references are set in onAttach and nulled in onDetach, so methods that read them need
     * the presenter to be attached.
     */
    Context context;
    View root;
    VisualizationControls.LayoutGroup controls;
    ViewGroup occultationContainer;
    ViewPager helpPager;
    /**
     * Sub-presenters that are attached and detached together with this one, against the same root
     * view.
     */
    final ScreenshotPanel screenshotPanel = new ScreenshotPanel();
    final FeedbackPanel feedbackPanel = new FeedbackPanel();
    final ItemPopup poiPopup = new ItemPopup("VisualisationPOIPopup");
    final Handler uiHandler = new Handler();
    /**
     * In the code here it is used only for marker feedback, so its queue can be cleared without
     * touching anything else.
     */
    final Handler delayedHandler = new Handler();
    /**
     * Owns the toolbar buttons; updateButtons changes them against the layouts held in controls.
     */
    final VisualizationControls toolbarButtons = new VisualizationControls();

    /**
     * Does nothing when no fragment carries the camera tag. commitNow applies the removal
     * synchronously, so the fragment is already gone when this method returns.
     */
    static void hideCameraFragment(
            @NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("camera_fragment_tag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitNow();
        }
    }

    /**
     * Uses the same tag as showCatalogReplacement and hideCatalogReplacement, so it removes
     * whichever catalog fragment that method added.
     */
    static void hideCatalogFragment(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("CatalogFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commitNow();
        }
    }

    /**
     * Adds a catalog in replacement mode, built for the given configuration, to the right toolbox
     * container under CatalogFragmentTag. Because commitNow is used, a later lookup by tag finds
     * it at once.
     */
    static void showCatalogReplacement(
            @NonNull final FragmentManager fragmentManager,
            @NonNull final Configuration configuration) {
        final CatalogFragment2 catalogFragment = CatalogFragment2.newInstance(
                0,
                ActivityScreen.ScreenDestination.CATALOG_REPLACEMENT_IN_VISUALIZATION,
                CatalogDisplayState.forReplacement(configuration));

        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container,
                        catalogFragment, "CatalogFragmentTag")
                .commitNow();
    }

    /**
     * Same effect as hideCatalogFragment: both look up and remove the same tag with the same
     * animations.
     */
    @SuppressWarnings("WeakerAccess")
    static void hideCatalogReplacement(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("CatalogFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commitNow();
        }
    }

    /**
     * Maps the toolbox command to a recap destination: CART to RECAP_CART, DIRECT_SEND to
     * RECAP_SEND, NONE to RECAP_ONLY. Any other action throws before a transaction starts, so the
     * fragment stack stays unchanged.
     */
    static void showRecapFragment(
            @NonNull final FragmentManager fragmentManager,
            @NonNull final CommandAction tool) {
        final ScreenDestination destination;
        switch (tool) {
            case CART:
                destination = ScreenDestination.RECAP_CART;
                break;
            case DIRECT_SEND:
                destination = ScreenDestination.RECAP_SEND;
                break;
            case NONE:
                destination = ScreenDestination.RECAP_ONLY;
                break;
            default:
                throw new IllegalArgumentException("Unsupported recap style : " + tool);
        }
        final RecapFragment fragment = RecapFragment.newInstance(destination);
        // The recap uses the right-to-left slide pair and goes into the left container, unlike the
        // panels on the right side.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.visualization_toolbox_left_container, fragment,
                        "tooladdtocart_fragment_tag")
                .commitNow();
    }

    @SuppressWarnings("WeakerAccess")
    static void hideRecapFragment(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("tooladdtocart_fragment_tag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .remove(fragment)
                    .commitNow();
        }
    }

    /**
     * Uses replace, so every fragment already added to the right toolbox container is removed
     * before the chooser for this configuration and optional POI is added.
     */
    static void showPartChooser(
            @NonNull final FragmentManager fragmentManager,
            @NonNull final Configuration configuration,
            @Nullable final PoiPicker.PoiInfo poi) {
        final Fragment fragment = ChooserContainerFragment.newInstance(configuration, poi);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.visualization_toolbox_right_container, fragment,
                        "PartChooserFragmentTag")
                .commitNow();
    }

    static void hidePartChooser(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("PartChooserFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commitNow();
        }
    }

    /**
     * Unlike showPartChooser, this adds without clearing the right container. It shares
     * PartChooserFragmentTag, so hidePartChooser and hideDefaultPartChooser remove the same
     * fragment.
     */
    static void showDefaultPartChooser(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = ChooserContainerFragment.newDefaultInstance();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container, fragment,
                        "PartChooserFragmentTag")
                .commitNow();
    }

    static void hideDefaultPartChooser(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("PartChooserFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commitNow();
        }
    }

    /**
     * The project menu uses the fast slide pair both when it is shown and when it is hidden.
     */
    static void showProjectMenu(@NonNull final FragmentManager fragmentManager) {
        final ProjectMenuFragment fragment = ProjectMenuFragment.newInstance();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast)
                .add(R.id.visualization_toolbox_left_container,
                        fragment, "tool_project_menu_fragment_tag")
                .commitNow();
    }

    static void hideProjectMenu(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("tool_project_menu_fragment_tag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast)
                    .remove(fragment)
                    .commitNow();
        }
    }

    static void hideSettings(@NonNull final FragmentManager fragmentManager) {
        final Fragment fragment = fragmentManager.findFragmentByTag("SettingsFragmentTag");
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .remove(fragment)
                    .commitNow();
        }
    }

    // Fragment Management :
    static void showSettings(@NonNull final FragmentManager fragmentManager) {
        // Settings opened from the visualization pass an absent Optional as the second argument.
        final SettingsFragment settingsFragment = SettingsFragment
                .newInstance(ScreenDestination.SETTINGS_IN_VISUALIZATION, Optional.absent());
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container, settingsFragment, "SettingsFragmentTag")
                .commitNow();
    }

    /**
     * Adds the screenshot fragment to the host's container and then fades that container in;
     * hideScreenshotFragment reverses both steps.
     */
    static void showScreenshotFragment(
            @NonNull final CatalogActivityHost host,
            @NonNull final FragmentManager fragmentManager) {
        final ScreenshotatorFragment fragment = ScreenshotatorFragment.newInstance();
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(host.getContainer().getId(), fragment, "ScreenshotatorFragmentTag").commitNow();
        ViewAnimations.AnimationBuilder.of(host.getContainer(), AnimationType.FADE_IN).start();
    }

    /**
     * The container fade-out runs even when no screenshot fragment was found.
     */
    static void hideScreenshotFragment(
            @NonNull final CatalogActivityHost host,
            @NonNull final FragmentManager fragmentManager) {
        final Fragment screenshotFragment = fragmentManager.findFragmentByTag("ScreenshotatorFragmentTag");
        if (screenshotFragment != null) {
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).remove(screenshotFragment).commitNow();
        }
        ViewAnimations.AnimationBuilder.of(host.getContainer(), AnimationType.FADE_OUT).start();
    }

    /**
     * Caches the views, builds the four button layouts of controls, then attaches the feedback,
     * screenshot and POI presenters to the same root.
     */
    @Override
    public final void onAttach(@NonNull final View view, final Bundle bundle) {
        root = view;
        context = root.getContext();
        occultationContainer = (ViewGroup) root.findViewById(R.id.fragment_visualization_occultation);
        helpPager = (ViewPager) root.findViewById(R.id.fragment_visualization_external_help);
        controls = new VisualizationControls.LayoutGroup();
        controls.leftLayout = (TalrerelButtonLayout) root.findViewById(R.id.fragment_visualization_left_controls);
        controls.rightLayout = (TalrerelButtonLayout) root.findViewById(R.id.fragment_visualization_right_controls);
        controls.topLayout = (TalrerelButtonLayout) root.findViewById(R.id.fragment_visualization_top_controls);
        controls.bottomLayout =
                (TalrerelButtonLayout) root.findViewById(R.id.fragment_visualization_bottom_controls);
        // The feedback panel is attached before the size listeners are set, because applyMargins
        // needs the center view that FeedbackPanel.onAttach looks up.
        feedbackPanel.attach(view, bundle);
        screenshotPanel.attach(view, bundle);
        // update margins when buttons layouts change size
        controls.leftLayout.setSizeListener((x, y) -> {
            // The first size value reported by the left layout becomes the panel's left margin;
            // for example, 96 sets leftMarginPx to 96, which is applied only while the current
            // feedback layout has margins enabled.
            feedbackPanel.leftMarginPx = x;
            feedbackPanel.applyMargins();
        });
        controls.rightLayout.setSizeListener((x, y) -> {
            feedbackPanel.rightMarginPx = x;
            feedbackPanel.applyMargins();
        });
        poiPopup.attach(view.findViewById(R.id.visualization_poi_container), bundle);
        poiPopup.setBottomMargin(0, false);
        // Only a restored bundle overrides cameraMode; a fresh attach keeps the current value.
        if (bundle != null) {
            cameraMode = bundle.getBoolean("CAMERA_MODE_KEY", false);
        }
    }

    /**
     * Drops every view reference and detaches the sub-presenters; after this, methods that touch
     * root, helpPager, controls or occultationContainer must not run.
     */
    @Override
    public final void onDetach() {
        root = null;
        occultationContainer = null;
        controls = null;
        helpPager = null;
        feedbackPanel.detach();
        screenshotPanel.detach();
        poiPopup.detach();
        context = null;
    }

    /**
     * Refreshes every toolbar section (the filter is empty) and logs the help event. In
     * MASK_EDITOR mode it also re-evaluates the clear, redo and undo buttons, which updateButtons
     * does not touch.
     */
    static void onHelpClosed(
            final VisualizationFragment2 fragment,
            final AnimationMode animationMode,
            final ProductListView productListView) {
        fragment.updateButtons(animationMode);
        ScreenTracker.trackEvent("MainVisualizationFragmentStepByStepHelp");
        if (AppController.getPricingService().getState().mode.equals(Mode3d.MASK_EDITOR)) {
            fragment.refreshDrawingActions();
        }
    }

    /**
     * Moves the help pager forward one page, or closes the help when it is already on the last
     * page. Example: with 4 pages and current item 3, nextPage is 4, which exceeds 3, so the help
     * is hidden.
     */
    static void showNextHelpPage(
            final VisualizationFragment2 fragment,
            final ProductListView productListView,
            final MainVisualizationFragment mainFragment,
            final HelpPagerAdapter.HelpPage page) {
        final int nextPage = fragment.helpPager.getCurrentItem() + 1;
        // past the last page, the help is closed
        if (nextPage > fragment.helpPager.getAdapter().getCount() - 1) {
            fragment.hideStepByStepHelp(productListView);
            // Closing the help selects no new page, so the main fragment is told here directly.
            mainFragment.onHelpPageChanged();
        } else {
            fragment.helpPager.setCurrentItem(nextPage);
        }
    }

    /**
     * Cancels animators still running on the occultation container so the new animation does not
     * compete with an earlier one.
     */
    static void animateOccultation(final VisualizationFragment2 fragment, final int animationId) {
        AnimatorManager.cancelAll(fragment.occultationContainer);
        ViewAnimations.AnimationBuilder.of(fragment.occultationContainer, animationId).start();
    }

    /**
     * Reads the available drawing actions from the pricing state and posts a runnable holding this
     * fragment and that list to the root view's message queue, so the work runs on the UI thread
     * after the current message.
     */
    final void refreshDrawingActions() {
        // The attached check keeps root from being used after onDetach has set it to null.
        if (attached && AppController.getPricingService().getState().mode.equals(Mode3d.MASK_EDITOR)) {
            final List<GesturePhase> drawingActionList = AppController.getPricingService()
                    .getState().selectedItems;

            root.post(ControllerListRunnable.create(this, drawingActionList));
        }
    }

    /**
     * Enables each drawing button only when its gesture phase is in the list; an empty list
     * disables clear, redo and undo alike.
     */
    static void applyDrawingActions(final VisualizationFragment2 fragment, final List<GesturePhase> drawingActionList) {
        fragment.toolbarButtons.setButtonEnabled(ControlButton.DRAWING_CLEAR,
                drawingActionList.contains(GesturePhase.CLEAR_ALL));
        fragment.toolbarButtons.setButtonEnabled(ControlButton.DRAWING_REDO,
                drawingActionList.contains(GesturePhase.REDO));
        fragment.toolbarButtons.setButtonEnabled(ControlButton.DRAWING_UNDO,
                drawingActionList.contains(GesturePhase.UNDO));
    }

    /**
     * Recomputes toolbar buttons from the current project state. With no filter every section
     * runs; otherwise only sections whose key button is passed. The keys are TOP_VIEW, THEMES,
     * SWITCH_AR, ADD_FURNITURE (which also drives remove and replace), PROJECT_CREATE_ROOM (which
     * also drives PROJECT_EDIT), POIC, POII and WEB. Passing REMOVE_FURNITURE alone updates
     * nothing.
     */
    final void updateButtons(@NonNull final AnimationMode animationMode, ControlButton... filter) {
        final List<ControlButton> buttonsFilter = Arrays.asList(filter);

        // Every section below reads this same state object.
        final ProjectState projectState = AppController.getPricingService().getState().currentState;

        // PROJECT :
        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.TOP_VIEW)) {
            // project price
            final boolean priceDisplayed = projectState.project.displayPrice(projectState.configurationIds.isEmpty()
                    ? null
                    : projectState.configurationIds);
            // project name
            final boolean nameDisplayed =
                    projectState.isSaved() && !projectState.project.name().isEmpty();
            // configuration label
            final Optional<Configuration> optionalConfiguration = projectState.resolveSingleConfiguration();
            // With one resolved configuration, the label is its furniture name when that name is
            // non-empty. Otherwise it is a count label when multi-configuration is on and more
            // than one id is selected (3 ids give 3 followed by the multiple-selection text). It
            // is the none text when nothing is selected but the project has configurations, and
            // there is no label in every other case.
            final Optional<String> optionalLabel;
            if (optionalConfiguration.isPresent()) {
                // if we have only one configuration selected, we try to use the furniture name,
                // if it's empty, we do not use it.
                final String furnitureName = optionalConfiguration.get().furniture().name();
                if (furnitureName != null && !furnitureName.isEmpty()) {
                    optionalLabel = Optional.of(furnitureName);
                } else {
                    optionalLabel = Optional.absent();
                }
            } else {
                // if we have more then one configuration selected, we use the multi-config label.
                final boolean multiconfigEnabled = projectState.isMultiConfigurationEnabled();
                // configurationIds is copied into a list only to count its elements.
                final int selectionCount = Lists.newArrayList(projectState.configurationIds)
                        .size();
                final int configCount = projectState.project.basicConfigurations().size();
                // With multi-configuration off, a selection of several ids falls through to the
                // final branch, so no label is shown.
                if (multiconfigEnabled && selectionCount > 1) {
                    optionalLabel = Optional.of(selectionCount + " " + Model.instance()
                            .text(Strings.CONFIGURATOR_SELECTION_MULTIPLE));
                } else if (selectionCount == 0 && configCount > 0) {
                    // Room is selected, no furniture.
                    optionalLabel = Optional.of(Model.instance()
                            .text(Strings.CONFIGURATOR_SELECTION_NONE));
                } else {
                    optionalLabel = Optional.absent();
                }
            }
            final boolean labelDisplayed = optionalLabel.isPresent();
            // multi-configuration enable state
            final VisibilityState selectionEnabledState;
            // The selection toggle is hidden unless multi-configuration is enabled and the project
            // has at least two basic configurations; it is then enabled or disabled by the
            // toolbox's multi-selection flag.
            if (projectState.isMultiConfigurationEnabled()
                    && projectState.project.basicConfigurations().size() > 1) {
                // you can do multi-configuration, but there is several furniture in the project/room
                selectionEnabledState = AppController.getPricingService().getToolbox()
                        .isMultiSelectionEnabled()
                        ? VisibilityState.ENABLED
                        : VisibilityState.DISABLED;
            } else {
                selectionEnabledState = VisibilityState.HIDDEN;
            }
            // update first button (geometric view) content and visibility
            this.toolbarButtons.animateButtonEnabled(
                    ControlButton.TOP_VIEW,
                    priceDisplayed || nameDisplayed || labelDisplayed ||
                            !selectionEnabledState.equals(VisibilityState.HIDDEN),
                    animationMode);
            // TOP_VIEW is enabled when at least one of price, name, label or selection toggle
            // shows. Its view can be absent, because getButtonView is nullable, and then only that
            // enabled state changes.
            final View topView = this.toolbarButtons.getButtonView(ControlButton.TOP_VIEW);
            // update view if it exists
            if (topView != null) {
                // The button view's tag holds its ControlsViewHolder.
                final ControlsViewHolder vh = (ControlsViewHolder) topView.getTag();
                final PriceMode priceMode;
                // Projects that have any configuration with variants get the variants legend; all
                // others get the simple one.
                if (projectState.project.hasConfigurationWithVariants()) {
                    priceMode = PriceMode.INDICATIVE_PRICE_VARIANTS;
                } else {
                    priceMode = PriceMode.INDICATIVE_PRICE_SIMPLE;
                }
                // create new legend if needed
                if (vh.priceLegendView != null && !priceMode.equals(vh.priceMode)) {
                    // Legend text and color are rewritten only when the price mode differs from
                    // the one cached in the holder, so repeated calls leave the view alone; a
                    // holder without a legend view is skipped.
                    final int legend;
                    final int color;
                    switch (priceMode) {
                        case INDICATIVE_PRICE_SIMPLE:
                            legend = R.string.indicative_price;
                            color = R.color.tertiaryTextColor;
                            break;
                        case INDICATIVE_PRICE_VARIANTS:
                            legend = R.string.indicative_price_variants;
                            color = R.color.red_400;
                            break;
                        default:
                            // Both current PriceMode values have a case; any new mode needs one
                            // here, or this throws.
                            throw new IllegalArgumentException("Unsupported legend type : " + priceMode.name());
                    }
                    vh.priceLegendView.setText(legend);
                    vh.priceLegendView.setTextColor(TextUtils2.getColor(vh.priceLegendView.getContext(), color));
                    // Caching the mode lets the next call skip this block.
                    vh.priceMode = priceMode;
                }
                // update text/views
                vh.setSecondaryLabel(priceDisplayed, priceDisplayed ? projectState.project.getTotalPriceAsStringWithMoneySymbol(
                        projectState.configurationIds.isEmpty() ? null
                                : projectState.configurationIds) : "");
                // Each setter receives a visibility flag and a text, and hidden parts get an empty
                // string. The price call passes null for an empty selection, the same way
                // displayPrice is called above.
                vh.setLabel(nameDisplayed, nameDisplayed ? projectState.project.name() : "");
                vh.setSelectionLabel(labelDisplayed, labelDisplayed ? optionalLabel.get() : "");
                // The selection checkbox shows unless the state is HIDDEN, and it is checked only
                // when the state is ENABLED.
                vh.setSelectionChecked(!selectionEnabledState.equals(VisibilityState.HIDDEN),
                        selectionEnabledState.equals(VisibilityState.ENABLED));
            }
        }
        // MAIN TEXTURE BUTTON
        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.THEMES)) {
            this.setButtonVisible(
                    ControlButton.THEMES, projectState.canDisplayMainShade(), animationMode
            );
        }

        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.SWITCH_AR)) {
            // The AR switch shows when the version data enables AR on rooms, or when the project
            // has no room configuration; it is hidden only for a room project with the flag off.
            this.setButtonVisible(
                    ControlButton.SWITCH_AR, DataLayerFactory.version()
                            .loadVersion().enableArOnRooms || !projectState.project.roomConfiguration(false)
                            .isPresent(),
                    animationMode
            );
        }
        // ADD / REPLACE / REMOVE FURNITURE
        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.ADD_FURNITURE)) {
            // Picks one furniture action. Without multi-configuration the action is always
            // DISABLED; with it, an empty selection gives ADD.
            final FurnitureAction furnitureAction;
            if (projectState.isMultiConfigurationEnabled()) {
                final List<Configuration> selectedConfigurations = projectState.resolveConfigurations();
                final int selectionSize = selectedConfigurations.size();
                if (selectionSize == 0) {
                    //nothing is selected
                    furnitureAction = FurnitureAction.ADD;
                } else {
                    final boolean isUniqueSelection = selectionSize == 1;
                    // Unique furniture means exactly one selection whose furniture has a
                    // collection; this decides whether replace is offered.
                    final boolean isUniqueFurniture = isUniqueSelection && selectedConfigurations.get(0)
                            .furniture()
                            .hasCollection();
                    // True when the selection covers every basic configuration: 3 configurations
                    // with 3 selected gives 0, so empty, while 3 with 1 selected gives 2, so not
                    // empty.
                    final boolean isRoomEmpty = projectState.project
                            .basicConfigurations()
                            .size() - selectionSize <= 0;
                    // True for a ROOM_3D environment whose room is visible.
                    final boolean isUninstalledRoom = projectState.project.environment()
                            .type()
                            .equals(
                                    EnvironmentType.ROOM_3D) && projectState.project.environment()
                            .room()
                            .isVisible();
                    // Remove is offered unless the selection covers the whole project; a visible
                    // ROOM_3D room offers it regardless. Example: 1 of 1 configuration selected,
                    // in a project that is not a room, gives REPLACE when the furniture has a
                    // collection and DISABLED when it does not.
                    final boolean rejectForRoomEmptiness = !isRoomEmpty || isUninstalledRoom;
                    // Room or not
                    if (rejectForRoomEmptiness) {
                        furnitureAction = isUniqueFurniture
                                ? FurnitureAction.REMOVE_OR_REPLACE
                                : FurnitureAction.REMOVE;
                    } else {
                        //furniture selected, room empty
                        furnitureAction = isUniqueFurniture
                                ? FurnitureAction.REPLACE
                                : FurnitureAction.DISABLED;
                    }
                }
            } else {
                furnitureAction = FurnitureAction.DISABLED;
            }
            // ADD puts ADD_FURNITURE back in place of whichever of the remove or replace buttons
            // is on screen.
            switch (furnitureAction) {
                case ADD:
                    this.toolbarButtons.animateButtonEnabled(ControlButton.ADD_FURNITURE, true, animationMode);
                    this.toolbarButtons.replaceButton(controls, ControlButton.REMOVE_FURNITURE, ControlButton.ADD_FURNITURE);
                    this.toolbarButtons.replaceButton(controls, ControlButton.REPLACE_FURNITURE, ControlButton.ADD_FURNITURE);
                    break;
                case REMOVE:
                case REMOVE_OR_REPLACE:
                case REPLACE:
                    this.toolbarButtons.animateButtonEnabled(ControlButton.ADD_FURNITURE, true, animationMode);
                    // REMOVE yields REMOVE_FURNITURE, REPLACE yields REPLACE_FURNITURE, and
                    // REMOVE_OR_REPLACE yields both, in that order.
                    final List<ControlButton> toAdd = Lists.newArrayList();
                    if (furnitureAction.equals(FurnitureAction.REMOVE) ||
                            furnitureAction.equals(FurnitureAction.REMOVE_OR_REPLACE)) {
                        toAdd.add(ControlButton.REMOVE_FURNITURE);
                    }
                    if (furnitureAction.equals(FurnitureAction.REPLACE) ||
                            furnitureAction.equals(FurnitureAction.REMOVE_OR_REPLACE)) {
                        toAdd.add(ControlButton.REPLACE_FURNITURE);
                    }
                    final ControlButton button;
                    // Finds which furniture button sits in the layouts now, checking ADD, then
                    // REMOVE, and otherwise falling back to REPLACE, then swaps it for the buttons
                    // in toAdd.
                    if (VisualizationControls.hasButton(this.controls, ControlButton.ADD_FURNITURE)) {
                        button = ControlButton.ADD_FURNITURE;
                    } else if (VisualizationControls.hasButton(this.controls, ControlButton.REMOVE_FURNITURE)) {
                        button = ControlButton.REMOVE_FURNITURE;
                    } else {
                        button = ControlButton.REPLACE_FURNITURE;
                    }
                    this.toolbarButtons.replaceButtons(controls, button, toAdd);
                    break;
                // Only DISABLED reaches this branch; it disables all three furniture buttons
                // without swapping any of them.
                default:
                    this.toolbarButtons.animateButtonEnabled(ControlButton.ADD_FURNITURE, false, animationMode);
                    this.toolbarButtons.animateButtonEnabled(ControlButton.REMOVE_FURNITURE, false, animationMode);
                    this.toolbarButtons.animateButtonEnabled(ControlButton.REPLACE_FURNITURE, false, animationMode);
                    break;
            }
        }
        // EDIT ENVIRONMENT
        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.PROJECT_CREATE_ROOM)) {
            // A saved project shows PROJECT_EDIT in this slot and an unsaved one
            // PROJECT_CREATE_ROOM; either button is visible only when the project has content.
            if (projectState.isSaved()) {
                this.toolbarButtons.replaceButton(controls, ControlButton.PROJECT_CREATE_ROOM, ControlButton.PROJECT_EDIT);
                this.setButtonVisible(ControlButton.PROJECT_EDIT, projectState.hasContent(), animationMode);
            } else {
                // init mode
                this.toolbarButtons.replaceButton(controls, ControlButton.PROJECT_EDIT, ControlButton.PROJECT_CREATE_ROOM);
                this.setButtonVisible(ControlButton.PROJECT_CREATE_ROOM, projectState.hasContent(), animationMode);
            }
        }
        // CONFIGURATOR POIC button
        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.POIC)) {
            this.setButtonVisible(ControlButton.POIC, projectState.hasConfigurableSelection(), animationMode);
        }
        // CONFIGURATOR POII button
        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.POII)) {
            this.setButtonVisible(ControlButton.POII, projectState.isSingleFurnitureSelection(), animationMode);
        }
        // WEB CONSULTATION
        if (buttonsFilter.isEmpty() || buttonsFilter.contains(ControlButton.WEB)) {
            final Optional<Configuration> config = projectState.resolveSingleConfiguration();
            // The chain checks presence before get and hasFurniture before furniture(), so each
            // call runs only after the previous test passed.
            final boolean enabled = config.isPresent() && !config.get().isRoom() && config.get()
                    .hasFurniture() && config.get().furniture().hasUrl();
            setButtonVisible(ControlButton.WEB, enabled, animationMode);
        }
    }

    /**
     * Visibility here is simply the animated enabled state kept by VisualizationControls.
     */
    final void setButtonVisible(
            @NonNull final ControlButton type,
            final boolean visible,
            @NonNull final AnimationMode animationMode) {
        this.toolbarButtons.animateButtonEnabled(type, visible, animationMode);
    }

    @Nullable
    final View getButtonView(final ControlButton buttonType) {
        return this.toolbarButtons.getButtonView(buttonType);
    }

    /**
     * Returns whether the step-by-step help was visible. When it was not, nothing changes and
     * nothing is logged. Needs the fragment attached, since helpPager is null after onDetach.
     */
    final boolean hideStepByStepHelp(@NonNull final ProductListView productListView) {
        final boolean helpWasDisplayed = helpPager.getVisibility() == View.VISIBLE;

        if (helpWasDisplayed) {
            //hide pager
            ViewAnimations.AnimationBuilder.of(helpPager, AnimationType.FADE_OUT).start();
            if (AppController.getPricingService().getToolbox().isMultiSelectionEnabled()) {
                AppController.getPricingService().onAction(ActionListener.UiAction.PROJECT_TOP_MULTISELECTION);
            }
            AppPreferences.enableHelp();
            // Analytics
            ScreenTracker.trackEvent("MainVisualizationFragmentStepByStepHelp");
        }
        return helpWasDisplayed;
    }

    /**
     * Deletes the cached capture file, then the media store rows whose _data column equals its
     * path. actions.onDeleted runs even when no cached file existed.
     */
    static void deleteScreenshot(final MainVisualizationFragment.ScreenshotActions actions, final View view) {
        final Optional<File> optional = AppController.getPricingService().getCaptureFileStore().getCacheFile();
        if (optional.isPresent()) {
            optional.get().delete();
            // also drop the picture from the media store
            actions.fragment.getContext().getContentResolver()
                    .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                            new String[]{optional.get().getPath()});
        }
        actions.onDeleted();
    }

    /**
     * Does nothing when detached, since the screenshot panel's views are null then. Clears the
     * share and delete listeners so the fading panel no longer acts on taps.
     */
    final void hideScreenshotPanel(final AnimationMode animationMode) {
        if (attached) {
            final ViewAnimations.AnimationBuilder animation = ViewAnimations.AnimationBuilder.of(screenshotPanel.container,
                    AnimationType.FADE_OUT);
            animation.mode = animationMode;
            animation.start();
            screenshotPanel.shareButton.setOnClickListener(null);
            screenshotPanel.deleteButton.setOnClickListener(null);
        }
    }

    /**
     * Shows the feedback layout that matches the AR loading state, and any other state clears the
     * panel with a fade. Nothing happens while the panel is detached.
     */
    static void showUserFeedback(final VisualizationFragment2 fragment, final Activity activity) {
        if (fragment.feedbackPanel.attached) {
            final ArStateMachine.ViewState step = AppController.getPricingService().getState().loadingState;
            switch (step) {
                case VIEW_360_OPENED:
                    FeedbackPanel.showGesturesHelp(fragment.feedbackPanel, activity);
                    break;
                case SEARCHING_MARKER:
                    FeedbackPanel.showSearchFeedback(fragment.feedbackPanel, activity);
                    break;
                case INITIALIZING_AR:
                    FeedbackPanel.showMarkerFound(fragment.feedbackPanel, activity);
                    // Queues the current distance and orientation so the newly shown arrows and
                    // text reflect the present tracking state.
                    fragment.updateMarkerFeedback(AppController.getPricingService().getState().distanceState,
                            AppController.getPricingService().getState().orientationState);
                    break;
                case WHITE_PAGE_CAMERA:
                    FeedbackPanel.showWhitePageCamera(fragment.feedbackPanel, activity);
                    break;
                case WHITE_PAGE_EDITION_STEP1:
                    FeedbackPanel.showWhitePageStep1(fragment.feedbackPanel, activity);
                    break;
                case WHITE_PAGE_EDITION_STEP2:
                    // The sheet is found: an earlier tap's detection error no longer holds.
                    de.keyboardsurfer.android.widget.crouton.Crouton.clearCroutonsForActivity(activity);
                    FeedbackPanel.showWhitePageStep2(fragment.feedbackPanel, activity);
                    break;
                default:
                    fragment.feedbackPanel.reset(true);
                    break;
            }
        }
    }

    /**
     * A null file fades the occultation container out and empties it when the fade ends. A file
     * reuses the existing image view, or clears the container and inflates one, then fades in and
     * loads the file without caching.
     */
    final void showOccultationImage(final File file) {
        if (file == null) {
            final ViewAnimations.AnimationBuilder animation = ViewAnimations.AnimationBuilder.of(occultationContainer,
                    AnimationType.FADE_OUT);
            // The container is captured locally so the end action still empties it after onDetach
            // has nulled the field.
            final ViewGroup container = occultationContainer;
            animation.endAction = container::removeAllViews;
            animation.start();
        } else {
            TalrerelImageView view = (TalrerelImageView) occultationContainer
                    .findViewById(R.id.item_big_room_capture_image);
            if (view == null) {
                occultationContainer.removeAllViews();
                // Inflated with the container as parent for layout params but not attached, so it
                // is added explicitly on the next line.
                view = (TalrerelImageView) LayoutInflater.from(context)
                        .inflate(R.layout.item_big_room_capture, occultationContainer, false);
                occultationContainer.addView(view);
            }
            ViewAnimations.AnimationBuilder.of(occultationContainer, AnimationType.FADE_IN).start();
            view.set(com.bumptech.glide.Glide.with(context).load(file).apply(photoOptions));
        }
    }

    /**
     * Drops any marker feedback still queued, then posts the latest, so a burst of tracking
     * updates ends with only the newest distance and orientation applied.
     */
    final void updateMarkerFeedback(
            final TrackingObservables.DistanceState distance,
            final TrackingObservables.OrientationState orientation) {
        delayedHandler.removeCallbacksAndMessages(null);
        delayedHandler.post(PanelItemRunnable.create(this.feedbackPanel, distance, orientation));
    }

    /**
     * Works on the arrow and text views that showMarkerFound stores; clearViews nulls them
     * whenever another layout is inflated.
     */
    static void applyMarkerFeedback(
            final FeedbackPanel panel,
            final TrackingObservables.DistanceState distance,
            final TrackingObservables.OrientationState orientation) {
        // only while the "marker found" views are displayed
        if (panel.attached && panel.foundText != null) {
            switch (distance) {
                // When the distance is not enough, both arrows fade in with the distance hint.
                case DISTANCE_NOT_ENOUGH:
                    ViewAnimations.AnimationBuilder.of(panel.arrowLeft, AnimationType.FADE_IN).start();
                    ViewAnimations.AnimationBuilder.of(panel.arrowRight, AnimationType.FADE_IN).start();
                    ViewAnimations.setTextWithFade(panel.foundText,
                            panel.foundText.getResources().getString(R.string.visualization_feedback_marker_found_distance));
                    break;
                case DISTANCE_ENOUGH:
                    // When the distance is enough but the orientation is not, the arrows fade out
                    // with the builder's invisible flag set and the orientation hint replaces the
                    // text; when both are enough, nothing changes.
                    if (orientation.equals(TrackingObservables.OrientationState.ORIENTATION_NOT_ENOUGH)) {
                        final ViewAnimations.AnimationBuilder hideLeft = ViewAnimations.AnimationBuilder.of(panel.arrowLeft,
                                AnimationType.FADE_OUT);
                        hideLeft.invisible = true;
                        hideLeft.start();
                        final ViewAnimations.AnimationBuilder hideRight = ViewAnimations.AnimationBuilder.of(panel.arrowRight,
                                AnimationType.FADE_OUT);
                        hideRight.invisible = true;
                        hideRight.start();
                        ViewAnimations.setTextWithFade(panel.foundText,
                                panel.foundText.getResources().getString(R.string.visualization_feedback_marker_found_orientation));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Offers the cached capture as an image stream through a share chooser; with no cached file,
     * actions.onShareUnavailable is called instead.
     */
    static void shareScreenshot(final MainVisualizationFragment.ScreenshotActions actions, final View view) {
        final Optional<File> optional = AppController.getPricingService().getCaptureFileStore().getCacheFile();
        if (optional.isPresent()) {
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(optional.get()));
            intent.setType("image/*");
            actions.fragment.startActivity(Intent.createChooser(intent,
                    actions.fragment.getString(R.string.visualization_screenshot_share)));
        } else {
            actions.onShareUnavailable();
        }
    }

    /**
     * Only looks up and releases the screenshot views; the outer class animates the container and
     * clears its listeners.
     */
    static final class ScreenshotPanel
            extends ViewPresenter {
        View container;
        View shareButton;
        View closeButton;
        View deleteButton;
        TalrerelImageView imageView;

        @Override
        public final void onAttach(@NonNull final View root, final Bundle savedInstanceState) {
            this.container = root.findViewById(R.id.fragment_visualization_screenshot_container);
            this.imageView = (TalrerelImageView) root.findViewById(R.id.fragment_visualization_screenshot_image);
            this.deleteButton = root.findViewById(R.id.fragment_visualization_screenshot_delete);
            this.shareButton = root.findViewById(R.id.fragment_visualization_screenshot_share);
            this.closeButton = root.findViewById(R.id.fragment_visualization_screenshot_close);
        }

        @Override
        public final void onDetach() {
            this.container = null;
            this.imageView = null;
            this.deleteButton = null;
            this.shareButton = null;
            this.closeButton = null;
        }
    }

    /**
     * Shows one guidance layout at a time in the center view. Each show method inflates into
     * content through inflateLayout, wires its listeners, and calls animateIn to swap it onto the
     * screen; reset and clearViews drop the references.
     */
    static final class FeedbackPanel
            extends ViewPresenter {

        private View photoButton;
        private View finalizeButton;
        private TalrerelAnimatedView arrowRight;
        private TalrerelAnimatedView arrowLeft;
        private TextView foundText;
        private ViewGroup centerView;
        View content;
        /**
         * Close action of the search action sheet while it is open; runPendingAction runs it and
         * clears it.
         */
        Runnable pendingAction;
        /**
         * Values reported by the side button layouts' size listeners, applied as center margins
         * only when marginsEnabled is set.
         */
        private int leftMarginPx;
        private int rightMarginPx;
        /**
         * Set for each layout by inflateLayout.
         */
        private boolean marginsEnabled;

        private FeedbackPanel() {

        }

        /**
         * Search layout with margins on. The action sheet starts hidden; tapping the marker area
         * opens it, and it holds the back, mail and print buttons. The video button is removed
         * from layout when no video URL exists.
         */
        static void showSearchFeedback(final FeedbackPanel panel, final Activity activity) {
            panel.inflateLayout(activity, R.layout.fragment_visualization_user_feedback_search, true);
            ((TalrerelAnimatedView) panel.content.findViewById(R.id.fragment_visualization_feedback_search_sight))
                    .setPainter(new TalrerelAnimatedView.CornerBracketsPainter(activity.getResources()
                            .getDimensionPixelSize(R.dimen.visualization_feedback_search_marker_sight_thickness),
                            activity.getResources()
                                    .getDimensionPixelSize(R.dimen.visualization_feedback_search_marker_sight_size)));
            final View actions = panel.content.findViewById(R.id.fragment_visualization_feedback_search_actions);
            final ViewAnimations.AnimationBuilder hideActions = ViewAnimations.AnimationBuilder.of(actions, AnimationType.SLIDE_OUT_VERTICAL_DOWN);
            // INSTANT mode puts the sheet off-screen at first display instead of showing it slide
            // down.
            hideActions.mode = AnimationMode.INSTANT;
            hideActions.start();
            // This one closeActions runnable is shared by the marker listener, the back button and
            // pendingAction.
            final Runnable closeActions = ViewRunnable.create(panel, actions);
            panel.content.findViewById(R.id.fragment_visualization_feedback_search_marker)
                    .setOnClickListener(ViewRunnableClickListener.create(panel, actions, closeActions));
            final View videoButton = panel.content.findViewById(R.id.fragment_visualization_feedback_search_video);
            if (VideoFragment.getVideoUrl(activity).isPresent()) {
                videoButton.setOnClickListener(ActivityFilterClickListener.create(activity));
            } else {
                videoButton.setVisibility(View.GONE);
            }
            actions.findViewById(R.id.fragment_visualization_feedback_search_back)
                    .setOnClickListener(RunnableFilterClickListener.create(closeActions));
            actions.findViewById(R.id.fragment_visualization_feedback_search_mail)
                    .setOnClickListener(MailClickListener.create(activity));
            actions.findViewById(R.id.fragment_visualization_feedback_search_print)
                    .setOnClickListener(ActivityResetClickListener.create(activity));
            panel.animateIn();
        }

        /**
         * Closes the action sheet: slides it down, removes the tap-catcher on the content and
         * clears pendingAction, so runPendingAction then reports nothing to do.
         */
        static void onViewRun(final FeedbackPanel panel, final View actions) {
            ViewAnimations.AnimationBuilder.of(actions, AnimationType.SLIDE_OUT_VERTICAL_DOWN).start();
            panel.content.setOnClickListener(null);
            panel.content.setClickable(false);
            panel.pendingAction = null;
        }

        /**
         * Opens the action sheet and sets two ways to close it: a tap on the content, or
         * runPendingAction.
         */
        static void onViewRunnableClick(final FeedbackPanel panel, final View actions, final Runnable closeActions,
                final View clicked) {
            ViewAnimations.AnimationBuilder.of(actions, AnimationType.SLIDE_IN_VERTICAL).start();
            // a tap anywhere else closes the actions again
            panel.content.setOnClickListener(RunnableClickListener.create(closeActions));
            panel.pendingAction = closeActions;
        }

        static void onRunnableClick(final Runnable closeActions, final View view) {
            closeActions.run();
        }

        static void onRunnableFilterClick(final Runnable closeActions, final View view) {
            closeActions.run();
        }

        static void onTakePhotoClick(final View view) {
            AppController.getPricingService().onAction(ActionListener.UiAction.WHITEPAGE_OPEN_CAMERA);
        }

        static void onFinalizeClick(final View view) {
            AppController.getPricingService().onAction(ActionListener.UiAction.WHITEPAGE_VALIDATE);
        }

        /**
         * Checks connectivity first; when offline, a long toast is shown instead of starting the
         * video activity.
         */
        static void onVideoClick(final Activity activity, final View view) {
            if (ConnectivityUtils.isOnline(activity)) {
                VideoActivity.start(activity);
            } else {
                Toast.makeText(activity, activity.getString(R.string.video_player_no_connection),
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Builds a send intent whose body is an HTML link, with markerUrl as the target and
         * displayedMarkerUrl as the visible text, both read from the loaded version data.
         */
        static void onMailClick(final Activity activity, final View view) {
            final Intent intent = new Intent("android.intent.action.SEND", Uri.parse("mailto:"));
            intent.setType("text/html");
            intent.putExtra("android.intent.extra.SUBJECT",
                    activity.getString(R.string.visualization_feedback_search_email_marker_subject));
            intent.putExtra("android.intent.extra.TEXT",
                    Html.fromHtml("<a href=\"" + DataLayerFactory.version().loadVersion().markerUrl + "\">"
                            + DataLayerFactory.version().loadVersion().displayedMarkerUrl + "</a>"));
            activity.startActivity(intent);
        }

        static void onPrintClick(final Activity activity, final View view) {
            UrlOpener.openUrl(activity, DataLayerFactory.version().loadVersion().markerUrl);
        }

        static void onGesturesHelpClick(final View view) {
            AppController.getPricingService().getToolbox().onView360Opened();
        }

        /**
         * Gestures help with margins on; taps anywhere on it go to ResetFilterClickListener.
         */
        static void showGesturesHelp(final FeedbackPanel panel, final Context context) {
            panel.inflateLayout(context, R.layout.fragment_visualization_help_viewer_gestures, true);
            panel.content.setOnClickListener(ResetFilterClickListener.instance());
            panel.animateIn();
        }

        /**
         * Runs and clears the pending action and returns true, or returns false when none is set;
         * because it clears the action, a second call returns false.
         */
        static boolean runPendingAction(final FeedbackPanel panel) {
            final boolean ran;
            if (panel.pendingAction != null) {
                panel.pendingAction.run();
                panel.pendingAction = null;
                ran = true;
            } else {
                ran = false;
            }
            return ran;
        }

        /**
         * Stores the arrow and text references that applyMarkerFeedback uses; both arrows share
         * one painter instance.
         */
        static void showMarkerFound(final FeedbackPanel panel, final Context context) {
            panel.inflateLayout(context, R.layout.fragment_visualization_user_feedback_found, true);
            panel.arrowLeft = (TalrerelAnimatedView) panel.content
                    .findViewById(R.id.fragment_visualization_feedback_found_arrow_left);
            panel.arrowRight = (TalrerelAnimatedView) panel.content
                    .findViewById(R.id.fragment_visualization_feedback_found_arrow_right);
            panel.foundText = (TextView) panel.content.findViewById(R.id.fragment_visualization_feedback_found_text);
            final TalrerelAnimatedView.PointerPainter painter = new TalrerelAnimatedView.PointerPainter(panel.content
                    .getResources().getDimensionPixelSize(R.dimen.visualization_feedback_arrow_thickness));
            panel.arrowLeft.setPainter(painter);
            panel.arrowRight.setPainter(painter);
            panel.animateIn();
        }

        /**
         * White-page layouts are inflated with margins off, so applyMargins sets left and right to
         * 0 for them.
         */
        static void showWhitePageCamera(final FeedbackPanel panel, final Context context) {
            panel.inflateLayout(context, R.layout.fragment_visualization_user_feedback_whitepage_camera, false);
            ((TalrerelAnimatedView) panel.content.findViewById(R.id.fragment_visualization_whitepage_camera_sight))
                    .setPainter(new TalrerelAnimatedView.DashedPainter(context.getResources()
                            .getDimensionPixelSize(R.dimen.visualization_whitepage_tuto_sight_thickness)));
            panel.animateIn();
        }

        static void showWhitePageStep1(final FeedbackPanel panel, final Context context) {
            panel.inflateLayout(context, R.layout.fragment_visualization_user_feedback_whitepage_edition_step1, false);
            panel.photoButton = panel.content.findViewById(R.id.fragment_visualization_whitepage_take_photo);
            panel.photoButton.setOnClickListener(ToggleClickListener.instance());
            panel.animateIn();
        }

        /**
         * Step 2 binds photoButton to the new layout's view; the step 1 reference was already
         * cleared by the reset inside inflateLayout.
         */
        static void showWhitePageStep2(final FeedbackPanel panel, final Context context) {
            panel.inflateLayout(context, R.layout.fragment_visualization_user_feedback_whitepage_edition_step2, false);
            panel.finalizeButton = panel.content.findViewById(R.id.fragment_visualization_whitepage_finalize);
            panel.finalizeButton.setOnClickListener(ClearAllClickListener.instance());
            panel.photoButton = panel.content.findViewById(R.id.fragment_visualization_whitepage_take_photo);
            panel.photoButton.setOnClickListener(ClearSelectionClickListener.instance());
            panel.animateIn();
        }

        @Override
        public final void onAttach(@NonNull final View root, final Bundle savedInstanceState) {
            this.centerView = (ViewGroup) root.findViewById(R.id.fragment_visualization_centerview);
        }

        @Override
        public final void onDetach() {
            this.centerView = null;
            clearViews();
        }

        private void clearViews() {
            this.content = null;
            this.arrowRight = null;
            this.arrowLeft = null;
            this.foundText = null;
            this.finalizeButton = null;
            this.photoButton = null;
        }

        /**
         * Sets the center view's side margins when enabled and zeroes them otherwise. Example:
         * side values of 120 and 80 give margins of 120 and 80 for search or gestures help, and 0
         * and 0 for white-page layouts. It needs centerView, so it works only while attached.
         */
        private void applyMargins() {
            // adjust margins
            final ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) this.centerView
                            .getLayoutParams();
            if (this.marginsEnabled) {
                params.leftMargin = this.leftMarginPx;
                params.rightMargin = this.rightMarginPx;
            } else {
                params.leftMargin = 0;
                params.rightMargin = 0;
            }
            this.centerView.setLayoutParams(params);
        }

        /**
         * Drops the references and the pending action. Views stay in the container unless this is
         * animated and the container has children; in that case they fade out and are removed at
         * the end, and animateIn later replaces whatever remains.
         */
        final void reset(final boolean animated) {
            this.clearViews();
            this.pendingAction = null;
            if (animated && this.centerView
                    .getChildCount() > 0) {
                final ViewAnimations.AnimationBuilder animation = ViewAnimations.AnimationBuilder.of(this.centerView,
                        AnimationType.FADE_OUT);
                final ViewGroup container = this.centerView;
                animation.endAction = container::removeAllViews;
                animation.start();
            }
        }

        /**
         * Calls reset(false) first so references from the previous layout do not survive. The view
         * is inflated with centerView as parent for its layout params but is not added; animateIn
         * adds it.
         */
        private void inflateLayout(
                final Context context,
                @LayoutRes final int style,
                final boolean margins) {
            this.reset(false);
            this.marginsEnabled = margins;
            this.content = LayoutInflater.from(context)
                    .inflate(style, this.centerView, false);
        }

        /**
         * Empty container: the new content is added at alpha 0 and faded to 1 over 200 ms.
         * Occupied container: the first child fades to 0 over 100 ms, then everything is removed
         * and the new content is added and faded in the same way.
         */
        private void animateIn() {
            final ViewGroup container = this.centerView;
            final View newContent = this.content;
            // Stops fades still running on the container, such as one started by reset(true),
            // before choosing a path.
            ViewAnimations.cancelAnimations(container);
            final View childAt = container.getChildAt(0);
            if (childAt == null) {
                container.removeAllViews();
                newContent.setAlpha(0.0F);
                container.addView(newContent);
                AnimatorManager.animateProperty(newContent, AnimatorManager.AnimatedProperty.ALPHA,
                        newContent.getAlpha(), 1.0F).setDuration(200L).start();
            } else {
                // fade the old content out, then swap in the new one
                final ObjectAnimator animator = AnimatorManager.animateProperty(childAt,
                        AnimatorManager.AnimatedProperty.ALPHA, childAt.getAlpha(), 0.0F).setDuration(100L);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // The listener removes itself, so this swap happens only once per
                        // animator.
                        animator.removeListener(this);
                        container.removeAllViews();
                        newContent.setAlpha(0.0F);
                        container.addView(newContent);
                        AnimatorManager.animateProperty(newContent, AnimatorManager.AnimatedProperty.ALPHA,
                                newContent.getAlpha(), 1.0F).setDuration(200L).start();
                    }
                });
                animator.start();
            }
            // Also fades the container itself in, in case reset(true) had faded it out, then
            // reapplies margins for the new layout's marginsEnabled.
            ViewAnimations.AnimationBuilder.of(this.centerView, AnimationType.FADE_IN).start();
            applyMargins();
        }
    }
}
