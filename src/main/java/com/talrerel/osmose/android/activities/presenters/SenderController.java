/*
 * Drives the sending of a cart recap in two modes, CART and DIRECT_SEND, each with its own
 * CartProcessManager that holds a recipient, a form result, a quote id, a step index and a
 * pending-mail flag. setRecapViews or showRecapViews starts a flow, and handleProcessStep turns
 * each returned step into a dialog, a mail intent, a quote upload, a web form or the end of the
 * flow. Dialog callbacks (onSubmit, onResult, dismissResult) advance the flow again, and the
 * static step-dialog helpers reset a mode on cancel or on the negative button. onAction must run
 * before any flow starts or any dialog is bound, because it fills the per-mode state and listener
 * maps. onSave and onRestore carry that state across recreation, and onCreateScreen reattaches
 * listeners to the dialogs the fragment manager brought back.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.SettingsActivity;
import com.talrerel.osmose.android.activities.WebViewFormActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ConfirmDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.DeferredRefreshRunnable;
import com.talrerel.osmose.android.activities.dialogs.EmailDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.MessageDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.PasswordDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ProcessingDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.RefreshStateRunnable;
import com.talrerel.osmose.android.activities.dialogs.StoreFormDialog;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.api.ApiObjectLoader;
import com.talrerel.osmose.android.api.ResponseResultFunction;
import com.talrerel.osmose.android.cart.process.CartProcessManager;
import com.talrerel.osmose.android.cart.process.CartProcessManager.CartProcessStep;
import com.talrerel.osmose.android.mvp.screens.AccountScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.RecapScreen;
import com.talrerel.osmose.android.listeners.result.ProcessListener;
import com.talrerel.osmose.android.listeners.result.SendListener;
import com.talrerel.osmose.android.listeners.result.StoreFormListener;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.CartResources;
import com.talrerel.osmose.android.util.CartResources.CartMessage;
import com.talrerel.osmose.android.util.CartResources.CartStyle;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.Labels;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.android.util.SenderStyles.SenderStyle;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.core.analytics.AnalyticsSink.ApplicationAction;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cart.email.RecapService;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.callbacks.ScrollCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class SenderController extends BaseFragment implements ProcessingDialogFragment.ProcessingListener, RecapScreen, SendListener, ProcessListener, StoreFormListener {

    /**
     * Holds the running Rx subscriptions under TaskType keys. It is package-private so that
     * SenderDialogClickListener can store the cart deletion under REMOVE, and onStopScreen
     * disposes every entry.
     */
    final DisposableMap tasks = new DisposableMap();
    /**
     * Filled only in onAction. Until then getState returns null and the per-mode listener
     * maps are empty.
     */
    private final Map<SendMode, CartProcessManager> states = Maps.newHashMapWithExpectedSize(SendMode.values().length);
    /**
     * Listener for the empty-cart question only; unlike the per-mode maps, it does not depend on a
     * SendMode.
     */
    private final DialogInterface.OnClickListener dialogClickListener = SenderDialogClickListener.create(this);
    /**
     * Per-mode click listeners, bound by bindDialogListeners so that a step dialog's buttons act
     * on the flow that opened it.
     */
    private final Map<SendMode, DialogInterface.OnClickListener> clickListeners = Maps.newHashMap();
    private final Map<SendMode, DialogInterface.OnCancelListener> cancelListeners = Maps.newHashMap();
    /**
     * Cancel listener for the empty-cart question, paired with dialogClickListener on that dialog.
     */
    private final DialogInterface.OnCancelListener cancelListener = DialogCancelListener.create(this);
    /**
     * Last list passed to setRecapViews or showRecapViews. It feeds the quote map, the web form
     * parameters and the recap export, so those steps use whatever list arrived most recently.
     */
    private List<ProjectRecapView> projects;

    public SenderController(ActivityScreen.ScreenDestination screenDestination) {
        super(screenDestination);
    }

    /**
     * Sends a failure from the cart deletion to the application-wide report sink rather than to
     * the activity.
     */
    static void reportRemoveError(Throwable e) {
        AppController.getSettings().onReport(ReportBuilder.error(e).report);
    }

    /**
     * Dismissing the empty-cart question without choosing clears every mode's pending flag, so
     * onResumeScreen does not ask again.
     */
    static void onEmptyDialogCancelled(SenderController senderController, DialogInterface dialog) {
        senderController.clearPendingMail();
    }

    @Override
    public final void onAction(OpeningMode openingMode) {
        // Stored before the maps are built, so it is updated on every call, including repeated
        // ones.
        this.openingMode = openingMode;
        // The isEmpty guard builds the per-mode state once, so a later onAction keeps any progress
        // and restored values instead of replacing them.
        if (states.isEmpty()) {
            for (SendMode mode : SendMode.values()) {
                // Both modes get a manager built from the same keyPrefix; the per-field bundle
                // keys are read from each manager in onSave and onRestore.
                states.put(mode, new CartProcessManager(keyPrefix));
                clickListeners.put(mode, DialogOptionClickListener.create(this, mode));
                cancelListeners.put(mode, DialogOptionCancelListener.create(this, mode));
            }
        }
        ready = true;
    }

    /**
     * DialogInterface.BUTTON_NEGATIVE abandons this mode's flow. Other buttons do
     * nothing here; the dialog reports progress through its own listener callbacks.
     */
    static void onStepDialogClick(SenderController senderController, SendMode sendMode, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                senderController.resetState(sendMode);
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling a step dialog abandons the flow in the same way as its negative button.
     */
    static void onStepDialogCancelled(SenderController senderController, SendMode sendMode, DialogInterface dialog) {
        senderController.resetState(sendMode);
    }

    /**
     * Missing keys fall back to null, 0 and false. If onAction has not run yet, states is
     * empty and nothing is restored.
     */
    @Override
    public final void onRestore(Bundle savedInstanceState) {
        // The restore loop iterates over states, so values come back only for managers that
        // onAction has already created.
        super.onRestore(savedInstanceState);
        if (savedInstanceState != null) {
            for (CartProcessManager state : states.values()) {
                if (savedInstanceState != null) {
                    // errorMessage holds the mail recipient: it is filled from the form's STORE
                    // field or from the code passed to onResult, and sendMailIntent uses it as the
                    // EXTRA_EMAIL address.
                    state.errorMessage = savedInstanceState.getString(state.emailKey, null);
                    state.formResult = (SenderFormResult) savedInstanceState.getSerializable(state.formResultKey);
                    state.quoteId = savedInstanceState.getString(state.quoteIdentifiedKey, null);
                    state.stepIndex = savedInstanceState.getInt(state.stepKey, 0);
                    // finished is the pending-mail flag; restoring it as true makes onCreateScreen
                    // or onResumeScreen ask about emptying the cart.
                    state.finished = savedInstanceState.getBoolean(state.cartEmptyingKey, false);
                }
            }
        }
    }
    /**
     * Returns true as soon as any mode has finished set. For example, CART true and DIRECT_SEND
     * false gives true.
     */
    private boolean hasPendingMail() {
        boolean pending = false;
        for (CartProcessManager state : states.values()) {
            if (state.finished) {
                pending = true;
                break;
            }
        }
        return pending;
    }
    /**
     * Clears the flag on every mode, not only the one that set it, so one answer to the empty-cart
     * question covers all modes.
     */
    final void clearPendingMail() {
        for (CartProcessManager state : states.values()) {
            state.finished = false;
        }
    }

    @Override
    public final void onCreateScreen() {
        super.onCreateScreen();
        // After recreation the fragment manager restores the dialog, but not its listener fields,
        // so they are attached again here; a new dialog is shown only when none exists and a mail
        // is pending.
        final ConfirmDialogFragment rgpdFragment = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.EMPTY_AFTER_MAIL.tag(this));
        if (rgpdFragment != null) {
            rgpdFragment.clickListener = dialogClickListener;
            rgpdFragment.cancelListener = cancelListener;
        } else if (hasPendingMail()) {
            final String emptyTitle = CartResources.getCartString(activity, CartMessage.emptyTitle), emptyQuestionMessage = CartResources.getCartString(activity, CartMessage.emptyQuestionMessage), emptyPositive = CartResources.getCartString(activity, CartMessage.emptyPositive);
            final ConfirmDialogFragment rgpdDialog = ConfirmDialogFragment.newInstance(true, emptyTitle, emptyQuestionMessage, emptyPositive);
            rgpdDialog.clickListener = dialogClickListener;
            rgpdDialog.cancelListener = cancelListener;
            rgpdDialog.show(activity.getSupportFragmentManager(), DialogTag.EMPTY_AFTER_MAIL.tag(this));
        }

        // The same tag may hold the no-network message, which has no listener.
        final Object connectorInfoFragment = activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR_INFO.tag(this));
        // The instanceof check skips the no-network MessageDialogFragment that can share this tag.
        if (connectorInfoFragment instanceof ConfirmDialogFragment) {
            ((ConfirmDialogFragment) connectorInfoFragment).clickListener = DialogPositiveClickListener.create(this);
        }

        final ProcessingDialogFragment processingDialogFragment = (ProcessingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this));
        if (processingDialogFragment != null) {
            final ProcessingDialogFragment fragment = processingDialogFragment;
            // The dialog data is the SendMode passed to newInstance in handleProcessStep, so the
            // cast recovers which flow owns the dialog.
            bindDialogListeners(processingDialogFragment, (SendMode) fragment.getDialogData());
            processingDialogFragment.listener = this;
        }

        // The same rebinding is repeated for the email, password and store-form dialogs, each
        // under its own DialogTag.
        final EmailDialogFragment emailDialogFragment = (EmailDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.EMAIL.tag(this));
        if (emailDialogFragment != null) {
            final EmailDialogFragment fragment = emailDialogFragment;
            bindDialogListeners(emailDialogFragment, (SendMode) fragment.getDialogData());
            emailDialogFragment.listener = this;
        }

        final PasswordDialogFragment passwordDialogFragment = (PasswordDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.PASSWORD.tag(this));
        if (passwordDialogFragment != null) {
            final PasswordDialogFragment fragment = passwordDialogFragment;
            bindDialogListeners(passwordDialogFragment, (SendMode) fragment.getDialogData());
            passwordDialogFragment.listener = this;
        }

        final StoreFormDialog storeFormDialog = (StoreFormDialog) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.PHONE_AND_STORE.tag(this));
        if (storeFormDialog != null) {
            final StoreFormDialog fragment = storeFormDialog;
            bindDialogListeners(storeFormDialog, (SendMode) fragment.getDialogData());
            storeFormDialog.listener = this;
        }
    }
    @Override
    public final void onResumeScreen() {
        super.onResumeScreen();
        // Shows the empty-cart question when returning to the screen after sendMailIntent set
        // finished, unless that dialog is already up.
        final ConfirmDialogFragment rgpdFragment = (ConfirmDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.EMPTY_AFTER_MAIL.tag(this));
        if (rgpdFragment == null && hasPendingMail()) {
            final String emptyTitle = CartResources.getCartString(activity, CartMessage.emptyTitle), emptyQuestionMessage = CartResources.getCartString(activity, CartMessage.emptyQuestionMessage), emptyPositive = CartResources.getCartString(activity, CartMessage.emptyPositive);
            final ConfirmDialogFragment rgpdDialog = ConfirmDialogFragment.newInstance(true, emptyTitle, emptyQuestionMessage, emptyPositive);
            rgpdDialog.clickListener = dialogClickListener;
            rgpdDialog.cancelListener = cancelListener;
            rgpdDialog.show(activity.getSupportFragmentManager(), DialogTag.EMPTY_AFTER_MAIL.tag(this));
        }
    }
    @Override
    public final void onStopScreen() {
        // Disposing here stops an in-flight quote upload or cart deletion; its callbacks would
        // otherwise touch dialogs while the screen is stopped.
        tasks.disposeAll();
        // Every DialogTag is looked up, and every dialog still held loses its listeners;
        // onCreateScreen attaches them again after recreation.
        for (DialogTag tag : DialogTag.values()) {
            final BaseDialogFragment dialogFragment = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag.tag(this));
            if (dialogFragment != null) {
                dialogFragment.clearListeners();
            }
        }
        super.onStopScreen();
    }

    @Override
    public final void onSave(Bundle outState) {
        super.onSave(outState);
        for (CartProcessManager state : states.values()) {
            // Null fields are skipped, and onRestore reads a missing key back as null; stepIndex
            // and finished are always written.
            if (state.errorMessage != null) {
                outState.putString(state.emailKey, state.errorMessage);
            }
            if (state.formResult != null) {
                outState.putSerializable(state.formResultKey, state.formResult);
            }
            if (state.quoteId != null) {
                outState.putString(state.quoteIdentifiedKey, state.quoteId);
            }
            outState.putInt(state.stepKey, state.stepIndex);
            outState.putBoolean(state.cartEmptyingKey, state.finished);
        }
    }

    @Override
    public final void setRecapViews(List<ProjectRecapView> projects) {
        this.projects = projects;
        // The CART flow takes its sender style from the activity and has no scroll callbacks,
        // while showRecapViews passes in both.
        handleProcessStep(getState(SendMode.CART).start(SenderStyles.getSenderStyle(activity), null, null), SendMode.CART);
    }
    @Override
    public final void showRecapViews(List<ProjectRecapView> projects, SenderStyle senderStyle, ScrollCallback scrollCallbackSingle, ScrollCallback scrollCallbackCombined) {
        this.projects = projects;
        handleProcessStep(getState(SendMode.DIRECT_SEND).start(senderStyle, scrollCallbackSingle, scrollCallbackCombined), SendMode.DIRECT_SEND);
    }

    /**
     * Returns null before onAction has run, which makes every caller that dereferences the result
     * fail.
     */
    private CartProcessManager getState(SendMode sendMode) {
        return states.get(sendMode);
    }

    private void handleProcessStep(CartProcessStep cartProcessStep, SendMode sendMode) {
        // When the activity is not started, the step is dropped without any action, even though
        // the manager has already moved to it.
        if (activity.isStarted) {
            final CartProcessManager state = getState(sendMode);
            switch (cartProcessStep) {
                default:
                    throw new IllegalArgumentException("Process step noth handled");
                case CLIENT_EMAIL_POPUP:
                    // The email dialog collects the recipient and hands it back through
                    // onResult(key, storeCode), which stores it and advances.
                    final String senderEmailDialogTitle = readString(R.string.fragment_cart_dialog_email_send_title), senderEmailDialogSubtitle = readString(R.string.fragment_cart_dialog_email_send_subtitle), senderEmailDialogPositive = readString(R.string.fragment_cart_dialog_email_send_positive);
                    final EmailDialogFragment emailDialogFragment = EmailDialogFragment.newInstance(sendMode, senderEmailDialogTitle, senderEmailDialogSubtitle, senderEmailDialogPositive);
                    bindDialogListeners(emailDialogFragment, sendMode);
                    emailDialogFragment.listener = this;
                    emailDialogFragment.show(activity.getSupportFragmentManager(), DialogTag.EMAIL.tag(this));
                    break;
                case PHONE_AND_STORE_POPUP:
                    final String phoneAndStoreTitle = readString(R.string.fragment_cart_dialog_phone_and_store_title), phoneAndStorePositive = readString(R.string.fragment_cart_dialog_phone_and_store_positive);
                    // The store form comes back through onSubmit, which keeps the whole form and
                    // takes the recipient from its STORE field.
                    final StoreFormDialog storeFormDialog = StoreFormDialog.newInstance(sendMode, phoneAndStoreTitle, phoneAndStorePositive);
                    bindDialogListeners(storeFormDialog, sendMode);
                    storeFormDialog.listener = this;
                    storeFormDialog.show(activity.getSupportFragmentManager(), DialogTag.PHONE_AND_STORE.tag(this));
                    break;
                case PASSWORD_POPUP:
                    final PasswordDialogFragment passwordDialogFragment = PasswordDialogFragment.newInstance(readString(R.string.fragment_cart_dialog_password_title), readString(R.string.fragment_cart_dialog_password_subtitle), readString(R.string.fragment_cart_dialog_password_positive), sendMode);
                    bindDialogListeners(passwordDialogFragment, sendMode);
                    passwordDialogFragment.listener = this;
                    passwordDialogFragment.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD.tag(this));
                    break;
                case SEND_MAIL_TO_STORE:
                case SEND_MAIL_TO_CLIENT:
                    // Both mail steps build the same intent; the recipient and form stored earlier
                    // in the flow decide what it contains.
                    sendMailIntent(sendMode);
                    break;
                case CONNECTOR:
                    // The three connector credentials are read from preferences; the upload is
                    // offered only when all of them are non-empty and the device is online.
                    final String ecolixLogin = AppPreferences.getStringPreference(activity, "ECOLIX_LOGIN"), ecolixPassword = AppPreferences.getStringPreference(activity, "ECOLIX_PASSWORD"), ecolixStoreCode = AppPreferences.getStringPreference(activity, "ECOLIX_STORE_CODE");
                    if (!ecolixLogin.isEmpty() && !ecolixPassword.isEmpty() && !ecolixStoreCode.isEmpty()) {
                        if (ConnectivityUtils.isOnline(activity)) {
                            // CONNECTOR's string form is passed as the dialog type, and
                            // startProcessing and stopProcessing compare against it to know this
                            // dialog started a quote upload.
                            final ProcessingDialogFragment processingDialog = ProcessingDialogFragment.newInstance(sendMode, CartProcessStep.CONNECTOR.toString(), readString(R.string.sender_connector_title), readString(R.string.sender_connector_confirmation_message), readString(R.string.sender_connector_confirmation_positive), readString(R.string.sender_connector_confirmation_negative), readString(R.string.sender_connector_waiting_message), readString(R.string.sender_connector_result_close_dismiss), readString(R.string.sender_connector_result_close_positive));
                            bindDialogListeners(processingDialog, sendMode);
                            processingDialog.listener = this;
                            processingDialog.show(activity.getSupportFragmentManager(), DialogTag.CONNECTOR.tag(this));
                        } else {
                            MessageDialogFragment.newInstance(readString(R.string.sender_connector_no_network_title), readString(R.string.sender_connector_no_network_message), readString(R.string.sender_connector_no_network_positive)).show(activity.getSupportFragmentManager(), DialogTag.CONNECTOR_INFO.tag(this));
                        }
                    } else {
                        // With missing credentials, a confirm dialog is shown whose positive
                        // button opens the account settings through onConnectorInfoClick.
                        final ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(false, readString(R.string.sender_connector_validation_title), readString(R.string.sender_connector_validation_message), readString(R.string.sender_connector_validation_positive));
                        confirmDialogFragment.clickListener = DialogPositiveClickListener.create(this);
                        confirmDialogFragment.show(activity.getSupportFragmentManager(), DialogTag.CONNECTOR_INFO.tag(this));
                    }
                    break;
                case CONNECTOR_RESULT_URL:
                    // The URL comes from a string resource and does not include the quote id; the
                    // quote id is only attached as a note if opening the URL fails.
                    if (state.quoteId != null) {
                        final String senderConnectorTitle = readString(R.string.sender_connector_result_default_url);
                        final boolean result = UrlOpener.openUrl(activity, senderConnectorTitle);
                        if (!result) {activity.onReport(ReportBuilder.warning(new IOException(readString(R.string.sender_connector_result_bad_message))).withNote(state.quoteId).report);}
                    } else {
                        activity.onReport(ReportBuilder.warning(new IOException(readString(R.string.sender_connector_result_bad_message))).withoutStackTrace().report);
                        break;
                    }
                    break;
                case SEND_TO_WEBVIEW:
                    if (ConnectivityUtils.isOnline(activity)) {
                        WebViewFormActivity.start(activity, AppController.getProjectService().toWebFormParameters(this.projects));
                    } else {
                        MessageDialogFragment.newInstance(readString(R.string.sender_webview_no_network_title), readString(R.string.sender_webview_no_network_message), readString(R.string.sender_webview_no_network_main_button)).show(activity.getSupportFragmentManager(), DialogTag.WEBVIEW_INFO.tag(this));
                    }
                    break;
                case END:
                    // END runs and drops source, while resetState runs and drops target; whichever
                    // path ends the flow, the other callback is discarded unrun.
                    if (state.source != null) {
                        state.source.run();
                        state.source = null;
                    }
                    state.target = null;
                    break;
            }
        }
    }

    static void onConnectorInfoClick(SenderController senderController, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SettingsActivity.start(senderController.activity, Optional.of(AccountScreen.AccountSection.ECOLIX_ACCOUNT));
        }
    }

    @Override
    public final void onResult(Object key) {
        final SendMode sendMode = (SendMode) key;
        // Used when a step dialog reports completion without data; the manager's advance picks the
        // next step.
        handleProcessStep(getState(sendMode).advance(), sendMode);
    }

    @Override
    public final boolean checkPassword(CharSequence providedStoreCode) {
        // A password that is not stored becomes an empty string, so the comparison never sees null
        // on the stored side.
        final String storeCode = Strings.nullToEmpty((String) AppPreferences.getPassword().orNull());
        return storeCode.equals(Strings.nullToEmpty(providedStoreCode.toString()));
    }

    @Override
    public final void onSubmit(Object key, SenderFormResult senderFormResult) {
        final SendMode sendMode = (SendMode) key;
        final CartProcessManager state = getState(sendMode);
        state.formResult = senderFormResult;
        // The recipient becomes null when the form has no STORE value.
        state.errorMessage = senderFormResult.valueOf(SenderFormField.STORE).orNull();
        handleProcessStep(state.advance(), sendMode);
    }

    @Override
    public final void onResult(Object key, String storeCode) {
        final SendMode sendMode = (SendMode) key;
        final CartProcessManager state = getState(sendMode);
        state.errorMessage = storeCode;
        handleProcessStep(state.advance(), sendMode);
    }

    @Override
    public final void startProcessing(Object key, String type) {
        final SendMode sendMode = (SendMode) key;
        final CartProcessManager state = getState(sendMode);
        // Any other type only registers the call; nothing is started.
        if (type != null && type.equals(CartProcessStep.CONNECTOR.toString())) {
            final Map quoteParameters = AppController.getProjectService().toQuoteMap(this.projects, Optional.fromNullable(AppPreferences.getStringPreference(activity, "EXTERNAL_TOKEN_ID")), AppPreferences.getStringPreference(activity, "ECOLIX_LOGIN"), AppPreferences.getStringPreference(activity, "ECOLIX_PASSWORD"), AppPreferences.getStringPreference(activity, "ECOLIX_STORE_CODE"));
            // The quote is sent on the computation scheduler. On success the quote id is stored
            // and tracked, the cart is then deleted, and the completion callbacks run on the main
            // thread.
            final io.reactivex.Completable quoteUpdater = ApiManager.getService(ApiManager.ApiMode.DIRECT).flatMap(o -> ApiObjectLoader.sendQuote(quoteParameters, o)).map(ResponseResultFunction.getInstance()).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).map(quoteId -> {
                // The quote id is stored before the null check, so a null result still overwrites
                // any earlier quote id.
                state.quoteId = quoteId;
                if (quoteId == null) {
                    throw new NullPointerException("The quote id was not correctly generated.");
                }
                AnalyticsTracker.trackApplicationAction(ApplicationAction.SEND_QUOTE);
                return quoteId;
            }).ignoreElement().andThen(Repositories.cart().deleteAll()).observeOn(AndroidSchedulers.mainThread());
            // The subscription is stored under CONNECTOR, so stopProcessing can dispose it through
            // disposeFor and onStopScreen through disposeAll.
            tasks.replace(TaskType.CONNECTOR, quoteUpdater.subscribe(() -> {
                // Runs after the cart deletion has completed, so the cart section is refreshed
                // with the now-empty cart.
                activity.setFilters(AppSettings.Section.CART);
                final ProcessingDialogFragment processingDialog = ((ProcessingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this)));
                final String resultType = state.quoteId;
                if (resultType == null) {
                    handleConnectorError(sendMode, new NullPointerException("The quote result was not correctly generated."));
                } else if (processingDialog != null) {
                    final String resultMessage = readString(R.string.sender_connector_result_message);
                    // Only a resumed dialog is switched to its result view; a dialog that is not
                    // resumed is dismissed instead, so it does not stay on its waiting message.
                    if (processingDialog.isResumed()) {
                        processingDialog.resultValue = resultType;
                        processingDialog.state = ProcessingDialogFragment.ProcessingState.RESULTS;
                        processingDialog.resultMessage = resultMessage;
                        processingDialog.getActivity().runOnUiThread(RefreshStateRunnable.create(processingDialog));
                    } else {
                        processingDialog.dismiss();
                    }
                }
            }, e -> handleConnectorError(sendMode, e)));
        }
    }

    /**
     * The listeners come from the per-mode maps, so onAction must have run first.
     */
    private void bindDialogListeners(BaseDialogFragment dialogFragment, SendMode sendMode) {
        dialogFragment.cancelListener = cancelListeners.get(sendMode);
        dialogFragment.clickListener = clickListeners.get(sendMode);
    }

    /**
     * Shows the error in the connector dialog, or dismisses it if it is not resumed, then resets
     * the flow and reports the throwable. Both the upload's error callback and a null quote id end
     * up here.
     */
    private void handleConnectorError(SendMode sendMode, Throwable t) {
        final ProcessingDialogFragment processingDialog = ((ProcessingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this)));
        if (processingDialog != null) {
            final String errorResultMessage = readString(R.string.sender_connector_result_bad_message);
            if (processingDialog.isResumed()) {
                processingDialog.state = ProcessingDialogFragment.ProcessingState.ERROR;
                processingDialog.resultMessage = errorResultMessage;
                processingDialog.getActivity().runOnUiThread(DeferredRefreshRunnable.create(processingDialog));
            } else {
                processingDialog.dismiss();
            }
        }
        resetState(sendMode);
        activity.onReport(ReportBuilder.error(t).report);
    }

    @Override
    public final void stopProcessing(Object key, String type) {
        final SendMode sendMode = (SendMode) key;
        if (type != null && type.equals(CartProcessStep.CONNECTOR.toString())) {
            // The running upload is disposed only for the connector dialog, but the mode is reset
            // for every type.
            tasks.disposeFor(TaskType.CONNECTOR);
        }
        resetState(sendMode);
    }

    @Override
    public final void dismissResult(Object key) {
        final SendMode sendMode = (SendMode) key;
        handleProcessStep(getState(sendMode).advance(), sendMode);
    }

    private void sendMailIntent(SendMode sendMode) {
        final CartProcessManager state = getState(sendMode);
        final CartStyle cartStyle = CartResources.getCartStyle(activity);
        final SenderStyle senderStyle = SenderStyles.getSenderStyle(activity);
        final RecapService.CourtesyMode courtesyMode;
        // The recap options are derived from the sender style and the cart style. For example,
        // STORE_FORM with PROJECT gives USER_INFO_AFTER_INTRO with intro on and courtesy off;
        // STORE_FORM with another cart style gives courtesy on and intro off; any other sender
        // style gives CLASSIC with both off.
        switch (senderStyle) {
            default:
                courtesyMode = RecapService.CourtesyMode.CLASSIC;
                break;
            case STORE_FORM:
                courtesyMode = RecapService.CourtesyMode.USER_INFO_AFTER_INTRO;
                break;
        }
        final RecapService.ProjectKind kind;
        // The part kind is chosen by the resource that mail_part_mode_value resolves to: only
        // mail_part_mode_family_only selects PART_FAMILY, and anything else falls back to CLASSIC.
        switch (TextUtils2.resolveResourceId(activity, R.id.mail_part_mode_value)) {
            default:
                kind = RecapService.ProjectKind.CLASSIC;
                break;
            case R.id.mail_part_mode_family_only:
                kind = RecapService.ProjectKind.PART_FAMILY;
                break;
        }
        final RecapService.RecapOptions recapOptions = new RecapService.RecapOptions(courtesyMode, kind);
        switch (senderStyle) {
            default:
                recapOptions.withCourtesy = false;
                recapOptions.withIntro = false;
                break;
            case STORE_FORM:
                if (cartStyle.equals(CartStyle.PROJECT)) {
                    recapOptions.withCourtesy = false;
                    recapOptions.withIntro = true;
                } else {
                    recapOptions.withCourtesy = true;
                    recapOptions.withIntro = false;
                }
                break;
        }
        // A flow that never went through the store form passes an absent form result.
        recapOptions.senderFormResult = Optional.fromNullable(state.formResult);
        final Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE", Uri.parse("mailto:"));
        emailIntent.setType("text/html");
        emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{state.errorMessage});
        final String mailCc = readString(R.string.fragment_cart_email_cc);
        // A CC address is added only when the string resource is non-empty.
        if (mailCc != null && !mailCc.isEmpty()) {
            emailIntent.putExtra("android.intent.extra.CC", new String[]{mailCc});
        }
        emailIntent.putExtra("android.intent.extra.SUBJECT", CartResources.getCartString(activity, CartMessage.emailSubject));
        final RecapService.RecapExport recapExport = AppController.getRecapService().exportRecap(projects, recapOptions);
        final Collection<File> files = recapExport.files;
        final ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // Each exported file is shared through the FileProvider authority formed from the
            // package name plus ".provider", so the mail app can read it.
            uris.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file));
        }
        // EXTRA_STREAM is added only when at least one file was exported.
        if (!uris.isEmpty()) {
            emailIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        }
        emailIntent.putExtra("android.intent.extra.TEXT", Labels.fromHtml(recapExport.name));
        AnalyticsTracker.trackApplicationAction(ApplicationAction.SEND_CART);
        // Set before launch so that onResumeScreen asks about emptying on return. Only CART enables
        // this.
        if (sendMode.emptyCartOptionOnMailReturn) {
            state.finished = true;
        }
        try {
            activity.startActivity(emailIntent);
            handleProcessStep(state.advance(), sendMode);
        } catch (ActivityNotFoundException e) {
            // If no app can handle the intent, resetState clears the pending flag that was just
            // set, so no empty-cart question follows.
            resetState(sendMode);
            activity.onReport(ReportBuilder.warning(e).withMessage(readString(R.string.error_ar_mail_send)).report);
        }
    }

    /**
     * Clears the pending flag on every mode, runs and drops this mode's target callback, then
     * drops source, so END will not run it. The step index is not touched here.
     */
    private void resetState(SendMode sendMode) {
        clearPendingMail();
        final CartProcessManager state = getState(sendMode);
        if (state.target != null) {
            state.target.run();
            state.target = null;
        }
        state.source = null;
    }

    private enum DialogTag {

        CONNECTOR,
        CONNECTOR_INFO,
        EMAIL,
        EMPTY_AFTER_MAIL,
        PASSWORD,
        PHONE_AND_STORE,
        WEBVIEW_INFO;

        /**
         * Scopes each dialog tag through the fragment's key, for example
         * key("SenderControllerDialog-EMAIL") for EMAIL, so lookups find only this controller's
         * dialogs.
         */
        public final String tag(BaseFragment baseFragment) {
            return baseFragment.key("SenderControllerDialog-" + name());
        }
    }

    /**
     * Keys for the subscriptions in tasks: CONNECTOR holds the quote upload and REMOVE holds the
     * cart deletion started from the empty-cart question.
     */
    enum TaskType {

        CONNECTOR,
        DATA_LOADING,
        REMOVE
    }

    /**
     * The flag sets whether a sent mail leaves the pending-mail flag set, which later triggers the
     * empty-cart question; only CART sets it.
     */
    enum SendMode {

        CART(true),
        DIRECT_SEND(false);

        private final boolean emptyCartOptionOnMailReturn;

        SendMode(boolean shouldEmptyCart) {
            emptyCartOptionOnMailReturn = shouldEmptyCart;
        }
    }


}
