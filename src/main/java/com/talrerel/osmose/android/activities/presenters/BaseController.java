package com.talrerel.osmose.android.activities.presenters;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.mvp.screens.ItemConsumer;
import com.talrerel.osmose.android.mvp.screens.ItemListView;
import com.talrerel.osmose.android.navigation.NavigationStack;

import java.util.ArrayList;
import java.util.Set;

/**
 * Base of the presenters that drive a navigation stack of ITEM inside a container of their view,
 * with a bar of ACTION buttons. The state outlives the views; the views register with
 * addListener while they are shown.
 */
public abstract class BaseController<ITEM extends NavigationStack.StackItem, ACTION> extends BaseFragment
        implements BaseFragmentContract<ITEM, ACTION>, ItemListView<ITEM>, NavigationStack.FragmentManagerProvider {

    /** Key of the saved stack items, read back by NavigationStack. */
    private static final String HIERARCHY_KEY = "HIERARCHY_KEY";

    protected BaseFragmentContract.State<ITEM, ACTION, ?> uiState;
    /** True between a restore and the next setup, while the stack is rebuilt from saved items. */
    boolean restoring;
    private Bundle savedState;
    private FragmentManager fragmentManager;
    int page;
    private final Set<Object> views = Sets.newHashSet();

    public BaseController(final ScreenDestination destination) {
        super(destination);
    }

    abstract BaseFragmentContract.State<ITEM, ACTION, ?> createState();

    /** Creates the navigation stack of the state, restored from the given bundle when not null. */
    abstract void onCreateFragment(Bundle savedInstanceState);

    /** Shows the action buttons that fit the item on top of the stack. */
    void updateButtons(final NavigationStack.StackItem item) {
    }

    /** Called whenever the stack items changed. */
    protected void onStackChanged(final ArrayList<ITEM> items) {
    }

    @Override
    public void attach(final CatalogActivityHost host) {
        super.attach(host);
        if (uiState == null) {
            uiState = createState();
        }
    }

    /** Called when a view binds the presenter, before the stack is built. */
    public void onStart() {
    }

    /**
     * Binds the presenter to the view's container: the stack's fragments go in containerId through
     * the given fragment manager.
     */
    public void setup(final int page, final int containerId, final OpeningMode mode, final FragmentManager fragmentManager) {
        onStart();
        this.page = page;
        uiState.containerId = containerId;
        this.openingMode = mode;
        this.fragmentManager = fragmentManager;
        if (uiState.navigationFragment == null) {
            onCreateFragment(savedState);
        }
        savedState = null;
        ready = true;
        notifyChanged();
    }

    @Override
    public void onSave(final Bundle outState) {
        super.onSave(outState);
        if (uiState != null && uiState.navigationFragment != null) {
            outState.putSerializable(HIERARCHY_KEY, new ArrayList<>(uiState.navigationFragment.items));
        }
    }

    @Override
    public void onRestore(final Bundle savedInstanceState) {
        super.onRestore(savedInstanceState);
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
            restoring = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        fragmentManager = null;
    }

    @Override
    public void addSearch(final ACTION action) {
        uiState.actions.setActivated(action, true);
    }

    @Override
    public void removeSearch(final ACTION action) {
        uiState.actions.setActivated(action, false);
    }

    @Override
    public void showRoot() {
        final NavigationStack<ITEM> stack = uiState.navigationFragment;
        if (stack != null && !stack.items.isEmpty()) {
            stack.push(stack.items.get(0), true, false);
        }
    }

    @Override
    public void addListener(final Object listener) {
        views.add(listener);
    }

    @Override
    public void removeListener(final Object listener) {
        views.remove(listener);
    }

    /** @return true while a view is registered. */
    final boolean hasView() {
        return !views.isEmpty();
    }

    @Override
    public final FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /** Shows the item on every registered view, then updates the buttons. */
    @Override
    public void setItemAt(final ITEM item, final int position) {
        for (final Object view : Sets.newHashSet(views)) {
            if (view instanceof ItemListView) {
                ((ItemListView) view).setItemAt(item, position);
            }
        }
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        if (uiState == null || uiState.navigationFragment == null) {
            return;
        }
        onStackChanged(uiState.navigationFragment.items);
        final ITEM top = uiState.navigationFragment.top();
        if (top != null) {
            updateButtons(top);
        }
        for (final Object view : Sets.newHashSet(views)) {
            if (top != null && view instanceof ItemConsumer) {
                ((ItemConsumer) view).accept(top);
            }
            if (view instanceof ItemListView) {
                ((ItemListView) view).notifyChanged();
            }
        }
    }

    /** True when a registered view asks to keep the items already on the stack. */
    @Override
    public boolean shouldReloadState() {
        for (final Object view : views) {
            if (view instanceof ItemListView && ((ItemListView) view).shouldReloadState()) {
                return true;
            }
        }
        return false;
    }
}
