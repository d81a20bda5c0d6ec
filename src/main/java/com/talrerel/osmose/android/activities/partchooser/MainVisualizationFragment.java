package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.camera.CameraFragment;
import com.talrerel.osmose.android.activities.catalog.CatalogFragment2;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls.ControlButton;
import com.talrerel.osmose.android.adapters.HelpPagerAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.opencv.ImgCorrection;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.HelpSteps;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationType;
import com.talrerel.osmose.android.util.popup.ItemPopup;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.app.listener.CaptureListener;
import com.talrerel.osmose.core.app.listener.ToolboxListener;
import com.talrerel.osmose.core.app.listener.WhitePageCameraListener;
import com.talrerel.osmose.core.chooser.config.ScreenshotController.ScreenshotRequest;
import com.talrerel.osmose.core.chooser.config.Toolbox;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.listener.ActionListener.UiAction;
import com.talrerel.osmose.core.listener.DrawingListener;
import com.talrerel.osmose.core.listener.FileExportListener;
import com.talrerel.osmose.core.listener.ModeListener;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.listener.RefreshListener;
import com.talrerel.osmose.core.listener.ToggleListener;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.PointOfInformation;
import com.talrerel.osmose.visualization.gdxengine.scene2.PoiPicker;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Main screen of the visualization: hosts the GL fragment (VisualizationFragment), the overlay
 * views (VisualizationFragment2), the camera fragment of the white page photo and the toolbox
 * containers where the part chooser, recap, project menu and settings panels open.
 * <p>
 * It listens to the editor presenter while resumed. The presenter may call from any thread, so
 * every callback is posted to the main thread, where the matching member below does the work.
 */
public final class MainVisualizationFragment extends BaseFragment implements ToolboxListener, ModeListener,
        DrawingListener, RefreshListener, FileExportListener, WhitePageCameraListener, ToggleListener, CaptureListener,
        ProjectListener, HelpPagerAdapter.HelpPageListener, ItemPopup.ItemPopupListener, ActionListener {

    final VisualizationFragment2 views = new VisualizationFragment2();
    final ScreenshotActions screenshotActions = new ScreenshotActions(this);
    /**
     * The mode whose controls are displayed; the controls are built again when the scene's mode
     * differs.
     */
    Mode3d displayedMode;

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_visualization, container, false);
        views.attach(view, savedInstanceState);
        // After a recreation the child fragment manager restores the GL fragment itself.
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag("VisualizationFragmentTag") == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_visualization_gl_container, VisualizationFragment.newInstance(),
                            "VisualizationFragmentTag")
                    .commitNow();
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(ControllerBundleViewRunnable.create(this, savedInstanceState, view));
    }

    /**
     * Once the views are laid out: the screenshot close button and the help pages. The intro
     * pages show once per help reset; the step by step help follows.
     */
    final void onViewsReady(final Bundle savedInstanceState, final View view) {
        if (views.attached) {
            views.screenshotPanel.closeButton.setOnClickListener(ScreenshotCloseClickListener.create(this));
            final HelpPagerAdapter adapter = new HelpPagerAdapter(this);
            if (productListView.consumeValue("CONFIGURATOR_SCREEN_ID")) {
                adapter.pages.add(HelpPagerAdapter.HelpPage.BUTTONS);
                if (AppPreferences.getAvailableModes3d(getContext()).contains(Mode3d.AR)) {
                    adapter.pages.add(HelpPagerAdapter.HelpPage.AR_HELP);
                }
                adapter.pages.add(HelpPagerAdapter.HelpPage.VIEWER_HELP);
            }
            views.helpPager.setAdapter(adapter);
            views.helpPager.addOnPageChangeListener(new HelpPageListener(views, this));
            views.helpPager.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController.getPricingService().addListener(this);
        views.uiHandler.post(ControllerSwitchRunnable.create(this));
    }

    @Override
    public void onPause() {
        AppController.getPricingService().removeListener(this);
        views.uiHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by VisualizationFragment2.onAttach.
        outState.putBoolean("CAMERA_MODE_KEY", views.cameraMode);
        savePopupState(outState);
    }

    @Override
    public void onDestroyView() {
        views.detach();
        super.onDestroyView();
    }

    /**
     * Opens the camera preview of the white page photo over the 3D view; the tag is the one
     * VisualizationFragment2.hideCameraFragment looks for.
     */
    final void showCameraFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag("camera_fragment_tag") == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_visualization_camera_container, new CameraFragment(), "camera_fragment_tag")
                    .commit();
        }
        views.cameraMode = true;
    }

    final void hideCameraFragment() {
        VisualizationFragment2.hideCameraFragment(getChildFragmentManager());
        views.cameraMode = false;
    }

    /**
     * Called by the help pager when its page changes or when the step by step help closes: the
     * buttons follow the help step.
     */
    final void onHelpPageChanged() {
        if (views.attached) {
            views.updateButtons(AnimationMode.ANIMATE);
            showHelpStep();
        }
    }

    /**
     * Shows the bubble of the current help step in place of its button; nothing when every step was
     * seen or the button is not shown.
     */
    final void showHelpStep() {
        final HelpSteps.HelpStep step = HelpSteps.loadHelpStep(getContext());
        if (step != null && VisualizationControls.hasButton(views.controls, step.step)) {
            final View helpView = LayoutInflater.from(getContext())
                    .inflate(R.layout.fragment_visualization_controls__help, views.controls.leftLayout, false);
            ((TextView) helpView).setText(step.title + "\n" + step.text);
            helpView.setOnClickListener(ControllerSelectionClickListener.create(this, step));
            VisualizationControls.replaceButtonView(views.controls, step.step, helpView);
        }
    }

    /**
     * While the intro pages are shown, the step by step help waits for them to close.
     */
    final void showHelpStepAfterPages() {
        if (views.helpPager.getVisibility() != View.VISIBLE) {
            showHelpStep();
        }
    }

    /**
     * A click on a help bubble stores the next step and shows it.
     */
    final void onHelpStepClicked(final HelpSteps.HelpStep step, final View view) {
        // position is 1-based, so it is the index of the next step
        AppPreferences.setIntegerPreference(getContext(), "VISUALIZATION_HELP_STEP", step.position);
        VisualizationControls.clearLayouts(views.controls);
        showHelpStep();
    }

    /**
     * Builds the controls of the scene's mode when they show another mode; otherwise refreshes the
     * buttons. The user feedback follows in both cases.
     */
    final void refreshControls() {
        if (views.attached) {
            final Mode3d mode = AppController.getPricingService().getState().mode;
            if (mode != displayedMode) {
                displayedMode = mode;
                VisualizationControls.resetLayouts(views.controls, mode);
                // shown once the emptied layouts are laid out again
                views.root.post(BackPressedRunnable.create(views.toolbarButtons, views.controls,
                        new VisualizationControls.OnComplete[]{() -> views.updateButtons(AnimationMode.INSTANT),
                                this::showHelpStepAfterPages}));
            } else {
                views.updateButtons(AnimationMode.ANIMATE);
            }
            views.root.post(ActivityRunnable.create(views, getActivity()));
        }
    }

    final void showScreenshot(final File file) {
        if (views.attached) {
            views.screenshotPanel.imageView.set(com.bumptech.glide.Glide.with(this).load(file)
                    .apply(VisualizationFragment2.glideOptions));
            views.screenshotPanel.shareButton.setOnClickListener(SectionClickListener.create(screenshotActions));
            views.screenshotPanel.deleteButton.setOnClickListener(PanelClickListener.create(screenshotActions));
            ViewAnimations.AnimationBuilder.of(views.screenshotPanel.container, AnimationType.FADE_IN).start();
        }
    }

    /**
     * Close button of the screenshot panel.
     */
    final void onScreenshotClosed(final View view) {
        views.hideScreenshotPanel(AnimationMode.ANIMATE);
    }

    final void showCatalog(final Optional<Configuration> configuration, final Optional<Category> category) {
        final CatalogDisplayState state;
        if (configuration.isPresent()) {
            state = CatalogDisplayState.forCollection(configuration.get());
        } else if (category.isPresent()) {
            state = CatalogDisplayState.forCategory(category.get());
        } else {
            state = CatalogDisplayState.forStartup(getContext());
        }
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.visualization_toolbox_right_container,
                        CatalogFragment2.newInstance(0, ScreenDestination.CATALOG_IN_VISUALIZATION, state),
                        "CatalogFragmentTag")
                .commitNow();
    }

    // -----------------------------------------------------------------------------------------------
    // Toolbox
    // -----------------------------------------------------------------------------------------------

    /**
     * Nothing of this screen stays open beside the toolbox: its panels are the toolbox's modes, which
     * dismissIfOpen closes.
     */
    @Override
    public boolean isOpen() {
        return false;
    }

    /**
     * Back (the system's, or a panel's back and close buttons, which go through the activity): once
     * the panel's own steps are gone back, the photo panel, or else the toolbox's panel or point of
     * information, closes.
     */
    @Override
    public boolean isSelected() {
        if (views.attached && views.screenshotPanel.container.isShown()) {
            views.hideScreenshotPanel(AnimationMode.ANIMATE);
            return true;
        }
        return AppController.getPricingService().getToolbox().dismissIfOpen();
    }

    @Override
    public void openCatalog(final Optional<Configuration> configuration, final Optional<Category> category) {
        views.uiHandler.post(ControllerOptionalRunnable.create(this, configuration, category));
    }

    @Override
    public void closeCatalog() {
        views.uiHandler.post(ControllerCloseRunnable.create(this));
    }

    @Override
    public void openCatalogReplace(final Configuration configuration) {
        views.uiHandler.post(ControllerConfigurationRunnable.create(this, configuration));
    }

    @Override
    public void closeCatalogReplace() {
        views.uiHandler.post(ControllerClearRunnable.create(this));
    }

    @Override
    public void openConfiguration(final Configuration configuration, final Optional<PoiPicker.PoiInfo> focus) {
        views.uiHandler.post(ControllerRenderConfigRunnable.create(this, configuration, focus.orNull()));
    }

    @Override
    public void closeConfiguration() {
        views.uiHandler.post(ControllerHideRunnable.create(this));
    }

    @Override
    public void openRecap(final CommandAction action) {
        views.uiHandler.post(ControllerEventRunnable.create(this, action));
    }

    @Override
    public void closeRecap() {
        views.uiHandler.post(ControllerDismissRunnable.create(this));
    }

    @Override
    public void openPoii(final PointOfInformation pointOfInformation) {
        views.uiHandler.post(ControllerInformationRunnable.create(this, pointOfInformation));
    }

    @Override
    public void closePoii() {
        views.uiHandler.post(ControllerResetRunnable.create(this));
    }

    @Override
    public void openProjectEdition() {
        views.uiHandler.post(ControllerShowRunnable.create(this));
    }

    @Override
    public void closeProjectEdition() {
        views.uiHandler.post(ControllerRecycleRunnable.create(this));
    }

    @Override
    public void openSettings() {
        views.uiHandler.post(ControllerApplyRunnable.create(this));
    }

    @Override
    public void closeSettings() {
        views.uiHandler.post(ControllerSaveRunnable.create(this));
    }

    @Override
    public void openScreenshotatorTools() {
        views.uiHandler.post(ControllerStartRunnable.create(this));
    }

    @Override
    public void closeScreenshotatorTools() {
        views.uiHandler.post(ControllerStopRunnable.create(this));
    }

    @Override
    public void openThemes() {
        views.uiHandler.post(ControllerRebuildRunnable.create(this));
    }

    @Override
    public void closeThemes() {
        views.uiHandler.post(ControllerRestoreRunnable.create(this));
    }

    @Override
    public void openFile(final File file) {
        views.uiHandler.post(ControllerFileRunnable.create(this, file));
    }

    @Override
    public void closeFile() {
        views.uiHandler.post(ControllerLoadRunnable.create(this));
    }

    // -----------------------------------------------------------------------------------------------
    // Scene
    // -----------------------------------------------------------------------------------------------

    /**
     * A cleared scene starts again: the controls follow its mode.
     */
    @Override
    public void start() {
        views.uiHandler.post(ControllerSwitchRunnable.create(this));
    }

    @Override
    public void reset() {
        views.uiHandler.post(ControllerRefreshRunnable.create(this));
    }

    @Override
    public void cancel() {
        views.uiHandler.post(ResetSingletonRunnable.create());
    }

    @Override
    public void confirm() {
        views.uiHandler.post(ControllerRefreshRunnable.create(this));
    }

    @Override
    public void close() {
        views.uiHandler.post(ResetSingletonRunnable.create());
    }

    /**
     * A new mode: its controls replace the previous ones.
     */
    @Override
    public void begin() {
        views.uiHandler.post(ControllerSwitchRunnable.create(this));
    }

    /**
     * The scene is loaded in 3D: the controls follow its state.
     */
    @Override
    public void apply() {
        views.uiHandler.post(ControllerRefreshViewRunnable.create(this));
    }

    @Override
    public void finish() {
    }

    @Override
    public void refresh() {
        views.uiHandler.post(ControllerRefreshViewRunnable.create(this));
    }

    @Override
    public void export(final File file, final ScreenshotRequest request) {
        // Only the photo button shows the screenshot; other exports go to the recap and the cart.
        if (request.origin == UiAction.PHOTO) {
            views.uiHandler.post(ControllerCallbackRunnable.create(this, () -> showScreenshot(file)));
        }
    }

    /**
     * The exposure correction runs on the native library: it begins once OpenCV is loaded (OpenCV's
     * own dialogs tell a failure). The camera modes button opens the cameras' buttons in its row,
     * where its opened form closes them again.
     */
    @Override
    public void onAction(final UiAction action) {
        if (action == UiAction.EXPOSURE_FIX_BEGIN_INIT) {
            ImgCorrection.initOpenCv(getActivity(),
                    () -> AppController.getPricingService().onAction(UiAction.EXPOSURE_FIX_BEGIN), () -> { });
        } else if (action == UiAction.CAMERA_MODES && views.attached) {
            if (VisualizationControls.hasButton(views.controls, ControlButton.CAMERA_MODES)) {
                final List<ControlButton> opened = Lists.newArrayList(ControlButton.CAMERA_MODES_OPENED);
                opened.addAll(Arrays.asList(VisualizationControls.visibleCameraButtons(getContext())));
                views.toolbarButtons.replaceButtons(views.controls, ControlButton.CAMERA_MODES, opened);
            } else {
                views.toolbarButtons.replaceButton(views.controls, ControlButton.CAMERA_MODES_OPENED, ControlButton.CAMERA_MODES);
            }
        }
    }

    @Override
    public void onWhitePageCameraOpened() {
        views.uiHandler.post(ControllerResumeRunnable.create(this));
    }

    @Override
    public void onWhitePageCameraClosed() {
        views.uiHandler.post(ControllerRenderRunnable.create(this));
    }

    @Override
    public void setVisible(final boolean display) {
        views.uiHandler.post(ControllerVisibilityRunnable.create(this, display));
    }

    @Override
    public void pause() {
        views.uiHandler.post(ControllerPauseRunnable.create(this));
    }

    @Override
    public void setCaptureEnabled(final boolean enabled) {
        views.uiHandler.post(ControllerEnableRunnable.create(this, enabled));
    }

    @Override
    public void showProject(final Project project) {
        views.uiHandler.post(ControllerUpdateRunnable.create(this));
    }

    @Override
    public void setLoading(final boolean loading) {
        views.uiHandler.post(ControllerFlagRunnable.create(this, loading));
    }

    // -----------------------------------------------------------------------------------------------
    // Help pages and point of information popup
    // -----------------------------------------------------------------------------------------------

    @Override
    public void onHelpPageSelected(final HelpPagerAdapter.HelpPage page) {
        VisualizationFragment2.showNextHelpPage(views, productListView, this, page);
    }

    @Override
    public void onCloseClicked() {
        AppController.getPricingService().getToolbox().setPointOfInformation(Optional.absent());
    }

    @Override
    public void onVisualizeClicked(final ItemPopup.ItemDetails details) {
        AppController.getPricingService().onAction(UiAction.POII);
    }

    @Override
    public void onInfosClicked(final ItemPopup.ItemDetails details) {
        AppController.getPricingService().onAction(UiAction.POII);
    }

    // -----------------------------------------------------------------------------------------------
    // Main thread side of the callbacks (see the Controller*Runnable classes)
    // -----------------------------------------------------------------------------------------------

    final void onHighlightChanged(final boolean highlighted) {
        if (views.attached) {
            views.updateButtons(AnimationMode.ANIMATE, ControlButton.POIC, ControlButton.POII);
        }
    }

    final void onCaptureEnabled(final boolean enabled) {
        if (views.attached) {
            views.setButtonVisible(ControlButton.PHOTO, enabled, AnimationMode.ANIMATE);
        }
    }

    /**
     * Leaving an edition mode drops the toolbox.
     */
    static void onEditionEnded() {
        AppController.getPricingService().getToolbox().setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
    }

    /**
     * Click on the saved project message: the project opens in the visualization.
     */
    static void onProjectClick(final Project project, final View view) {
        AppController.getPricingService().loadProject(project);
    }

    final void onProjectSaved() {
        if (views.attached) {
            views.updateButtons(AnimationMode.ANIMATE, ControlButton.TOP_VIEW, ControlButton.PROJECT_CREATE_ROOM);
        }
    }

    /**
     * The scene's project changed: true when it is another project (a saved copy, a duplicate, one
     * from the list), whose header and project button the controls show as well.
     */
    final void onLoadingChanged(final boolean loading) {
        refreshControls();
    }

    final void runAttached(final Runnable callback) {
        if (views.attached) {
            callback.run();
        }
    }

    final void savePopupState(final Bundle outState) {
        views.poiPopup.saveState(outState);
    }

    final void onCatalogOpened(final Optional first, final Optional second) {
        showCatalog((Optional<Configuration>) first, (Optional<Category>) second);
    }

    final void onCatalogClosed() {
        VisualizationFragment2.hideCatalogFragment(getChildFragmentManager());
    }

    final void onCatalogReplaceOpened(final Configuration configuration) {
        VisualizationFragment2.showCatalogReplacement(getChildFragmentManager(), configuration);
    }

    final void onCatalogReplaceClosed() {
        VisualizationFragment2.hideCatalogReplacement(getChildFragmentManager());
    }

    final void onConfigurationOpened(final Configuration configuration, final PoiPicker.PoiInfo poi) {
        VisualizationFragment2.showPartChooser(getChildFragmentManager(), configuration, poi);
    }

    final void onConfigurationClosed() {
        VisualizationFragment2.hidePartChooser(getChildFragmentManager());
    }

    final void onRecapOpened(final CommandAction action) {
        VisualizationFragment2.showRecapFragment(getChildFragmentManager(), action);
    }

    final void onRecapClosed() {
        VisualizationFragment2.hideRecapFragment(getChildFragmentManager());
    }

    final void onPoiOpened(final PointOfInformation pointOfInformation) {
        if (views.attached) {
            views.poiPopup.show(this, new ItemPopup.PointOfInterestDetails(pointOfInformation), AnimationMode.ANIMATE);
        }
    }

    final void onPoiClosed() {
        if (views.attached) {
            views.poiPopup.hide(AnimationMode.ANIMATE);
        }
    }

    final void onProjectEditionOpened() {
        VisualizationFragment2.showProjectMenu(getChildFragmentManager());
    }

    final void onProjectEditionClosed() {
        VisualizationFragment2.hideProjectMenu(getChildFragmentManager());
    }

    final void onSettingsOpened() {
        VisualizationFragment2.showSettings(getChildFragmentManager());
    }

    final void onSettingsClosed() {
        VisualizationFragment2.hideSettings(getChildFragmentManager());
    }

    /**
     * The screenshot tools go into the host's own container, above the whole screen.
     */
    final void onScreenshotatorOpened() {
        VisualizationFragment2.showScreenshotFragment(productListView, getActivity().getSupportFragmentManager());
    }

    final void onScreenshotatorClosed() {
        VisualizationFragment2.hideScreenshotFragment(productListView, getActivity().getSupportFragmentManager());
    }

    final void onThemesOpened() {
        VisualizationFragment2.showDefaultPartChooser(getChildFragmentManager());
    }

    final void onThemesClosed() {
        VisualizationFragment2.hideDefaultPartChooser(getChildFragmentManager());
    }

    final void onFileOpened(final File file) {
        if (views.attached) {
            views.showOccultationImage(file);
        }
    }

    final void onFileClosed() {
        if (views.attached) {
            views.showOccultationImage(null);
        }
    }

    /**
     * Receiver of the screenshot panel's share and delete buttons.
     */
    static final class ScreenshotActions {
        final Fragment fragment;

        ScreenshotActions(final MainVisualizationFragment fragment) {
            this.fragment = fragment;
        }

        final void onDeleted() {
            ((MainVisualizationFragment) fragment).views.hideScreenshotPanel(AnimationMode.ANIMATE);
        }

        final void onShareUnavailable() {
            ((MainVisualizationFragment) fragment).views.hideScreenshotPanel(AnimationMode.ANIMATE);
        }
    }
}
