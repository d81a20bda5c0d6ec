/*
 * Builds the settings screen as one flat list of view items, each holding a getter that reads an
 * app preference and a callback that writes it back. It then reports list changes to the attached
 * AccountListener. checkStoreModeLock starts the flow: it fills the list, or leaves it empty
 * behind a password dialog while store mode is on. onResult rebuilds the list once a password is
 * accepted. Dialogs are found again through DialogTag strings, so that onCreateScreen can reattach
 * the listener fields after recreation and onDestroyScreen can clear them. refreshableItems is the
 * subset that refreshItems reloads after a bulk reset rewrites several preferences at once.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.AboutActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ConfirmDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.PasswordDialogFragment;
import com.talrerel.osmose.android.listeners.result.PasswordResultListener;
import com.talrerel.osmose.android.mvp.screens.AccountScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.DecimalConstants;
import com.talrerel.osmose.android.util.FilterSettingBounds;
import com.talrerel.osmose.android.util.ScreenshotOverlayModes;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.view.item.ButtonWithLabelItem;
import com.talrerel.osmose.android.view.item.ButtonsItem;
import com.talrerel.osmose.android.view.item.DecimalItem;
import com.talrerel.osmose.android.view.item.EditTextItem;
import com.talrerel.osmose.android.view.item.EmptyItem;
import com.talrerel.osmose.android.view.item.Item;
import com.talrerel.osmose.android.view.item.SliderItem;
import com.talrerel.osmose.android.view.item.SpinnerItem;
import com.talrerel.osmose.android.view.item.SubtitleItem;
import com.talrerel.osmose.android.view.item.SwitchItem;
import com.talrerel.osmose.android.view.item.TextValueItem;
import com.talrerel.osmose.android.view.item.TitleItem;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Plays two roles. As an AccountScreen it hands its items and mode to the view. As a
 * PasswordResultListener it checks the text typed into its password dialogs and acts on a
 * confirmed one.
 */
public final class SettingsController extends BaseFragment implements AccountScreen, PasswordResultListener {
    /**
     * Only the positive button logs out: it starts the logout splash flow and then finishes the
     * host activity, so the settings screen cannot be returned to with Back. Any other button just
     * lets the dialog close.
     */
    final DialogInterface.OnClickListener logoutListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                SplashScreenActivity.startLogout(activity);
                activity.finish();
                break;
            default:
                break;
        }
    };
    /**
     * On confirmation it restarts the splash screen in FORCE_UPDATE download mode. Other buttons
     * do nothing beyond closing the dialog.
     */
    final DialogInterface.OnClickListener updateListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                SplashScreenActivity.start(activity, SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE);
                break;
            default:
                break;
        }
    };
    /**
     * On confirmation it restarts the splash screen in OFFLINE_MODE download mode. Other buttons
     * do nothing beyond closing the dialog.
     */
    final DialogInterface.OnClickListener downloadAllListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                SplashScreenActivity.start(activity, SplashScreenActivity.SplashscreenDownloadMode.OFFLINE_MODE);
                break;
            default:
                break;
        }
    };
    /**
     * The list handed to the view through getItems. buildItems clears it and refills it in place,
     * so a view holding this reference sees the new contents after onItemsChanged.
     */
    @NonNull private final List<Item> items = Lists.newArrayList();
    /**
     * Maps a section to the title and field item that setSection reports. buildItems clears it and
     * fills it only in the Ecolix block.
     */
    @NonNull private final Map<AccountScreen.AccountSection, Pair<Item, Item>> itemPairs = Maps.newHashMap();
    /**
     * May be null until setListener is called, so every callback checks it before notifying.
     */
    AccountScreen.AccountListener view;
    /**
     * The items whose getters must be read again after a reset: the sliders, the filter spinner
     * and decimals, and the per-catalog price items. Items outside this list keep the values they
     * showed before the reset.
     */
    @NonNull
    private final List<Item> refreshableItems =
        new ArrayList<>(10);
    /**
     * Its contents are disposed in onDestroyScreen, before the superclass teardown.
     */
    private final DisposableMap helper = new DisposableMap();
    /** Listener of the unlock password dialog: leaves the screen when cancelled. */
    final DialogInterface.OnClickListener passwordUnlockListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                activity.onBackPressed();
                break;
            default:
                break;
        }
    };

    /**
     * A negative answer cancels entering store mode. The preference is still false at that point,
     * so onItemsChanged makes the view redraw, and the store mode switch reads false again and
     * turns back off.
     */
    final DialogInterface.OnClickListener passwordStoreModeListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (this.view != null) {
                    this.view.onItemsChanged();
                }
                break;
            default:
                break;
        }
    };

    /**
     * Holds one of the AccountViewType constants. It is fixed at construction and returned by
     * getMode.
     */
    private final int mode;

    public SettingsController(ActivityScreen.ScreenDestination destination) {
        super(destination);
        // SETTINGS_IN_ACTIVITY selects the in-activity layout; every other destination falls back
        // to POPUP.
        this.mode =
            destination == ActivityScreen.ScreenDestination.SETTINGS_IN_ACTIVITY
                ? AccountScreen.AccountViewType.IN_ACTIVITY
                : AccountScreen.AccountViewType.POPUP;
    }

    /**
     * Redraws the scene only while the pricing service reports itself resumed. When it is paused,
     * the new filter preferences are just stored.
     */
    private static void applyFilters() {
        if (AppController.getPricingService().isResumed()) {
            AppController.getPricingService().refreshScene();
        }
    }

    /**
     * Marks the screen as opened normally and ready, with no further setup work.
     */
    @Override
    public final void initMode() {
        openingMode = OpeningMode.NORMAL;
        ready = true;
    }

    /** Set the listener notified of item changes. */
    @Override
    public final void setListener(final AccountScreen.AccountListener view) {
        this.view = view;
    }

    @Override
    public final void checkStoreModeLock() {
        // The STORE_MODE flag decides whether the full menu may be shown at all.
        final boolean storeModeEnabled = AppPreferences.getBooleanPreference(activity, "STORE_MODE");
        // The tag lookup keeps a second unlock dialog from stacking on one that survived a
        // recreation, since this method can run again while it is still open.
        if (storeModeEnabled //We want to enter unlock mode
            && activity.getSupportFragmentManager().findFragmentByTag(DialogTag.PASSWORD_UNLOCK.tag(this)) == null) { //dialog not already created
            final PasswordDialogFragment dialog = PasswordDialogFragment.newInstance(
                readString(R.string.settings_password_check_dialog_title),
                readString(R.string.settings_password_check_dialog_message),
                readString(R.string.settings_password_check_dialog_positive),
                DialogTag.PASSWORD_UNLOCK
            );
            // The dialog cannot be dismissed by Back or by an outside tap. Its buttons are the
            // only exits: confirming leads to onResult, and cancelling leads to
            // passwordUnlockListener.
            dialog.setCancelable(false);
            dialog.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD_UNLOCK.tag(this));
            dialog.clickListener = passwordUnlockListener;
            dialog.listener = this;
        }
        //Password ok or not requested
        buildItems(!storeModeEnabled); //Display full menu if leaving store mode
    }

    /** Notify to change items of the given {@code section}. */
    @UiThread
    @Override
    public final void setSection(final AccountScreen.AccountSection section) {
        // Does nothing while the screen is inactive or no listener is attached, so a call that
        // comes too early is simply dropped.
        if (isActive() && view != null) {
            // Looks the section up in itemPairs. A section without a registered pair produces no
            // notification.
            final Pair<Item, Item> pair = itemPairs.get(section);
            if (pair != null) {
                view.onPairChanged(pair.first, pair.second);
            }
        }
    }

    @Override
    public final int getMode() {
        return mode;
    }

    @NonNull
    @Override
    public final List<Item> getItems() {
        return items;
    }

    /** Called when screen is created and obtains a previously destroyed dialog. */
    @Override
    public final void onCreateScreen() {
        // Dialog fragments restored by the FragmentManager after recreation come back without the
        // listener fields set here. Each known tag is looked up, and the matching lambda, plus
        // this object for password dialogs, is put back so that their buttons keep working.
        super.onCreateScreen();
        final FragmentManager fm = activity.getSupportFragmentManager();
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) fm.findFragmentByTag(DialogTag.LOGOUT.tag(this));
        if (dialog != null) {
            dialog.clickListener = logoutListener;
        }
        dialog = (ConfirmDialogFragment) fm.findFragmentByTag(DialogTag.UPDATE.tag(this));
        if (dialog != null) {
            dialog.clickListener = updateListener;
        }
        dialog = (ConfirmDialogFragment) fm.findFragmentByTag(DialogTag.DOWNLOAD_ALL.tag(this));
        if (dialog != null) {
            dialog.clickListener = downloadAllListener;
        }
        PasswordDialogFragment passwordDialog = (PasswordDialogFragment) fm.findFragmentByTag(DialogTag.PASSWORD_UNLOCK.tag(this));
        if (passwordDialog != null) {
            passwordDialog.clickListener = passwordUnlockListener;
            passwordDialog.listener = this;
        }
        passwordDialog = (PasswordDialogFragment) fm.findFragmentByTag(DialogTag.PASSWORD_STORE_MODE.tag(this));
        if (passwordDialog != null) {
            passwordDialog.clickListener = passwordStoreModeListener;
            passwordDialog.listener = this;
        }
    }

    @Override
    public final void onDestroyScreen() {
        // Clears each dialog's references back to this screen before it goes away, so a dialog
        // that outlives it does not keep it in memory. LOGOUT_WAITING is also checked, because the
        // loop covers every DialogTag constant.
        final FragmentManager fm = activity.getSupportFragmentManager();
        // Prevent leaking
        for (final DialogTag tag : DialogTag.values()) {
            // The cast to BaseDialogFragment assumes every fragment under these tags is one of
            // this screen's dialogs.
            final BaseDialogFragment dialog = (BaseDialogFragment) fm.findFragmentByTag(tag.tag(this));
            if (dialog != null) {
                dialog.clickListener = null;
                if (dialog instanceof PasswordDialogFragment) {
                    ((PasswordDialogFragment) dialog).listener = null;
                }
            }
        }
        // Disposed before super.onDestroyScreen, while the fragment state is still intact.
        helper.disposeAll();
        super.onDestroyScreen();
    }

    /** Perform action of a confirmed password dialog. */
    @Override
    public final void onResult(final Object tag) {
        // The tag is the DialogTag passed to PasswordDialogFragment.newInstance. Casting anything
        // else here throws ClassCastException.
        final DialogTag settingsTag = (DialogTag) tag;

        // Unlocking only rebuilds the full list in place. Entering store mode writes the flag and
        // restarts the home activity through setStoreMode.
        switch (settingsTag) {
            case PASSWORD_UNLOCK:
                buildItems(true); // Show password unlocked view
                break;
            case PASSWORD_STORE_MODE:
                setStoreMode(true);
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean checkPassword(@NonNull final CharSequence passwordValue) {
        // orNull turns an absent stored password into null, and nullToEmpty then maps it to an
        // empty string. The comparison is an exact, case-sensitive String.equals against the typed
        // text.
        final String store = AppPreferences.getPassword().orNull();
        return Strings.nullToEmpty(store).equals(Strings.nullToEmpty(passwordValue.toString())); // Prevent npe
    }

    /**
     * Build the list of view items. When the given {@code storeModeState} is false, the list is left
     * empty.
     *
     * @param storeModeState Whether the full settings are displayed.
     */
    private void buildItems(final boolean storeModeState) {
        // All three collections are reset together, so a rebuild never keeps stale pairs or
        // refresh targets from an earlier build.
        items.clear();
        itemPairs.clear();
        refreshableItems.clear();
        // When false, only the filters call below runs, which leaves the store-mode view with an
        // empty list.
        if (storeModeState) {
            // General settings
            int num = items.size() - 1;
            // num starts at items.size() - 1, which is -1 after the clear, so each ++num hands out
            // the next position. Here the EmptyItem gets 0 and the TitleItem gets 1.
            items.add(new EmptyItem(++num));
            items.add(new TitleItem(++num, readString(R.string.settings_general)));
            if (readString(R.string.default_login).isEmpty() || readString(R.string.default_password).isEmpty()) {
                // Display only if credentials are not stored in code
                items.add(new TextValueItem(++num, readString(R.string.settings_general_login),
                    AppPreferences.getLogin().get()));
            }
            items.add(
                new SwitchItem(
                    ++num,
                    readString(R.string.settings_general_help),
                    LargeScreenFlagProvider.getInstance(),
                    CheckedChangeListenerThree.getInstance()
                )
            );
            items.add(
                new ButtonsItem(
                    ++num,
                    readString(R.string.settings_general_about_button),
                    ViewClickListenerFive.create(this)
                )
            );
            items.add(new TitleItem(++num, readString(R.string.settings_general_cache_title)));
            final Date date = AppPreferences.getLastCacheUpdate();
            items.add(
                new TextValueItem(
                    ++num,
                    readString(R.string.settings_general_cache_last_update),
                    date != null
                        ? DateUtils.format(date)
                        : readString(R.string.settings_general_cache_update_unknown)
                )
            );
            // Update buttons
            final ButtonsItem buttons = new ButtonsItem(
                ++num,
                readString(R.string.settings_general_logoff_button),
                ViewClickListenerSix.create(this)
            );
            buttons.leftLabel = readString(R.string.settings_general_cache_update_button);
            buttons.leftListener = ViewClickListener.create(this);
            items.add(buttons);
            // Download all
            final EditorPresenter.VisibilityState downloadAllVisibility = AppController.getPricingService().getVisibility();
            // A HIDDEN state adds neither the subtitle nor the button, so the download-all section
            // is left out entirely.
            if (!downloadAllVisibility.equals(EditorPresenter.VisibilityState.HIDDEN)) {
                items.add(new SubtitleItem(++num, readString(R.string.settings_general_cache_download_all_title)));
                // isWarning picks every visual at once. With ENABLED the row uses the notready
                // text, ic_action_wifi and orange_700; any other visible state uses the ready
                // text, ic_action_wifi_off and light_green_700.
                final boolean isWarning = downloadAllVisibility.equals(EditorPresenter.VisibilityState.ENABLED);
                final int resId = isWarning ?
                        R.string.settings_general_cache_download_all_text_notready :
                        R.string.settings_general_cache_download_all_text_ready;
                final int iconResId = isWarning ? R.drawable.ic_action_wifi : R.drawable.ic_action_wifi_off;
                final int colorResId = isWarning ? R.color.orange_700 : R.color.light_green_700;
                items.add(
                    new ButtonWithLabelItem(
                        ++num,
                        readString(resId),
                        iconResId,
                        colorResId,
                        readString(R.string.settings_general_cache_download_all_button),
                        SecondViewClickListener.create(this),
                        isWarning
                    )
                );
            }

            // Any one of three flags is enough to show both the renderer and the filter sections:
            // the version's displayAdvancedSettings, use_screenshot_generation or is_modeleur_app.
            // The same value later also gates the view mode spinner.
            final boolean displayRenderer =
                DataLayerFactory.version().loadVersion().displayAdvancedSettings ||
                    readBoolean(R.bool.use_screenshot_generation) ||
                    readBoolean(R.bool.is_modeleur_app);
            if (displayRenderer) {
                // Renderer settings
                items.add(new EmptyItem(++num));
                items.add(new TitleItem(++num, readString(R.string.settings_renderer)));
                items.add(
                    new SwitchItem(
                        ++num,
                        readString(R.string.settings_renderer_antialias),
                        () -> AppPreferences.getBooleanPreference(SettingsController.this.activity, "ANTIALIAS_ACTIVATION"),
                        CheckedChangeListener.create(this)
                    )
                );
                // The two numbers given are -0.3 and 1.0. A moved slider stores the value under
                // LUMINOSITY_VALUE and reports the sender so that its row redraws. If the pricing
                // service is resumed it then calls save.
                final SliderItem luminosity = new SliderItem(
                    ++num,
                    readString(R.string.settings_renderer_luminosity),
                    -0.3,
                    1.0,
                    () -> AppPreferences.getColorAdjustment(SettingsController.this.activity, "LUMINOSITY_VALUE"),
                    (sender, data) -> {
                        AppPreferences.setColorAdjustment(data, "LUMINOSITY_VALUE");
                        if (view != null) {
                            view.onValueChanged(sender);
                        }
                        if (AppController.getPricingService().isResumed()) {
                            AppController.getPricingService().save();
                        }
                    }
                );
                // Registered as refreshable, so that resetRenderer's refreshItems moves the slider
                // back to the stored default.
                items.add(luminosity);
                refreshableItems.add(luminosity);

                // Built the same way as luminosity, with 0.0 and 5.0, stored under CONTRAST_VALUE.
                // When the service is resumed it calls reset rather than save.
                final SliderItem contrast = new SliderItem(
                    ++num,
                    readString(R.string.settings_renderer_contrast),
                    0.0,
                    5.0,
                    () -> AppPreferences.getColorAdjustment(SettingsController.this.activity, "CONTRAST_VALUE"),
                    (sender, data) -> {
                        AppPreferences.setColorAdjustment(data, "CONTRAST_VALUE");
                        if (view != null) {
                            view.onValueChanged(sender);
                        }
                        if (AppController.getPricingService().isResumed()) {
                            AppController.getPricingService().reset();
                        }
                    }
                );

                items.add(contrast);
                refreshableItems.add(contrast);

                // Built the same way, with 0.0 and 10.0, stored under SATURATION_VALUE. When the
                // service is resumed it calls close.
                final SliderItem saturation = new SliderItem(
                    ++num,
                    readString(R.string.settings_renderer_saturation),
                    0.0,
                    10.0,
                    () -> AppPreferences.getColorAdjustment(
                        SettingsController.this.activity,
                        "SATURATION_VALUE"
                    ),
                    (sender, data) -> {
                        AppPreferences.setColorAdjustment(data, "SATURATION_VALUE");
                        if (view != null) {
                            view.onValueChanged(sender);
                        }
                        if (AppController.getPricingService().isResumed()) {
                            AppController.getPricingService().close();
                        }
                    }
                );

                items.add(saturation);
                refreshableItems.add(saturation);

                items.add(
                    new ButtonsItem(
                        ++num,
                        readString(R.string.settings_renderer_reset),
                        ViewClickListenerThree.create(this)
                    )
                );
                // Filters settings
                items.add(new EmptyItem(++num));
                items.add(new TitleItem(++num, readString(R.string.settings_filters)));
                items.add(
                    new ButtonsItem(
                        ++num,
                        readString(R.string.settings_filters_reset),
                        ViewClickListenerFour.create(this)
                    )
                );
                // Filter order values
                final ArrayAdapter<String> boneInfluenceValues = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
                // The spinner lists the settings_filter_order_values strings as they stand, so the
                // stored filter order must match one of them to be preselected.
                boneInfluenceValues.addAll(Arrays.asList(readStringArray(R.array.settings_filter_order_values)));
                boneInfluenceValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The getter finds the stored order written as a decimal string in the same array.
                // For example, order 6 is preselected at whatever index the text "6" holds, and
                // indexOf yields -1 if it is absent.
                final SpinnerItem filterOrder = new SpinnerItem(
                    ++num,
                    readString(R.string.settings_filter_order),
                    () -> Arrays.asList(readStringArray(R.array.settings_filter_order_values))
                        .indexOf(Integer.toString(AppPreferences.getFilterOrder())),
                    boneInfluenceValues,
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public final void onItemSelected(
                            final AdapterView<?> parent,
                            final View v,
                            final int position,
                            final long id
                        ) {
                            // Parses the chosen entry back to an int, so every entry of the array
                            // must be an integer string, or Integer.parseInt throws
                            // NumberFormatException.
                            AppPreferences.setFilterOrder(Integer.parseInt(parent.getItemAtPosition(position).toString()));
                            applyFilters();
                        }

                        @Override
                        public final void onNothingSelected(final AdapterView<?> parent) {
                            // Ignore
                        }
                    }
                );
                items.add(filterOrder);
                refreshableItems.add(filterOrder);

                // The three rotation and three translation decimals below share one pattern. Each
                // reads its own filter parameter key, writes it back and calls applyFilters, and
                // each gets a DecimalSpec built from FilterSettingBounds constants.
                items.add(new SubtitleItem(++num, readString(R.string.settings_filter_rotation)));
                // Filter rotation minCutoff
                final DecimalItem rotMinCutoff = new DecimalItem(
                    ++num,
                    readString(R.string.settings_filter_fcutoff),
                    () -> AppPreferences.getFilterParameter("ROTATION_FILTER_MINCUTOFF"),
                    data -> {
                        AppPreferences.setFilterParameter(data, "ROTATION_FILTER_MINCUTOFF");
                        applyFilters();
                    },
                    new DecimalItem.DecimalSpec(
                        3,
                        3,
                        FilterSettingBounds.hundred,
                        FilterSettingBounds.cent
                    )
                );
                // Every filter decimal is registered as refreshable, so resetFilters can show the
                // values it writes.
                items.add(rotMinCutoff);
                refreshableItems.add(rotMinCutoff);

                // Filter rotation beta
                final DecimalItem rotBeta = new DecimalItem(
                    ++num,
                    readString(R.string.settings_filter_beta),
                    () -> AppPreferences.getFilterParameter("ROTATION_FILTER_BETA"),
                    data -> {
                        AppPreferences.setFilterParameter(data, "ROTATION_FILTER_BETA");
                        applyFilters();
                    },
                    new DecimalItem.DecimalSpec(
                        3,
                        3,
                        FilterSettingBounds.fiveHundred,
                        FilterSettingBounds.zero
                    )
                );
                items.add(rotBeta);
                refreshableItems.add(rotBeta);
                // Filter rotation dCutoff
                final DecimalItem rotDCutoff = new DecimalItem(
                    ++num,
                    readString(R.string.settings_filter_dcutoff),
                    () -> AppPreferences.getFilterParameter("ROTATION_FILTER_DCUTOFF"),
                    data -> {
                        AppPreferences.setFilterParameter(data, "ROTATION_FILTER_DCUTOFF");
                        applyFilters();
                    },
                    new DecimalItem.DecimalSpec(
                        3,
                        2,
                        FilterSettingBounds.ten,
                        FilterSettingBounds.milli
                    )
                );
                items.add(rotDCutoff);
                refreshableItems.add(rotDCutoff);

                items.add(new SubtitleItem(++num, readString(R.string.settings_filter_translation)));
                // Filter translation minCutoff
                final DecimalItem transMinCutoff = new DecimalItem(
                    ++num,
                    readString(R.string.settings_filter_fcutoff),
                    () -> AppPreferences.getFilterParameter("TRANSLATION_FILTER_MINCUTOFF"),
                    data -> {
                        AppPreferences.setFilterParameter(data, "TRANSLATION_FILTER_MINCUTOFF");
                        applyFilters();
                    },
                    new DecimalItem.DecimalSpec(
                        3,
                        3,
                        FilterSettingBounds.hundredBound,
                        FilterSettingBounds.milliBound
                    )
                );
                items.add(transMinCutoff);
                refreshableItems.add(transMinCutoff);

                // Filter translation beta
                final DecimalItem transBetas = new DecimalItem(
                    ++num,
                    readString(R.string.settings_filter_beta),
                    () -> AppPreferences.getFilterParameter("TRANSLATION_FILTER_BETA"),
                    data -> {
                        AppPreferences.setFilterParameter(data, "TRANSLATION_FILTER_BETA");
                        applyFilters();
                    },
                    new DecimalItem.DecimalSpec(
                        3,
                        3,
                        FilterSettingBounds.fiveHundredBound,
                        FilterSettingBounds.zeroBound
                    )
                );
                items.add(transBetas);
                refreshableItems.add(transBetas);
                // Filter translation dCutoff
                final DecimalItem transDCutoff = new DecimalItem(
                    ++num,
                    readString(R.string.settings_filter_dcutoff),
                    () -> AppPreferences.getFilterParameter("TRANSLATION_FILTER_DCUTOFF"),
                    data -> {
                        AppPreferences.setFilterParameter(data, "TRANSLATION_FILTER_DCUTOFF");
                        applyFilters();
                    },
                    new DecimalItem.DecimalSpec(
                        3,
                        2,
                        FilterSettingBounds.tenLimit,
                        FilterSettingBounds.milliLimit
                    )
                );
                items.add(transDCutoff);
                refreshableItems.add(transDCutoff);
            }
            // Price management settings
            if (DataLayerFactory.version().loadVersion().enableProApp) {
                // This helper keeps its own counter from items.size(). The local num here is not
                // advanced by it, which is why the next section derives positions from
                // items.size() again.
                addPriceManagementItems();
            }
            // Visualization settings
            items.add(new EmptyItem(items.size() - 1 + 1));
            items.add(new TitleItem(items.size() - 1 + 1, readString(R.string.settings_visualization)));
            // The camera quality spinner is shown only when AR is among the available 3D modes.
            // This value also gates the view mode spinner below.
            final boolean enable3d = AppPreferences.getAvailableModes3d(activity).contains(Mode3d.AR);
            if (enable3d) {
                items.add(
                    createSpinnerItem(
                        items.size() - 1 + 1,
                        R.array.settings_general_camera_values,
                        readString(R.string.settings_general_camera),
                        "CAMERA_QUALITY"
                    )
                );
            }
            items.add(
                createSpinnerItem(
                    items.size() - 1 + 1,
                    R.array.settings_general_renderer_quality_values,
                    readString(R.string.settings_general_renderer_quality),
                    "RENDERER_QUALITY"
                )
            );
            items.add(
                createSpinnerItem(
                    items.size() - 1 + 1,
                    R.array.settings_general_renderer_sensibility_values,
                    readString(R.string.settings_general_renderer_sensibility),
                    "RENDERER_CAMERA_SENSIBILITY"
                )
            );
            // The view mode spinner needs both AR availability and the renderer sections to be
            // shown.
            if (enable3d && displayRenderer) {
                // View mode
                final ArrayAdapter<String> viewModeValues = new ArrayAdapter<>(
                    activity,
                    android.R.layout.simple_spinner_item
                );
                // Copied into a mutable list so that an entry can be removed before the adapter is
                // filled.
                final List<String> intersection = Lists.newArrayList(
                    Arrays.asList(readStringArray(R.array.settings_general_view_mode))
                );
                final boolean enable3D = AppPreferences
                    .getAvailableModes3d(activity)
                    .contains(Mode3d.AR);
                if (!enable3D) {
                    // Remove AR option from view
                    intersection.remove(1);
                }
                viewModeValues.addAll(intersection);
                viewModeValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                items.add(
                    new SpinnerItem(
                        items.size() - 1 + 1,
                        readString(R.string.settings_general_view_mode),
                        () -> {
                            // Maps the stored mode to a position: AR gives 1, VIEWER gives 2 when
                            // enable3D is true and 1 otherwise, and any other mode gives 0.
                            final int position;
                            final Mode3d mode3D = AppPreferences.getVisualizationMode(activity);
                            switch (mode3D) {
                                case AR:
                                    position = 1;
                                    break;
                                case VIEWER:
                                    position = enable3D ? 2 : 1;
                                    break;
                                default:
                                    position = 0;
                                    break;
                            }

                            return position;
                        },
                        viewModeValues,
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public final void onItemSelected(
                                final AdapterView<?> parent,
                                final View v,
                                final int position,
                                final long id
                            ) {
                                // The inverse of the getter: position 1 gives AR when enable3D is
                                // true and VIEWER otherwise, position 2 gives VIEWER, and anything
                                // else, including 0, stores SERVER_DEFAULT.
                                @NonNull final Mode3d mode3d;
                                switch (position) {
                                    case 1:
                                        mode3d = enable3D ? Mode3d.AR : Mode3d.VIEWER;
                                        break;
                                    case 2:
                                        mode3d = Mode3d.VIEWER;
                                        break;
                                    default:
                                        mode3d = Mode3d.SERVER_DEFAULT;
                                }

                                AppPreferences.setVisualizationMode(mode3d);
                            }

                            @Override
                            public final void onNothingSelected(final AdapterView<?> parent) {
                                // Ignore
                            }
                        }
                    )
                );
            }
            // Advanced
            num = items.size() - 1;
            // num is taken from items.size() again, because it fell behind while the sections
            // above counted with items.size().
            items.add(new EmptyItem(++num));
            items.add(new TitleItem(++num, readString(R.string.settings_advanced)));
            // The switch reads STORE_MODE. Its change handler, created with this, leads to
            // toggleStoreMode, which asks for a password before store mode is turned on.
            final SwitchItem storeMode = new SwitchItem(
                ++num,
                readString(R.string.settings_advanced_store_mode),
                () -> AppPreferences.getBooleanPreference(SettingsController.this.activity, "STORE_MODE"),
                CheckedChangeListenerTwo.create(this)
            );
            items.add(storeMode);
            if (DataLayerFactory.version().loadVersion().enableMultimeuble) {
                // The getter reads the CONFIGURATION_MAX_COUNT integer preference. The callback
                // casts the value to int before storing, which drops any fraction.
                items.add(
                    new DecimalItem(
                        ++num,
                        readString(R.string.settings_advanced_max_furnitures),
                        () -> AppPreferences.getIntegerPreference(SettingsController.this.activity, "CONFIGURATION_MAX_COUNT"),
                        data -> AppPreferences.setIntegerPreference(activity, "CONFIGURATION_MAX_COUNT", (int) data),
                        new DecimalItem.DecimalSpec(
                            0,
                            2,
                            new BigDecimal(99),
                            BigDecimal.ONE
                        )
                    )
                );
            }
            // The three screenshot rows appear only when the app settings report screenshots as
            // enabled.
            if (AppController.getSettings().isScreenshotEnabled()) {
                items.add(
                    new DecimalItem(
                        ++num,
                        readString(R.string.settings_advanced_screenshotator_angle),
                        () -> AppPreferences.getIntegerPreference(SettingsController.this.activity, "SCREENSHOTATOR_VIEW_ANGLE"),
                        data -> AppPreferences.setIntegerPreference(activity, "SCREENSHOTATOR_VIEW_ANGLE", (int) data),
                        new DecimalItem.DecimalSpec(0, 3, new BigDecimal(360), BigDecimal.ZERO)
                    )
                );
                // CONFIGURATOR_INITIAL_ZOOM is stored as a float, so the value is cast before
                // being written.
                items.add(
                    new DecimalItem(
                        ++num,
                        readString(R.string.settings_advanced_screenshotator_zoom),
                        () -> AppPreferences.getFloatPreference(SettingsController.this.activity, "CONFIGURATOR_INITIAL_ZOOM"),
                        data -> AppPreferences.setFloatPreference(activity, "CONFIGURATOR_INITIAL_ZOOM", (float) data),
                        new DecimalItem.DecimalSpec(1, 1, new BigDecimal(2), new BigDecimal(0.5))
                    )
                );
                final ArrayAdapter<String> overlayModeValues = new ArrayAdapter<>(
                    activity,
                    android.R.layout.simple_spinner_item
                );
                overlayModeValues.addAll(
                    Arrays.asList(
                        readStringArray(R.array.settings_advanced_screenshotator_screenshot_overlay_modes)
                    )
                );
                overlayModeValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                items.add(
                    new SpinnerItem(
                        ++num,
                        readString(R.string.settings_advanced_screenshotator_screenshot_overlay),
                        () -> ScreenshotOverlayModes.getOverlayModeIndex(SettingsController.this.activity),
                        overlayModeValues,
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public final void onItemSelected(
                                final AdapterView<?> parent,
                                final View v,
                                final int position,
                                final long id
                            ) {
                                // Stores the raw spinner position. ScreenshotOverlayModes turns
                                // that position into a mode and back for the getter.
                                ScreenshotOverlayModes.setOverlayMode(activity, position);
                            }

                            @Override
                            public final void onNothingSelected(final AdapterView<?> parent) {
                                // Ignore
                            }
                        }
                    )
                );
            }
            // The Ecolix block depends only on the show_ecolix_parameters resource flag, not on
            // the version settings.
            if (readBoolean(R.bool.show_ecolix_parameters)) {
                final TitleItem ecolixTitle = new TitleItem(++num, readString(R.string.settings_advanced_ecolix_title));
                items.add(ecolixTitle);
                final EditTextItem ecolixLogin = new EditTextItem(
                    ++num,
                    readString(R.string.settings_advanced_ecolix_login),
                    false,
                    () -> AppPreferences.getStringPreference(SettingsController.this.activity, "ECOLIX_LOGIN"),
                    data -> AppPreferences.setStringPreference(activity, "ECOLIX_LOGIN", data)
                );
                items.add(ecolixLogin);
                items.add(
                    new EditTextItem(
                        ++num,
                        readString(R.string.settings_advanced_ecolix_password),
                        true,
                        () -> AppPreferences.getStringPreference(SettingsController.this.activity, "ECOLIX_PASSWORD"),
                        data -> AppPreferences.setStringPreference(activity, "ECOLIX_PASSWORD", data)
                    )
                );
                items.add(
                    new EditTextItem(
                        ++num,
                        readString(R.string.settings_advanced_ecolix_store_code),
                        false,
                        () -> AppPreferences.getStringPreference(SettingsController.this.activity, "ECOLIX_STORE_CODE"),
                        data -> AppPreferences.setStringPreference(activity, "ECOLIX_STORE_CODE", data)
                    )
                );
                // Only the Ecolix title and login are registered as a pair, so setSection
                // does nothing for any other section.
                itemPairs.put(AccountScreen.AccountSection.ECOLIX_ACCOUNT, new Pair<>(ecolixTitle, ecolixLogin));
            }
            // A trailing spacer closes the list.
            items.add(new EmptyItem(items.size() + 1));
        }
        // Runs in both branches, so the activity's filter section is set even when the list stays
        // empty in store mode.
        activity.setFilters(AppSettings.Section.SETTINGS);
    }

    private void addPriceManagementItems() {
        // Section title
        int num = items.size() - 1;
        // num starts at items.size() - 1, so this section's numbering continues from the end of
        // the list as it stands.
        items.add(new EmptyItem(++num));
        items.add(new TitleItem(++num, readString(R.string.settings_price_management)));
        // Price management fields
        final List<Catalog> catalogs = DataLayerFactory.catalogs().listCatalogs(false);
        // Catalog subtitles are added only when there is more than one catalog. With a single
        // catalog its rows follow the reset button directly.
        final boolean displayName = catalogs.size() > 1;
        items.add(
            new ButtonsItem(
                ++num,
                readString(R.string.settings_price_management_reset),
                ListViewClickListener.create(this, catalogs)
            )
        );
        // Each catalog gets a display switch and a coefficient field. It also gets a
        // default-currency switch when its currency differs from the app money symbol.
        for (final Catalog catalog : catalogs) {
            if (displayName) {
                // Catalog name
                items.add(new SubtitleItem(++num, catalog.getName()));
            }
            // Display prices?
            final SwitchItem priceDisplay = new SwitchItem(
                ++num,
                readString(R.string.settings_price_management_display),
                () -> AppPreferences.getBooleanPreference(SettingsController.this.activity, AppPreferences.getPriceDisplayKey(catalog)),
                CatalogCheckedChangeListener.create(this, catalog)
            );
            // All per-catalog items are refreshable, so resetPriceManagement can show the restored
            // values.
            refreshableItems.add(priceDisplay);
            items.add(priceDisplay);
            // Price coefficient
            final DecimalItem priceCoefficient = new DecimalItem(
                ++num,
                readString(R.string.settings_price_management_coeff),
                () ->
                    TextUtils2.getPriceCoefficient(SettingsController.this.activity, catalog)
                        .doubleValue(),
                data -> TextUtils2.setPriceCoefficient(activity, catalog, BigDecimal.valueOf(data)),
                new DecimalItem.DecimalSpec(
                    2,
                    3,
                    DecimalConstants.HUNDRED,
                    DecimalConstants.ZERO
                )
            );
            // The getter converts the stored BigDecimal to double for the field. The callback
            // converts the entered double back with BigDecimal.valueOf, which uses its canonical
            // string form, so 1.1 is stored as 1.1.
            refreshableItems.add(priceCoefficient);
            items.add(priceCoefficient);
            // Display default currency?
            if (!catalog.safeCurrency().equals(AppPreferences.getMoneySymbol())) {
                // The label is the currency text, a space, and the current app money symbol.
                final StringBuilder builder = new StringBuilder(
                    readString(R.string.settings_price_management_currency)
                )
                    .append(" ")
                    .append(AppPreferences.getMoneySymbol());
                final SwitchItem priceDisplayEuro = new SwitchItem(
                    ++num,
                    builder.toString(),
                    () -> AppPreferences.getBooleanPreference(
                        SettingsController.this.activity,
                        AppPreferences.getDefaultCurrencyKey(catalog)
                    ),
                    CatalogCheckedChangeListenerTwo.create(this, catalog)
                );
                refreshableItems.add(priceDisplayEuro);
                items.add(priceDisplayEuro);
            }
        }
    }

    /**
     * Only isChecked is used; the button argument exists to match the change-listener signature.
     */
    static void enableHelp(final CompoundButton button, final boolean isChecked) {
        AppPreferences.setHelpEnabled(isChecked);
    }

    /**
     * Opens AboutActivity on top of the host activity.
     */
    final void openAbout(final View v) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    /**
     * Shown under the LOGOUT tag, so onCreateScreen can reattach logoutListener after recreation.
     */
    final void confirmLogout(final View v) {
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
            true,
            readString(R.string.disconnection_dialog_title),
            readString(R.string.disconnection_dialog_message),
            readString(R.string.disconnection_dialog_button_ok)
        );
        dialog.clickListener = logoutListener;
        dialog.show(activity.getSupportFragmentManager(), DialogTag.LOGOUT.tag(this));
    }

    /**
     * Shown under the UPDATE tag, with updateListener attached.
     */
    final void confirmUpdate(final View v) {
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
            false,
            readString(R.string.update_dialog_title),
            readString(R.string.update_dialog_message),
            readString(R.string.update_dialog_button_ok)
        );
        dialog.clickListener = updateListener;
        dialog.show(activity.getSupportFragmentManager(), DialogTag.UPDATE.tag(this));
    }

    /**
     * Shown under the DOWNLOAD_ALL tag, with downloadAllListener attached.
     */
    final void confirmDownloadAll(final View v) {
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
            false,
            readString(R.string.full_download_dialog_title),
            readString(R.string.full_download_dialog_message),
            readString(R.string.full_download_dialog_ok)
        );
        dialog.clickListener = downloadAllListener;
        dialog.show(activity.getSupportFragmentManager(), DialogTag.DOWNLOAD_ALL.tag(this));
    }

    /**
     * Stores the switch state under ANTIALIAS_ACTIVATION, then calls applyHighlight if the pricing
     * service is resumed.
     */
    final void toggleAntialias(final CompoundButton button, final boolean isChecked) {
        AppPreferences.setBooleanPreference(activity, "ANTIALIAS_ACTIVATION", isChecked);
        if (AppController.getPricingService().isResumed()) {
            AppController.getPricingService().applyHighlight();
        }
    }

    /**
     * Reads the three defaults from fraction resources, writes them under the same keys the
     * sliders use, and runs the same three service calls the sliders make one at a time.
     * refreshItems then moves the sliders to the new values.
     */
    final void resetRenderer(final View v) {
        final float defaultContrast = TextUtils2.getFloatValue(activity, R.fraction.contrast_default_value);
        final float defaultLuminosity = TextUtils2.getFloatValue(activity, R.fraction.luminosity_default_value);
        final float defaultSaturation = TextUtils2.getFloatValue(activity, R.fraction.saturation_default_value);
        AppPreferences.setColorAdjustment(defaultContrast, "CONTRAST_VALUE");
        AppPreferences.setColorAdjustment(defaultLuminosity, "LUMINOSITY_VALUE");
        AppPreferences.setColorAdjustment(defaultSaturation, "SATURATION_VALUE");
        if (AppController.getPricingService().isResumed()) {
            AppController.getPricingService().reset();
            AppController.getPricingService().save();
            AppController.getPricingService().close();
        }
        refreshItems();
    }

    /**
     * Writes fixed defaults: filter order 6, and for rotation and translation a minimum cutoff of
     * 50.0, a beta of 0.01 and 0.005, and a derivative cutoff of 1.5 and 7.0. applyFilters then
     * runs once for all of them before the fields are refreshed.
     */
    final void resetFilters(final View v) {
        AppPreferences.setFilterOrder(6);
        AppPreferences.setFilterParameter(50.0, "ROTATION_FILTER_MINCUTOFF");
        AppPreferences.setFilterParameter(0.01, "ROTATION_FILTER_BETA");
        AppPreferences.setFilterParameter(1.5, "ROTATION_FILTER_DCUTOFF");
        AppPreferences.setFilterParameter(50.0, "TRANSLATION_FILTER_MINCUTOFF");
        AppPreferences.setFilterParameter(0.005, "TRANSLATION_FILTER_BETA");
        AppPreferences.setFilterParameter(7.0, "TRANSLATION_FILTER_DCUTOFF");
        applyFilters();
        refreshItems();
    }

    /**
     * Turning it on only opens a password dialog; STORE_MODE is written later, in onResult, once
     * the password is accepted. Turning it off calls setStoreMode(false) at once, with no
     * password.
     */
    final void toggleStoreMode(final CompoundButton button, final boolean isChecked) {
        if (isChecked) {
            final PasswordDialogFragment dialog = PasswordDialogFragment.newInstance(
                readString(R.string.settings_password_check_storemode_dialog_title),
                readString(R.string.settings_password_check_storemode_dialog_message),
                readString(R.string.settings_password_check_storemode_dialog_positive),
                DialogTag.PASSWORD_STORE_MODE
            );
            dialog.setCancelable(false);
            dialog.listener = this;
            dialog.clickListener = passwordStoreModeListener;
            dialog.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD_STORE_MODE.tag(this));
        } else {
            setStoreMode(false);
        }
    }

    /**
     * For each catalog it restores price display to true, clears the coefficient by passing null
     * and turns the default currency off. It then invalidates the cached price display once and
     * refreshes the visible items.
     */
    final void resetPriceManagement(final List<Catalog> catalogs, final View v) {
        for (final Catalog catalog : catalogs) {
            AppPreferences.setBooleanPreference(activity, AppPreferences.getPriceDisplayKey(catalog), true);
            TextUtils2.setPriceCoefficient(activity, catalog, null);
            AppPreferences.setBooleanPreference(activity, AppPreferences.getDefaultCurrencyKey(catalog), false);
        }
        // Prices shown elsewhere depend on these preferences, so their cached display is
        // invalidated after the writes.
        Model.invalidatePriceDisplay();
        refreshItems();
    }

    /**
     * Writes the per-catalog display flag, then invalidates the price display so the change is
     * picked up.
     */
    final void togglePriceDisplay(final Catalog catalog, final CompoundButton button, final boolean isChecked) {
        AppPreferences.setBooleanPreference(activity, AppPreferences.getPriceDisplayKey(catalog), isChecked);
        Model.invalidatePriceDisplay();
    }

    /**
     * Only stores the flag; no price invalidation follows.
     */
    final void toggleDefaultCurrency(final Catalog catalog, final CompoundButton button, final boolean isChecked) {
        AppPreferences.setBooleanPreference(activity, AppPreferences.getDefaultCurrencyKey(catalog), isChecked);
    }

    /** Create a spinner item with the given {@code valuesRes}. */
    private SpinnerItem createSpinnerItem(
        final int num,
        final int valuesRes,
        final String title,
        final String key
    ) {
        // Builds a fresh adapter from the given string array resource for each spinner.
        final ArrayAdapter<String> values = new ArrayAdapter<>(
            this.activity, android.R.layout.simple_spinner_item);
        values.addAll(Arrays.asList(readStringArray(valuesRes)));
        values.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return new SpinnerItem(
            num,
            title,
            () -> AppPreferences.getIntegerPreference(SettingsController.this.activity, key),
            values,
            new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(
                    final AdapterView<?> parent,
                    final View v,
                    final int position,
                    final long id
                ) {
                    // The selected index itself is stored under the key, so the stored value is
                    // tied to the order of the array. Reordering the resource changes which option
                    // a saved index names.
                    AppPreferences.setIntegerPreference(parent.getContext(), key, position);
                }

                @Override
                public final void onNothingSelected(final AdapterView<?> parent) {
                    // Ignore
                }
            }
        );
    }

    /** Refresh the refreshable items and notify the view. */
    final void refreshItems() {
        // Each item re-reads its value through its getter. onItemsChanged then lets the view
        // redraw them.
        for (final Item item : refreshableItems) {
            item.refresh();
        }
        if (view != null) {
            view.onItemsChanged();
        }
    }

    /**
     * After writing the flag, the home activity restarts with the activity stack above it cleared,
     * passing the new state along.
     */
    private void setStoreMode(final boolean enable) {
        AppPreferences.setBooleanPreference(activity, "STORE_MODE", enable);
        HomeActivity.startClearingTop(activity, enable);
    }

    /** Dialog types used to identify dialogs when they are recovered. */
    private enum DialogTag {
        /**
         * Every constant is scanned by onDestroyScreen, so a new dialog tag is cleaned up there
         * without extra code.
         */
        DOWNLOAD_ALL, LOGOUT, LOGOUT_WAITING, PASSWORD_STORE_MODE, PASSWORD_UNLOCK, UPDATE;

        /** Tag of the dialog, scoped to the given fragment. */
        public final String tag(final BaseFragment baseFragment) {
            // The tag combines a fixed prefix with the constant name, passed through the
            // fragment's key. Renaming a constant therefore changes the tag, and a dialog saved
            // under the old name would no longer be found.
            return baseFragment.key("SettingsControllerDialog-" + name());
        }
    }
}
