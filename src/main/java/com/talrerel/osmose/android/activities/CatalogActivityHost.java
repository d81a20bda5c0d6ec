package com.talrerel.osmose.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.data.AndroidController;
import com.talrerel.osmose.android.drawer.DrawerAdapter;
import com.talrerel.osmose.android.listeners.HolderListener;
import com.talrerel.osmose.android.activities.presenters.CatalogOpenerFragment;
import com.talrerel.osmose.android.activities.presenters.CatalogPresenter;
import com.talrerel.osmose.android.activities.presenters.ChooserController;
import com.talrerel.osmose.android.activities.presenters.ConfiguratorController;
import com.talrerel.osmose.android.activities.presenters.DatasheetController;
import com.talrerel.osmose.android.activities.presenters.HomeController;
import com.talrerel.osmose.android.activities.presenters.ProjectsController;
import com.talrerel.osmose.android.activities.presenters.LinkFragment;
import com.talrerel.osmose.android.activities.presenters.RecapController;
import com.talrerel.osmose.android.activities.presenters.SenderController;
import com.talrerel.osmose.android.activities.presenters.SettingsController;
import com.talrerel.osmose.android.activities.presenters.ThemeLoader;
import com.talrerel.osmose.android.mvp.screens.AccountScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.android.navigation2.NavigationItem;
import com.talrerel.osmose.android.util.UrlOpener;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.PermissionRequester;
import com.talrerel.osmose.android.util.ProjectLoader;
import com.talrerel.osmose.android.util.StoreModeScreen;
import com.talrerel.osmose.android.util.views.ShowcaseHelper;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.android.mvp.views.ChoosableItem;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.core.util.Pair;

import com.google.common.base.Optional;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the catalogue activities: toolbar and drawer, the content fragments, the options menu,
 * the screens (presenters) registered for the activity and the messages shown to the user.
 */
public abstract class CatalogActivityHost extends AppCompatActivity implements ProductListView, HolderListener {

    /** Toolbar navigation icons, as drawable ids; 0 keeps the current one. */
    public static final class ActivityTab {
        public static final int MAIN = R.drawable.ic_action_home;
        public static final int ROOT = R.drawable.ic_action_close;
        public static final int DEFAULT = R.drawable.ic_action_previous;
        public static final int BOOKMARKS = R.drawable.ic_action_bookmarks;

        private ActivityTab() {}
    }

    /** Something the activity releases when it is destroyed. */
    public interface ActivityListener {
        void release();
    }

    /** Lookup of the activity's fragments by tag. */
    public final class Fragments {
        public final Fragment findByTag(final String tag) {
            return getSupportFragmentManager().findFragmentByTag(tag);
        }
    }

    private static final int PROJECT_IMPORT_REQUEST = 1;

    /** Identifies this activity instance in the saved data cache. */
    public long sessionId = System.nanoTime();
    public boolean isStarted;
    /** The drawer entry of this activity, set in onStart by each subclass. */
    public NavigationItem navigationItem;
    /** Subscriptions of the download checks. */
    protected final DisposableMap downloads = new DisposableMap();

    private final Map<ScreenDestination, ActivityScreen> screens = new EnumMap<>(ScreenDestination.class);
    private final List<Pair<Integer, ActivityListener>> listeners = new ArrayList<>();
    private final Fragments fragments = new Fragments();
    private final List<ChoosableItem> items = new ArrayList<>();
    private int menuRes;
    private boolean menuEnabled = true;
    private int columnCount;
    private DrawerLayout drawerLayout;
    private DrawerAdapter drawerAdapter;
    /** The drawer's entries, in drawer order. */
    private List<NavigationItem> navigationItems;
    private Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_host);
        toolbar = (Toolbar) findViewById(R.id.activity_catalog_host_toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon opens the drawer (onMenuItemClicked); the title is the toolbar's text view
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(new DrawerArrowDrawable(toolbar.getContext()));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_catalog_host_drawer_layout);
        // The drawer lists the navigation items; a tapped one is handed to onHolder
        navigationItems = NavigationItem.loadItems(this);
        Collections.sort(navigationItems);
        final List<DrawerAdapter.DrawerItem> drawerItems = new ArrayList<>();
        for (final NavigationItem item : navigationItems) {
            drawerItems.add(DrawerAdapter.of(item));
        }
        drawerAdapter = new DrawerAdapter(this);
        drawerAdapter.listeners.add(this);
        final RecyclerView drawer = (RecyclerView) findViewById(R.id.activity_catalog_host_drawer);
        drawer.setLayoutManager(new LinearLayoutManager(this));
        drawer.setAdapter(drawerAdapter);
        drawerAdapter.updateItems(drawerItems);
        for (final ScreenDestination destination : getScreenDestinations()) {
            final ActivityScreen screen = getScreen(destination);
            if (savedInstanceState != null) {
                screen.onRestore(savedInstanceState);
            }
        }
        onLoaded();
    }

    /** Called once the screens are created. */
    protected void onLoaded() {}

    /** @return whether the navigation drawer can be opened: where the activity has its entry in it. */
    protected boolean isDrawerEnabled() {
        return navigationItem != null;
    }

    /** @return the screens this activity shows; subclasses add theirs. */
    protected List<ScreenDestination> getScreenDestinations() {
        final List<ScreenDestination> destinations = new ArrayList<>();
        destinations.add(ScreenDestination.BOOKMARKS_IN_DRAWER);
        destinations.add(ScreenDestination.CATALOG_IN_DRAWER);
        destinations.add(ScreenDestination.CATALOG_SEARCH_IN_DRAWER);
        destinations.add(ScreenDestination.DATASHEET_IN_DRAWER);
        destinations.add(ScreenDestination.DATASHEET_SEARCH_IN_DRAWER);
        destinations.add(ScreenDestination.PROJECTS_IN_DRAWER);
        return destinations;
    }

    /**
     * The screen registered for a destination, created and attached on first use.
     */
    public final ActivityScreen getScreen(final ScreenDestination destination) {
        ActivityScreen screen = screens.get(destination);
        if (screen == null) {
            screen = createScreen(destination);
            screen.attach(this);
            screens.put(destination, screen);
        }
        return screen;
    }

    private static ActivityScreen createScreen(final ScreenDestination destination) {
        switch (destination.key()) {
            case ActivityScreen.ControllerKeys.BARCODES:
                return new LinkFragment(destination);
            case ActivityScreen.ControllerKeys.BOOKMARKS:
                return new CatalogOpenerFragment(destination);
            case ActivityScreen.ControllerKeys.CART:
                return new ThemeLoader(destination);
            case ActivityScreen.ControllerKeys.CATALOG:
                return new CatalogPresenter(destination);
            case ActivityScreen.ControllerKeys.DATASHEET:
                return new DatasheetController(destination);
            case ActivityScreen.ControllerKeys.CHOOSER_ACCESSORIES:
            case ActivityScreen.ControllerKeys.CHOOSER_SHADES:
            case ActivityScreen.ControllerKeys.CHOOSER_THEMES:
                return new ChooserController(destination);
            case ActivityScreen.ControllerKeys.RECAP:
                return new RecapController(destination);
            case ActivityScreen.ControllerKeys.HOME:
                return new HomeController(destination);
            case ActivityScreen.ControllerKeys.PROJECTS:
                return new ProjectsController(destination);
            case ActivityScreen.ControllerKeys.SENDER:
                return new SenderController(destination);
            case ActivityScreen.ControllerKeys.SETTINGS:
                return new SettingsController(destination);
            case ActivityScreen.ControllerKeys.VISUALIZATION:
                return new ConfiguratorController(destination);
            default:
                throw new IllegalArgumentException("No screen for " + destination);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        // Subclasses set their navigation item before this runs: it is marked in the drawer
        drawerLayout.setDrawerLockMode(isDrawerEnabled()
            ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (navigationItem != null) {
            drawerAdapter.selectPosition(navigationItems.indexOf(navigationItem));
        }
        // Screens start once the fragments are attached, the fragments having registered their views
        for (final ActivityScreen screen : screens.values()) {
            screen.onCreateScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidController.setActivity(this);
        StoreModeScreen.applyStoreMode(this);
        StoreModeScreen.onActivityResumed(this);
        for (final ActivityScreen screen : screens.values()) {
            screen.onResumeScreen();
        }
    }

    @Override
    protected void onPause() {
        for (final ActivityScreen screen : screens.values()) {
            screen.onPauseScreen();
        }
        Crouton.clearCroutonsForActivity(this);
        StoreModeScreen.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        for (final ActivityScreen screen : screens.values()) {
            screen.onSave(outState);
        }
    }

    @Override
    protected void onStop() {
        for (final ActivityScreen screen : screens.values()) {
            screen.onStopScreen();
        }
        isStarted = false;
        AndroidController.clearActivity(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        downloads.disposeAll();
        for (final ActivityScreen screen : screens.values()) {
            screen.onDestroyScreen();
            screen.onStop();
        }
        Collections.sort(listeners, ItemComparator.getInstance());
        for (final Pair<Integer, ActivityListener> listener : listeners) {
            ControllerReleaseRunnable.create(listener.second).run();
        }
        listeners.clear();
        super.onDestroy();
    }

    /**
     * Tells whether a screen shows the given section: an empty list of changed sections means that
     * everything changed, so it holds for every section, {@code null} included.
     */
    public static boolean hasSection(final AppSettings.Section section, final AppSettings.Section... sections) {
        if (sections == null || sections.length == 0) {
            return true;
        }
        for (final AppSettings.Section changed : sections) {
            if (changed == section) {
                return true;
            }
        }
        return false;
    }

    /** Registers something to release when the activity is destroyed, by priority. */
    public final void addActivityListener(final int priority, final ActivityListener listener) {
        listeners.add(new Pair<>(priority, listener));
    }

    /** Orders the activity listeners by priority. */
    static int compareListeners(final Pair first, final Pair second) {
        return Integer.compare((Integer) first.first, (Integer) second.first);
    }

    public final Fragments fragments() {
        return fragments;
    }

    public final FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    /** Adds a fragment to the content container. */
    protected final void addFragment(final Fragment fragment, final String tag) {
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.activity_catalog_host_content, fragment, tag)
            .commit();
    }

    /** The container over the content fragments: help overlays, videos and screenshot tools. */
    public final ViewGroup getContainer() {
        return (ViewGroup) findViewById(R.id.activity_catalog_host_overlay);
    }

    /** The container over the content fragments that AR's help fills, then empties and fades out. */
    public final ViewGroup getContentContainer() {
        return (ViewGroup) findViewById(R.id.activity_catalog_host_help);
    }

    /** Where messages show: under the toolbar, over the content and AR's help, under the tools. */
    private ViewGroup getMessageContainer() {
        return (ViewGroup) findViewById(R.id.activity_catalog_host_messages);
    }

    /** A tapped drawer entry closes the drawer and opens its screen. */
    @Override
    public final void onHolder(final NavigationItem item) {
        drawerLayout.closeDrawers();
        setFilter(item);
    }

    /** Opens the screen of a navigation item. */
    @Override
    public void setFilter(final NavigationItem filter) {
        switch (filter.type) {
            case HOME:
                HomeActivity.startClearingTop(this, false);
                break;
            case CART:
                startActivity(CartActivity.createIntent(this));
                break;
            case CATALOG:
                CatalogActivity.start(this, CatalogDisplayState.forStartup(this));
                break;
            case SEARCH:
                // The catalogues that can be searched: the chosen one opens on its search
                CatalogActivity.start(this, new CatalogDisplayState(null, null,
                    CatalogDisplayState.DisplayMode.CATALOGS_FOR_SEARCH));
                break;
            case PROJECTS:
                startActivity(ProjectsActivity.createIntent(this));
                break;
            case BOOKMARKS:
                startActivity(BookmarksActivity.createIntent(this));
                break;
            case PROJECT_IMPORT:
                // The chosen file comes back in onActivityResult
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PROJECT_IMPORT_REQUEST);
                break;
            case SETTINGS:
                SettingsActivity.start(this, Optional.<AccountScreen.AccountSection>absent());
                break;
            case WEB_LINK:
                UrlOpener.openUrl(this, getString(R.string.website_indrawer_link));
                break;
        }
    }

    /** A permission's answer: the action that asked for it runs once allowed, a refusal is told. */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (!PermissionRequester.onRequestPermissionsResult(this, requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Imports the project file chosen for {@link NavigationItem.NavigationItemType#PROJECT_IMPORT}. */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PROJECT_IMPORT_REQUEST && resultCode == RESULT_OK) {
            ProjectLoader.readSelectedProject(downloads, this, new String[] {data.getData().getPath()});
        }
    }

    @Override
    public final void setCrouton(final CroutonBuilder.CroutonConfig content) {
        showCrouton(content);
    }

    @Override
    public final void setColumnCount(final int value) {
        columnCount = value;
    }

    @Override
    public final int getColumnCount() {
        return columnCount;
    }

    /** Pads the drawer list from the top. */
    @Override
    public final void setPadding(final int padding) {
        final View drawer = findViewById(R.id.activity_catalog_host_drawer);
        drawer.setPadding(drawer.getPaddingLeft(), padding, drawer.getPaddingRight(), drawer.getPaddingBottom());
    }

    /** @return the number of attached fragments. */
    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final View getEmptyView() {
        return findViewById(android.R.id.empty);
    }

    @Override
    public final void setHeaderText(final CharSequence headerText) {
        toolbar.setSubtitle(headerText);
    }

    @Override
    public final boolean containsItem(final Object item) {
        for (final ChoosableItem choosable : items) {
            if (choosable.matches(item)) {
                return true;
            }
        }
        return false;
    }

    /** Attaches a fragment, kept in position order, so that it gets the changed sections. */
    @Override
    public final void addItem(final Object item) {
        items.add((ChoosableItem) item);
        Collections.sort(items);
    }

    @Override
    public final void removeItem(final Object item) {
        items.remove(item);
    }

    /** The attached fragments, in position order, may consume the back press first. */
    @Override
    public void onBackPressed() {
        for (final ChoosableItem item : new ArrayList<>(items)) {
            if (item.isSelected()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /** Hands the changed sections to every attached fragment. */
    @Override
    public void setFilters(final AppSettings.Section... filters) {
        for (final ChoosableItem item : new ArrayList<>(items)) {
            item.setFilters(filters);
        }
    }

    @Override
    public final void setEmpty(final boolean empty) {
        final View emptyView = getEmptyView();
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void setLoading(final boolean loading) {
        final View progress = findViewById(android.R.id.progress);
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /** @return the toolbar's height, the top space that lists leave above their first row. */
    public final int getToolbarHeight() {
        return toolbar.getHeight();
    }

    /** @return the view that opens the drawer: the toolbar's navigation button (the toolbar without one). */
    public final View getDrawerToggle() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return toolbar;
    }

    /** Sets the toolbar navigation icon (an {@link ActivityTab} value). */
    public final void setActiveTab(final int tab) {
        if (tab != 0) {
            toolbar.setNavigationIcon(tab);
        }
    }

    /** Sets the options menu of the toolbar. */
    protected final void setMenu(final int menuRes) {
        this.menuRes = menuRes;
        invalidateOptionsMenu();
    }

    /** Shows or hides the options menu, as the content has something to act on or not. */
    public final void setRefreshEnabled(final boolean enabled) {
        this.menuEnabled = enabled;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (menuRes != 0 && menuEnabled) {
            getMenuInflater().inflate(menuRes, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        return onMenuItemClicked(item) || super.onOptionsItemSelected(item);
    }

    /** Handles an item of the options menu; the home button opens the drawer, or goes back on a screen without one. */
    public boolean onMenuItemClicked(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDrawerEnabled()) {
            drawerLayout.openDrawer(android.view.Gravity.START);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Shows the help of a screen, asked for or not: the attached fragment whose help it is shows
     * it, a screen without its own help the common one. It is marked as shown.
     */
    public final void showHelp(final String helpId) {
        AppPreferences.disableHelp(helpId);
        if (!containsItem(helpId)) {
            ShowcaseHelper.show(this, Optional.<View>absent(), R.layout.showcase_catalog_common,
                R.string.help_title, helpId);
        }
    }

    /**
     * @return whether the help of this id was still to be shown; it is handed to the attached
     * fragments, the one whose help it is showing it until it is closed. One that none takes is
     * marked as shown.
     */
    public final boolean consumeValue(final String helpId) {
        final boolean show = AppPreferences.shouldShowHelp(helpId);
        if (show && !containsItem(helpId)) {
            AppPreferences.disableHelp(helpId);
        }
        return show;
    }

    /** Shows a message, on the main thread. */
    public final void showCrouton(final CroutonBuilder.CroutonConfig config) {
        runOnUiThread(CallbackRunnable.create(this, config));
    }

    /** The message in its layout: its text and, in a layout with a button, the button's word and action. */
    final void displayCrouton(final CroutonBuilder.CroutonConfig config) {
        final View message = getLayoutInflater().inflate(config.layoutId, getMessageContainer(), false);
        ((TextView) message.findViewById(R.id.crouton_text)).setText(config.text);
        final TextView button = (TextView) message.findViewById(R.id.crouton_button);
        if (button != null) {
            button.setText(config.buttonText);
            button.setOnClickListener(config.buttonListener);
        }
        final Crouton crouton = Crouton.make(this, message, getMessageContainer());
        crouton.setConfiguration(new Configuration.Builder()
            .setDuration(config.durationMs == -1 ? Configuration.DURATION_INFINITE : config.durationMs)
            .build());
        crouton.setOnClickListener(config.buttonListener != null
            ? config.buttonListener : ButtonClickListener.create(crouton));
        crouton.show();
    }

    /** Shows a report's message and sends it. */
    @Override
    public void onReport(final ReportBuilder.Report report) {
        if (report.message != null) {
            showCrouton(new CroutonBuilder()
                .setLayout(report.code == ReportBuilder.ReportLevel.ERROR
                    ? R.layout.crouton_error : R.layout.crouton_message)
                .setMessage(report.message)
                .setDuration(report.timeoutMs)
                .config);
        }
        report.send();
    }

    /** The title, the activity's own or a screen's, is shown by the toolbar's text view. */
    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        final TextView titleView = (TextView) findViewById(R.id.activity_catalog_host_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
