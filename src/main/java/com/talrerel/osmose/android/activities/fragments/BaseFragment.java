/*
 * Shared lifecycle base for the catalog fragments. On attach it reads its opening mode and target
 * from the arguments, restores cached data for the host session, and registers with the host when
 * the context is a CatalogActivityHost. Its position comes from the host's item count at attach,
 * survives state saves and orders fragments through compareTo. Recyclers registered by subclasses
 * are built at once and released in onDestroy. onStop disposes every subscription and drops all
 * pending handler posts, including the delayed refresh.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.mvp.views.ChoosableItem;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.loader.DisposableMap;

import java.util.Set;

/**
 * Base for catalog fragments. When the host is a ProductListView, the fragment registers with it.
 * It refreshes via refreshScreen on start and once more a second later.
 */
public class BaseFragment extends Fragment implements ChoosableItem {
    /**
     * Null until onAttach casts the context, and null again after onDetach. The title setters
     * check for null, but subclasses read it directly.
     */
    public CatalogActivityHost productListView;
    public BaseFragment.OpeningMode openingMode = BaseFragment.OpeningMode.NORMAL;
    public ScreenDestination targetedController;
    private final Handler handler = new Handler();
    private final Runnable tick = RefreshTask.forFragment(this);
    private final Set<RecyclerUtils> recyclers = Sets.newHashSet();
    /**
     * Stays -1 until onAttach sets it to the host's item count from before this fragment is added,
     * so the first fragment registered gets 0. A saved value then replaces it in onCreate.
     */
    private int priority = -1;
    public DisposableMap subscriptions = new DisposableMap();

    /**
     * Writes the two keys that onAttach reads back. A null targetedController is stored as null
     * and read back as null.
     */
    public static void putOpeningArguments(Bundle outState, BaseFragment.OpeningMode openingMode, ScreenDestination targetedController) {
        outState.putSerializable("BaseFragmentOPENING_MODE_KEY", openingMode);
        outState.putSerializable("BaseFragmentTARGETED_CONTROLLER_KEY", targetedController);
    }

    @Override
    public int compareTo(ChoosableItem another) {
        int p1 = getPosition();
        int p2 = another.getPosition();
        // Positions sort in descending order: with this at 3 and another at 1, p2 < p1 gives -1,
        // so this one comes first. Equal positions fall back to hash codes, also descending, and
        // only equal hash codes give 0.
        int priorityComparison = p2 < p1?-1:(p2 == p1?0:1);
        return priorityComparison == 0?(another.hashCode() < this.hashCode()?-1:(another.hashCode() == this.hashCode()?0:1)):priorityComparison;
    }

    private long getHostSessionId() {
        // Compares the exact runtime class, so only an activity whose class is CatalogActivityHost
        // itself supplies its sessionId; any other activity yields -1.
        return this.getActivity().getClass() == CatalogActivityHost.class?((CatalogActivityHost)this.getActivity()).sessionId:-1L;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = this.getArguments();
        SavedDataCache.restoreState(args, this.getHostSessionId());

        try {
            this.productListView = (CatalogActivityHost)context;
            // Reading the count before addItem gives each new fragment the next index: with two
            // fragments already registered, this one gets 2.
            this.priority = this.productListView.getItemCount();
            this.productListView.addItem(this);
        } catch (ClassCastException e) {
            // The fragment keeps working without a host. productListView stays null and priority
            // keeps its earlier value.
            System.err.println("Base controller functionnality not available, implement BaseActivityInterface if necessary");
        }

        if(args != null) {
            this.openingMode = (BaseFragment.OpeningMode)args.getSerializable("BaseFragmentOPENING_MODE_KEY");
            this.targetedController = (ScreenDestination)args.getSerializable("BaseFragmentTARGETED_CONTROLLER_KEY");
        }

        // Absent arguments, a missing key or an explicit null stored by putOpeningArguments all
        // end up as NORMAL.
        if(this.openingMode == null) {
            this.openingMode = BaseFragment.OpeningMode.NORMAL;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // onAttach has already run, so a saved priority replaces the freshly counted one and
            // the fragment keeps its first place after recreation.
            this.priority = savedInstanceState.getInt("BaseFragmentGLOBAL_LISTENER_PRIORITY", this.priority);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        this.refreshScreen();
        if(this.isRefreshEnabled()) {
            this.scheduleRefresh();
        }

    }

    public final void scheduleRefresh() {
        this.handler.postDelayed(this.tick, 1000L);
    }

    public boolean isRefreshEnabled() {
        return true;
    }

    public void refreshScreen() {
    }

    public final void registerRecycler(RecyclerUtils recycler) {
        this.recyclers.add(recycler);
        recycler.build();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        for (RecyclerUtils recycler : this.recyclers) {
            recycler.release();
        }

        this.recyclers.clear();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        this.subscriptions.disposeAll();
        // A null token removes every pending post on this handler: the delayed refresh tick and
        // any runnable queued through postRunnable.
        this.handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        SavedDataCache.saveState(this, this.getArguments(), this.getHostSessionId());
        super.onSaveInstanceState(outState);
        outState.putInt("BaseFragmentGLOBAL_LISTENER_PRIORITY", this.priority);
    }

    @Override
    public void onDetach() {
        if(this.productListView != null) {
            // Unregisters from the same host it joined in onAttach, then clears the reference so
            // later title calls do nothing.
            this.productListView.removeItem(this);
        }

        this.productListView = null;
        super.onDetach();
    }

    @Override
    public final int getPosition() {
        return this.priority;
    }

    @Override
    public final void setPosition(int pos) {
        this.priority = pos;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    public final boolean isOpenedInDrawer() {
        return this.openingMode.equals(OpeningMode.DRAWER);
    }

    @Override
    public boolean matches(Object query) {
        return false;
    }

    @Override
    public void setFilters(AppSettings.Section... sections) {
    }

    public final void postRunnable(Runnable runnable) {
        this.handler.post(runnable);
    }

    public final void setTitleText(CharSequence text) {
        if(this.productListView != null) {
            // DRAWER sends the text to setHeaderText and every other mode to setTitle. Nothing
            // happens when no host is attached.
            switch(this.openingMode) {
                case DRAWER:
                    this.productListView.setHeaderText(text);
                    break;
                default:
                    this.productListView.setTitle(text);
            }
        }

    }

    public final void setTitleResource(int icon) {
        if(this.productListView != null) {
            // DRAWER passes the value to setPadding and every other mode to setColumnCount. With
            // no host the call is ignored.
            switch(this.openingMode) {
                case DRAWER:
                    this.productListView.setPadding(icon);
                    break;
                default:
                    this.productListView.setColumnCount(icon);
            }
        }

    }

    public enum OpeningMode {
        DRAWER,
        NORMAL
    }
}
