/*
 * Keeps a back stack of navigation items and the fragments shown for them in one container. push
 * either refreshes an equal top item, or trims the stack back to where the item already is (or
 * empties it when clearTo is set), appends the item, reuses or creates its fragment by key, and
 * replaces the container with a slide whose direction tells back from forward. Subclasses supply
 * the key and fragment for an item. Items are restored from a saved bundle under HIERARCHY_KEY,
 * and enabled false turns push and pop into no-ops.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ItemListView;
import com.talrerel.osmose.android.util.ViewAnimations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public abstract class NavigationStack<ITEM extends NavigationStack.StackItem> {
    public final ArrayList<ITEM> items = new ArrayList<>(5);
    /**
     * Fragment cache indexed by getKey, so revisiting an item reuses its fragment.
     */
    public final Map<String, Fragment> fragments = new HashMap<>(5);
    public final ItemListView<ITEM> itemsProvider;
    public final FragmentManagerProvider fragmentManagerProvider;
    final ActivityScreen.ScreenDestination host;
    private final int containerId;
    public boolean enabled;

    NavigationStack(final Bundle savedState, final int id, final ItemListView<ITEM> itemsProvider, final FragmentManagerProvider fragmentManagerProvider, final ActivityScreen.ScreenDestination host) {
        containerId = id;
        enabled = true;

        this.host = host;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.itemsProvider = itemsProvider;

        // Only items are restored; push creates fragments again on demand through createFragment.
        if (savedState != null && savedState.containsKey("HIERARCHY_KEY"))
            items.addAll((Collection) savedState.getSerializable("HIERARCHY_KEY"));
    }

    /**
     * Example: with stack [A, B, C], push(B, false, false) finds B at index 1, and removeAfter
     * drops B and C while keeping B's fragment. B is then re-added, giving [A, B] with a backward
     * slide because two items were removed.
     */
    public final void push(final ITEM item, final boolean clearTo, final boolean clear) {
        if (!enabled) return;

        // Unless clear is set, an item equal to the top only refreshes its list entry, with no
        // fragment transaction.
        if (!clear && item.equals(top())) {
            this.itemsProvider.setItemAt(item, ViewAnimations.Shape.OVAL);
        } else {
            final FragmentManager fragmentManager = fragmentManagerProvider.getFragmentManager();
            if (fragmentManager == null)
                throw new IllegalStateException("No fragment manager provider is present !");

            Integer clearToPosition = null;
            boolean backwardAction = false;

            if (clearTo) {
                clearToPosition = -1;
                backwardAction = removeAfter(-1, getKey(item));
            } else if (items.contains(item)) {
                clearToPosition = items.indexOf(item);
            }

            if (!clearTo && clearToPosition != null) backwardAction = removeAfter(clearToPosition, getKey(item));

            items.add(item);
            Fragment fragment = fragments.get(getKey(item));
            if (fragment == null) fragment = createFragment(item);
            fragments.put(getKey(item), fragment);
            // With clear set, the item and its fragment are recorded, but nothing is shown and the
            // list entry is not updated.
            if (!clear) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                // Removing more than one item slides right, a forward push onto a non-empty stack
                // slides left, and the first item gets no custom animation.
                if (backwardAction) {
                    transaction = transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                } else if (items.size() > 1) {
                    transaction = transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                }

                transaction.replace(containerId, fragment, getKey(item));

                transaction.commit();

                // The shape follows the same three cases: RECTANGLE after going back, OVAL for
                // forward pushes and 0 for the first item.
                final int crossColor = backwardAction ? ViewAnimations.Shape.RECTANGLE : items.size() > 1 ? ViewAnimations.Shape.OVAL
                        : 0;

                this.itemsProvider.setItemAt(item, crossColor);
                final ITEM previous = previous();
                if (!backwardAction && previous != null && previous.isCatalogs()) {
                    this.itemsProvider.notifyChanged();
                }
            }
        }
    }

    /**
     * Re-pushes the second-to-last item, which push finds on the stack and trims back to, so the
     * top is removed with a backward slide.
     */
    public final boolean pop() {
        if (!enabled || isRoot()) return false;

        push(items.get(items.size() - 2), false, false);
        return true;
    }

    public final ITEM top() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public final ITEM previous() {
        return items.size() < 2 ? null : items.get(items.size() - 2);
    }

    public final boolean isRoot() {
        return items.size() < 2;
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state.
     */
    public final void clearAll() {
        items.clear();
        fragments.clear();

        final FragmentManager fragmentManager = fragmentManagerProvider.getFragmentManager();
        if (fragmentManager != null) {
            final Fragment fragment = fragmentManager.findFragmentById(containerId);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    // Drops every item from the given position on; only the fragment cached under keep survives.
    private boolean removeAfter(final int position, final String keep) {
        int n = 0;

        // The start index is clamped, so -1 starts at the first item and an empty list removes
        // nothing. The return is true only when more than one item was removed, which push reads
        // as moving back.
        for (final ListIterator<ITEM> it = items.listIterator(Math.max(0, Math.min(items.size() - 1, position))); it.hasNext(); ) {
            ++n;
            final String key = getKey(it.next());
            if (!key.equals(keep)) {
                fragments.remove(key);
            }
            it.remove();
        }

        return n > 1;
    }

    /**
     * The key indexes the fragment cache and tags the fragment in the transaction, so items with
     * equal keys share one fragment.
     */
    public abstract String getKey(final ITEM item);

    abstract Fragment createFragment(final ITEM item);

    /**
     * Returns whether the stack was cleared; when the emptiness check runs, a non-empty stack is
     * left as it is.
     */
    public final boolean clearIfEmpty(final boolean force) {
        boolean clear = true;

        // With no fragment manager, or when neither force nor shouldReloadState allows the check, clear
        // stays true and everything is cleared.
        if (fragmentManagerProvider.getFragmentManager() != null && (force || itemsProvider.shouldReloadState())) {
            clear = items.isEmpty();
        }
        if (clear) clearAll();

        return clear;
    }

    public interface StackItem extends Serializable {
        boolean isCatalogs();
    }

    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }
}
