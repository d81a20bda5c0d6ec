/*
 * Hosts the visualization screen inside the catalog host with the drawer enabled, running full
 * screen with immersive system bars. onCreate adds the main visualization fragment only on a fresh
 * start, and getScreenDestinations extends the host's list with the screens reachable from here.
 * Intents arriving through onStart or onNewIntent are stored with setIntent and forwarded once to
 * the visualization screen's controller, with a boolean extra marking them as handled. The help
 * menu item opens this screen's help, and every other item goes to the host.
 */
package com.talrerel.osmose.android.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.partchooser.AccessoriesChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.MainVisualizationFragment;
import com.talrerel.osmose.android.activities.partchooser.ShadesChooserFragment;
import com.talrerel.osmose.android.activities.partchooser.ThemesChooserFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.mvp.screens.ControllerContract;
import com.talrerel.osmose.core.analytics.AppController;

import java.util.List;

public class VisualizationActivity
    extends CatalogActivityHost
    implements AndroidFragmentApplication.Callbacks
{
    @Override
    protected final boolean isDrawerEnabled()
    {
        return true;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        // Called before super.onCreate; it only needs the window's decor view, which getWindow
        // already provides at this point.
        hideSystemUi();
        super.onCreate(savedInstanceState);
        setMenu(R.menu.help);

        // A null state means a fresh start; on recreation the fragment manager restores the
        // existing fragment, and adding another one would stack a duplicate.
        if (savedInstanceState == null) {
            // Start in visualisation mode
            super.addFragment(new MainVisualizationFragment(), "MainVisualizationFragmentTag");
        }
        setTitle(R.string.title_activity_visualization_drawer);

        // The setting is read only at creation, so changing it later has no effect until the
        // activity is recreated; the flag keeps the screen on only while this window is showing.
        if (AppController.getSettings().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, but the processed flag checked in processIntent stops a restarted
        // activity from handling the same intent twice.
        processIntent(getIntent());
    }

    private void hideSystemUi()
    {
        final View decorView = getWindow().getDecorView();

        // Immersive sticky mode needs API 19 (KitKat); on older releases no flags are set and the
        // system bars stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes or on returning from another app, can
        // bring the bars back, so the flags are applied again.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @NonNull
    @Override
    protected final List<ScreenDestination> getScreenDestinations()
    {
        // Appends to the list the host returns, so the host's destinations come first, followed by
        // these thirteen; the host's list must therefore be mutable.
        final List<ScreenDestination> items = super.getScreenDestinations();

        items.add(ScreenDestination.CATALOG_IN_VISUALIZATION);
        items.add(ScreenDestination.CATALOG_REPLACEMENT_IN_VISUALIZATION);
        items.add(ScreenDestination.DATASHEET_IN_ACTIVITY);
        items.add(ScreenDestination.PROJECTS_IN_ACTIVITY);
        items.add(AccessoriesChooserFragment.chooserType);
        items.add(ShadesChooserFragment.chooserType);
        items.add(ThemesChooserFragment.chooserType);
        items.add(ScreenDestination.RECAP_CART);
        items.add(ScreenDestination.RECAP_ONLY);
        items.add(ScreenDestination.RECAP_SEND);
        items.add(ScreenDestination.SENDER_IN_ACTIVITY);
        items.add(ScreenDestination.SETTINGS_IN_VISUALIZATION);
        items.add(ScreenDestination.VISUALIZATION);
        return items;
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // onNewIntent alone does not replace getIntent, so processIntent stores the new intent for
        // later onStart calls.
        processIntent(intent);
    }

    @Override
    public final boolean onMenuItemClicked(MenuItem item)
    {
        final boolean result;
        // Only the help item is handled here; any other id is passed to the host, and its result
        // is returned.
        switch (item.getItemId()) {

            case R.id.menu_open_help:
                showHelp("CONFIGURATOR_SCREEN_ID");
                result = true;
                break;
            default:
                result = super.onMenuItemClicked(item);
        }
        return result;
    }

    /**
     * Exit is delegated to the visualization screen's controller; the screen is cast to
     * ControllerContract, so that screen has to implement it.
     */
    @Override
    public void exit()
    {
        ((ControllerContract) getScreen(ScreenDestination.VISUALIZATION)).exit();
    }

    private void processIntent(final Intent intent)
    {
        // Stored first so that getIntent, and therefore the next onStart, sees this same intent
        // object carrying the processed flag.
        setIntent(intent);

        // Each intent is handled only once.
        if (!intent.getBooleanExtra("IntentAlreadyProcessed", false)) {
            // The flag is set before forwarding, so it stays set even if the controller throws,
            // and the next onStart skips this intent.
            intent.putExtra("IntentAlreadyProcessed", true);
            ((ControllerContract) getScreen(ScreenDestination.VISUALIZATION)).onNewIntent(intent);
        }
    }
}
