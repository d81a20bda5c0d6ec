/*
 * Ties the configurator screen's lifecycle to the pricing service from AppController, and runs its
 * dialog work on the main thread in a fixed order. attach subscribes RunnableConsumer to a
 * serialized subject observed on the Android main thread and registers this instance in
 * ControllerRegistry, and onStop clears that registration and disposes the subscriptions.
 * showDialog and hideDialog only check isActive and emit runnables on that subject. The static
 * showQueuedDialog and hideQueuedDialog take the controller explicitly and do the fragment and
 * overlay work. Saved state and intent state use EditorPresenter.StateKey names as keys and go to
 * the pricing service.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.MessageDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.WaitingDialog;
import com.talrerel.osmose.android.activities.partchooser.DialogActivityRunnable;
import com.talrerel.osmose.android.activities.partchooser.ViewPairRunnable;
import com.talrerel.osmose.android.activities.partchooser.ArLoadingHelpDialog;
import com.talrerel.osmose.android.activities.partchooser.ControllerRunnable;
import com.talrerel.osmose.android.activities.partchooser.PositiveClickListener;
import com.talrerel.osmose.android.activities.partchooser.WaitingCancelListener;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ControllerContract;
import com.talrerel.osmose.android.state.ControllerRegistry;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import java.io.Serializable;
import java.util.Map;

/**
 * A screen controller proxy for the configurator part.
 */
public final class ConfiguratorController extends BaseFragment implements ControllerContract {
    /**
     * Subscriptions made in attach, stored by key and disposed together in onStop.
     */
    private final DisposableMap eventSubscriptions = new DisposableMap();
    /**
     * toSerialized lets onNext be called from several threads at once, since a plain subject needs
     * serialized emissions. PublishSubject keeps no backlog, so a runnable emitted while nothing
     * is subscribed is dropped.
     */
    private final io.reactivex.subjects.Subject<Runnable> orderedEvents = io.reactivex.subjects.PublishSubject.<Runnable>create().toSerialized();
    /**
     * Overlay state shared by the lifecycle methods and the dialog helpers. visible is set true in
     * onCreateScreen and false in onStopScreen, and showQueuedDialog does nothing while it is
     * false.
     */
    final ArLoadingHelpDialog overlay = new ArLoadingHelpDialog();

    public ConfiguratorController(ActivityScreen.ScreenDestination screenDestination) {
        super(screenDestination);
    }

    @Override public final void attach(CatalogActivityHost host) {
        super.attach(host);
        // Delivers each emitted Runnable to RunnableConsumer on the main thread, in emission
        // order.
        eventSubscriptions.replace(
            "ORDERED_EVENTS", orderedEvents
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RunnableConsumer.getInstance())
        );
        ready = true;
        // Publishes this instance as the current configurator controller; onStop clears the entry
        // only if it still points here.
        ControllerRegistry.INSTANCE.configuratorController = Optional.of(this);
        // Seeds the pricing service from the launching intent: its StateKey extras plus the
        // HAS_OPENING_ACTION flag built by collectIntentExtras.
        AppController.getPricingService().restoreState(collectIntentExtras(activity.getIntent(), Maps
            .newHashMap()));
    }

    @Override public final void onCreateScreen() {
        super.onCreateScreen();
        ViewGroup container = activity.getContentContainer();
        // The views are attached before visible becomes true, so they exist by the time
        // showQueuedDialog posts to their container.
        ArLoadingHelpDialog.ArLoadingViews.attach(overlay.views, container);
        overlay.visible = true;
        AppController.getPricingService().resume();
    }

    @Override public final void onResumeScreen() {
        super.onResumeScreen();
        AppController.getPricingService().start();
    }

    @Override public final void onRestore(Bundle savedInstanceState) {
        super.onRestore(savedInstanceState);
        // Stays null when there is no saved bundle, which fromNullable turns into Optional.absent
        // for the pricing service.
        Map<Enum, Serializable> savedInstanceExtras = null;
        if (savedInstanceState != null) {
            // Reads the whole state map that onSave stored under this key. This step depends on
            // that entry being in the bundle.
            Map<Enum, Serializable> savedState = (Map<Enum, Serializable>) savedInstanceState.getSerializable(
                "ConfiguratorControllerIntentSavingKey");
            // Writes the saved values back into the activity's intent under each StateKey name, so
            // later reads of the intent see the restored state.
            Intent newIntent = activity.getIntent();
            for (EditorPresenter.StateKey stateKey : EditorPresenter.StateKey.values()) {
                if (savedState.containsKey(stateKey)) {
                    newIntent.putExtra(stateKey.name(), savedState.get(stateKey));
                }
            }
            // Separately collects the per-key values that onSave wrote straight into the bundle.
            // Only keys that are StateKey constants are read back.
            savedInstanceExtras = Maps.newHashMap();
            for (EditorPresenter.StateKey stateKey : EditorPresenter.StateKey.values()) {
                if (savedInstanceState.containsKey(stateKey.name())) {
                    savedInstanceExtras.put(stateKey, savedInstanceState.getSerializable(stateKey
                            .name()));
                }
            }
        }
        AppController.getPricingService().restoreOptionalState(Optional.fromNullable(savedInstanceExtras));
    }

    @Override public final void onSave(Bundle savedInstanceState) {
        super.onSave(savedInstanceState);
        // State is written in two forms. The full map goes under one key, which onRestore copies
        // into the intent. Each saveState entry goes under its enum name, so a key whose name() is
        // HAS_OPENING_ACTION is stored as the string HAS_OPENING_ACTION.
        savedInstanceState.putSerializable("ConfiguratorControllerIntentSavingKey",
                AppController.getPricingService().getStateMap());
        Map<Enum, Serializable> stateValuesMap = Maps.newHashMap();
        AppController.getPricingService().saveState(stateValuesMap);
        for (Map.Entry<Enum, Serializable> entry : stateValuesMap.entrySet()) {
            savedInstanceState.putSerializable(entry.getKey().name(), entry.getValue());
        }
    }

    @Override public final void onPauseScreen() {
        super.onPauseScreen();
        // Counterpart of start in onResumeScreen.
        AppController.getPricingService().stop();
    }

    @Override public final void onStopScreen() {
        // Cleared first, so any show request handled on the main thread after this point skips all
        // dialog work in showQueuedDialog.
        overlay.visible = false;
        ArLoadingHelpDialog.ArLoadingViews.reset(overlay.views);
        // Counterpart of resume in onCreateScreen; it runs before the super call, as the overlay
        // reset does.
        AppController.getPricingService().pause();
        super.onStopScreen();
    }

    @Override public final void onStop() {
        // Re-initializes the pricing service, then frees the registry slot only if it still holds
        // this instance, so a newer controller's registration survives this one stopping.
        AppController.getPricingService().initialize();
        if (ObjectUtils.equal(ControllerRegistry.INSTANCE.configuratorController.orNull(), this)) {
            ControllerRegistry.INSTANCE.configuratorController = Optional.absent();
        }
        // Disposes the ORDERED_EVENTS subscription made in attach.
        eventSubscriptions.disposeAll();
        super.onStop();
    }

    @Override public final boolean isActive() {
        // Active needs both the base state and a resumed pricing service. showDialog, hideDialog
        // and isConfirmed throw when this is false, while dispatchAction just skips its work.
        return super.isActive() && AppController.getPricingService().isResumed();
    }

    @Override public final void onNewIntent(Intent intent) {
        // A later intent goes to the settings' restoreExternalState, not to restoreState as the
        // launching intent does in attach.
        AppController.getPricingService().getSettings().restoreExternalState(collectIntentExtras(intent, Maps.newHashMap()));
    }

    public final CatalogActivityHost getActivity() {
        return activity;
    }

    /**
     * Fills and returns the given map. HAS_OPENING_ACTION is always put, true when the intent has
     * any action. Each StateKey whose name is an extra key is then copied, so an extra named
     * HAS_OPENING_ACTION overrides the computed flag. For example, an intent with an action and no
     * extras gives {HAS_OPENING_ACTION=true}.
     */
    private static Map<Enum, Serializable> collectIntentExtras(final Intent intent,
                                                               final Map<Enum, Serializable> intentExtras) {
        intentExtras.put(EditorPresenter.StateKey.HAS_OPENING_ACTION, intent.getAction() != null);
        for (EditorPresenter.StateKey stateKey : EditorPresenter.StateKey.values()) {
            if (intent.hasExtra(stateKey.name())) {
                intentExtras.put(stateKey, intent.getSerializableExtra(stateKey.name()));
            }
        }
        return intentExtras;
    }

    public final void showDialog(LoadingStateTracker.LoadingState loadingState,
                                 Optional<ScrollCallback> callback,
                                 boolean overlay) {
        // Checked on the calling thread. The dialog itself only appears later on the main thread,
        // so it is not yet shown when this method returns.
        if (!isActive()) {
            throw new IllegalStateException("The controller is not ready");
        }
        orderedEvents.onNext(DeferredActivityCall.create(this, loadingState, callback, overlay));
    }

    /**
     * Handles a queued show request. It does nothing while the overlay is not visible.
     * LOADING_WITH_AR_HELP posts DialogActivityRunnable to the overlay container, and every other
     * state builds a dialog fragment tagged by tagFor, the same tag hideQueuedDialog looks up.
     */
    static void showQueuedDialog(ConfiguratorController controller, LoadingStateTracker.LoadingState loadingState,
                            Optional callback, boolean overlay) {
        // wrapCallback stays true, and cancelable becomes true, only for MAXIMUM_CONFIG_REACHED.
        // Every waiting dialog sets wrapCallback false and stays non-cancelable.
        boolean wrapCallback = true;
        boolean cancelable = false;
        ArLoadingHelpDialog helpOverlay = controller.overlay;
        Activity context = controller.activity;
        FragmentManager fragmentManager = controller.activity.getSupportFragmentManager();
        if (helpOverlay.visible) {
            if (loadingState == LoadingStateTracker.LoadingState.LOADING_WITH_AR_HELP) {
                ArLoadingHelpDialog.ArLoadingViews.getContainer(helpOverlay.views)
                        .post(DialogActivityRunnable.create(helpOverlay, context));
            } else {
                BaseDialogFragment dialog;
                switch (loadingState) {
                    case CAPTURE:
                        dialog = WaitingDialog.newInstance(
                                context.getString(R.string.visualization_usercapture_dialog_title),
                                context.getString(R.string.visualization_usercapture_dialog_message));
                        wrapCallback = false;
                        break;
                    case LOADING:
                        // The overlay argument picks the title: true gives
                        // waiting_loading_dialog_title, false gives
                        // waiting_3dloading_dialog_title.
                        dialog = WaitingDialog.newInstance(
                                context.getString(overlay
                                        ? R.string.waiting_loading_dialog_title : R.string.waiting_3dloading_dialog_title),
                                context.getString(R.string.waiting_dialog_text));
                        wrapCallback = false;
                        break;
                    case MAXIMUM_CONFIG_REACHED:
                        dialog = MessageDialogFragment.newInstance(
                                context.getString(R.string.information_configmax_dialog_title),
                                context.getString(R.string.information_configmax_dialog_message),
                                context.getString(android.R.string.ok));
                        dialog.clickListener = PositiveClickListener.getInstance();
                        cancelable = true;
                        break;
                    case PROCESSING:
                        dialog = WaitingDialog.newInstance(
                                context.getString(R.string.waiting_processing_dialog_title),
                                context.getString(R.string.waiting_processing_dialog_message));
                        wrapCallback = false;
                        break;
                    case PROCESSING_CANCELABLE:
                        // cancelable stays false here, so the setCancelable call below also
                        // applies to this dialog.
                        dialog = WaitingDialog.newCancelableInstance(
                                context.getString(R.string.waiting_processing_dialog_title),
                                context.getString(R.string.waiting_processing_dialog_message));
                        wrapCallback = false;
                        break;
                    case SAVING:
                        dialog = WaitingDialog.newInstance(
                                context.getString(R.string.waiting_saving_dialog_title),
                                context.getString(R.string.waiting_saving_dialog_message));
                        wrapCallback = false;
                        break;
                    case SCREENSHOT:
                        dialog = WaitingDialog.newInstance(
                                context.getString(R.string.visualization_screenshot_dialog_title),
                                context.getString(R.string.visualization_screenshot_dialog_message));
                        wrapCallback = false;
                        break;
                    case WHITE_PAGE_PHOTO:
                        dialog = WaitingDialog.newInstance(
                                context.getString(R.string.visualization_screenshot_dialog_title),
                                context.getString(R.string.visualization_screenshot_dialog_message));
                        wrapCallback = false;
                        break;
                    // Any other state fails here, inside the queued runnable on the main thread
                    // rather than in showDialog.
                    default:
                        throw new IllegalArgumentException("Unsupported dialog type : " + loadingState);
                }
                dialog.setCancelable(cancelable);
                // Only the message dialog wraps its callback. The original callback, present or
                // absent, is passed to holdUntilDone, and the wrapper itself is always present, so
                // that dialog always gets a cancel listener.
                if (wrapCallback) {
                    // The lambda needs an effectively final copy of the original callback
                    final Optional originalCallback = callback;
                    callback = Optional.of((ScrollCallback) () -> ArLoadingHelpDialog.holdUntilDone(originalCallback));
                }
                // Waiting dialogs get a cancel listener only when the caller passed a callback.
                if (callback.isPresent()) {
                    dialog.cancelListener = WaitingCancelListener.create(callback);
                }
                dialog.show(fragmentManager, ArLoadingHelpDialog.tagFor(loadingState));
                // Runs the show transaction right away, so the fragment is findable by its tag
                // before the next queued event, such as a hide, looks for it.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override public final void exit() {
    }

    public final void hideDialog(LoadingStateTracker.LoadingState newState) {
        if (!isActive()) {
            throw new IllegalStateException("The controller is not ready");
        }
        // Uses the same subject as showDialog, so a hide issued after a show runs after it.
        orderedEvents.onNext(RunnableTask.create(this, newState));
    }

    /**
     * Unlike the show path, this ignores overlay visibility. For AR help it posts ViewPairRunnable
     * only when both the container and its loading image are found. A matching fragment that is
     * not resumed uses dismissAllowingStateLoss, because a plain dismiss after the state is saved
     * throws IllegalStateException.
     */
    static void hideQueuedDialog(ConfiguratorController controller, LoadingStateTracker.LoadingState loadingState) {
        ArLoadingHelpDialog helpOverlay = controller.overlay;
        FragmentManager fragmentManager = controller.activity.getSupportFragmentManager();
        if (loadingState.equals(LoadingStateTracker.LoadingState.LOADING_WITH_AR_HELP)) {
            View helpView = ArLoadingHelpDialog.ArLoadingViews.getContainer(helpOverlay.views);
            View loadingImage;
            if (helpView == null) {
                loadingImage = null;
            } else {
                loadingImage = helpView.findViewById(R.id.fragment_visualization_help_ar_loadingimage);
            }
            if (loadingImage != null && helpView != null) {
                loadingImage.post(ViewPairRunnable.create(helpView, loadingImage));
            }
        } else {
            BaseDialogFragment dialog = (BaseDialogFragment) fragmentManager.findFragmentByTag(
                    ArLoadingHelpDialog.tagFor(loadingState));
            if (dialog != null) {
                if (dialog.isResumed()) {
                    dialog.dismiss();
                } else {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    public final boolean isConfirmed() {
        if (!isActive()) {
            throw new IllegalStateException("The controller is not ready");
        }
        ArLoadingHelpDialog helpOverlay = this.overlay;
        boolean confirmed;
        // A missing checkbox counts as confirmed. An unchecked one posts ControllerRunnable to the
        // overlay container and returns false.
        if (ArLoadingHelpDialog.ArLoadingViews.getCheckBox(helpOverlay.views) != null
                && !ArLoadingHelpDialog.ArLoadingViews.getCheckBox(helpOverlay.views).isChecked()) {
            ArLoadingHelpDialog.ArLoadingViews.getContainer(helpOverlay.views).post(ControllerRunnable.create(helpOverlay));
            confirmed = false;
        } else {
            confirmed = true;
        }
        return confirmed;
    }

    public final void dispatchAction(ReportBuilder.Report report) {
        // While inactive, the report is dropped without any error.
        if (isActive()) {
            activity.onReport(report);
        }
    }
}
