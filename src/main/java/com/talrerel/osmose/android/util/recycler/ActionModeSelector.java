/*
 * Tracks item selection in a list adapter and ties it to a support-library action mode, acting as
 * that mode's callback. Click and long-click handlers decide whether to toggle or add an item.
 * They choose by SelectionMode and, for MULTIPLE_SELECTION_ACTION_MODE, by the public state field.
 * Starting or emptying a selection switches the adapter's mode through startSelection and
 * resetSelectionMode. Once the action mode is created its instance is kept, so the title can show
 * the selected count. Emptying the selection finishes the mode, and onDestroyActionMode then
 * clears everything and returns to IDLE.
 */
package com.talrerel.osmose.android.util.recycler;

import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.recycler.item.TypedItem;

import java.util.List;

/**
 * Listen to actions from a recyclerview.
 */
public final class ActionModeSelector<I extends TypedItem> implements ActionMode.Callback {

    /**
     * Plain int constants for the state field; IDLE is the starting value and the one
     * onDestroyActionMode restores.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class ActionModeState {
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;

        protected ActionModeState() {}
    }

    // region ActionModeSelector callbacks
    public interface ActionModeCallbacks {
        /**
         * Returning false refuses the action mode: onCreateActionMode then clears the adapter
         * selection and reports failure.
         */
        boolean onCreateMenu(ActionMode mode, Menu menu);
        /**
         * Its result is what onActionItemClicked returns for the clicked menu item's id.
         */
        boolean onMenuItemClicked(int itemId);
        /**
         * Called from onDestroyActionMode before the selection is cleared, so getSelectedItems
         * still returns the chosen items here.
         */
        void onSelectionEnded();
    }
    // endregion

    // region attributes and constructors

    /** The current action mode, if any. */
    private Optional<ActionMode> actionMode = Optional.absent();

    /** Used to handle the {@link #actionMode}'s state. */
    public int state = ActionModeState.IDLE;

    /** UI interactions with the {@link ActionMode} */
    private Optional<ActionModeCallbacks> callbacks = Optional.absent();

    /** The adapter shown in the {@link android.support.v7.widget.RecyclerView}. */
    public final ItemAdapter<I> adapter;

    /** How the items are selected. */
    public final SelectionMode mode;

    public ActionModeSelector(ItemAdapter<I> adapter, SelectionMode mode) {
        this(adapter, null, mode);
    }

    /**
     * @param callbacks interactions with the {@link ActionMode}, may be null
     */
    public ActionModeSelector(ItemAdapter<I> adapter,
                              ActionModeCallbacks callbacks,
                              SelectionMode mode) {
        this.adapter = adapter;
        // Absent when null is passed; every use of callbacks checks isPresent first, so a selector
        // without callbacks still works and accepts any action mode.
        this.callbacks = Optional.fromNullable(callbacks);
        this.mode = mode;
    }
    // endregion

    // region Selection behavior.

    /**
     * Toggle a {@code flexibleItem}'s selection.
     *
     * @param flexibleItem the flexibleItem to toggle
     */
    public final void toggleItem(I flexibleItem) { toggleSelection(adapter.getGlobalPositionOf(flexibleItem)); }

    /**
     * Toggle a {@code flexiblePosition}'s selection.
     *
     * @param flexiblePosition the flexibleItem to toggle
     */
    private void toggleSelection(int flexiblePosition) {
        // Reads the adapter's selection before the toggle. Outside MULTIPLE_SELECTION_ACTION_MODE,
        // an empty selection first switches the adapter into selection mode. A selection holding
        // only this position, for example [4] when toggling 4, resets the mode because the toggle
        // will empty it. In NONE mode an empty selection makes startSelection throw.
        final List<Integer> selectedPositions = adapter.getSelectedPositions();
        if (mode != SelectionMode.MULTIPLE_SELECTION_ACTION_MODE) {
            if (selectedPositions.isEmpty()) startSelection();
            else if (selectedPositions.size() == 1 && selectedPositions.contains(flexiblePosition)) {
                resetSelectionMode();
            }
        }
        adapter.toggleSelection(flexiblePosition);
    }

    /**
     * Selects a single flexibleItem.
     */
    private void selectSingleItem(I flexibleItem) {
        final int selectedItemPosition = adapter.getGlobalPositionOf(flexibleItem);

        // Only unselected items are toggled, so a repeated call on a selected item leaves it
        // selected instead of deselecting it; notifyItemChanged then rebinds that row.
        boolean selectionIsNew = !adapter.isSelected(selectedItemPosition);
        if (selectionIsNew) {
            toggleSelection(selectedItemPosition);
            adapter.notifyItemChanged(selectedItemPosition);
        }
    }

    /**
     * @return the list of selected items in this adapter
     */
    public final List<I> getSelectedItems() {
        // Sized by adapter.getSelectedItemCount() and filled in the order adapter.w() returns.
        final List<I> selected = Lists.newArrayListWithCapacity(adapter.getSelectedItemCount());
        for (int flexiblePosition : adapter.getSelectedPositions()) selected.add(adapter.getItem(flexiblePosition));
        return selected;
    }

    /**
     * Returns true only when an active action mode consumed the click; every other mode, and the
     * IDLE state, return false.
     */
    public final boolean handleItemClick(I flexibleItem) {
        boolean handled = false;

        switch (mode) {
            case MULTIPLE_SELECTION:
                toggleItem(flexibleItem);
                break;

            case MULTIPLE_SELECTION_ACTION_MODE:
                switch (state) {
                    case ActionModeState.ACTIVE:
                        toggleItem(flexibleItem);

                        // When the toggle emptied the selection the action mode is finished, which
                        // runs onDestroyActionMode and resets the state and the adapter mode.
                        if (adapter.getSelectedItemCount() > 0) updateTitle();
                        else if (actionMode.isPresent()) actionMode.get().finish();

                        handled = true;
                        break;
                }
                break;

            case SINGLE_SELECTION:
                this.selectSingleItem(flexibleItem);
                break;
            case NONE:
                /* Nothing to do. */
                handled = false;
                break;
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }

        return handled;
    }

    /**
     * Clears the adapter selection in every mode except MULTIPLE_SELECTION_ACTION_MODE while IDLE,
     * where nothing is done.
     */
    public final void clearSelection() {
        switch (mode) {
            case MULTIPLE_SELECTION:
                adapter.clearSelection();
                break;
            case MULTIPLE_SELECTION_ACTION_MODE:
                switch (state) {
                    case ActionModeState.ACTIVE:
                        adapter.clearSelection();
                        // Finishing after clearing lets onDestroyActionMode notify the callbacks
                        // and reset the state.
                        if (actionMode.isPresent()) actionMode.get().finish();
                        break;
                    case ActionModeState.IDLE: /* Nothing to do. */ break;
                }
                break;
            case SINGLE_SELECTION:
                adapter.clearSelection();
                break;
            case NONE:
                adapter.clearSelection();
                break;
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }
    }

    /**
     * Handle a long click. Selects the given item if the selection mode allows it,
     * logs an error otherwise.
     *
     * @param flexibleItem the flexibleItem to select
     */
    public final void handleItemLongClick(I flexibleItem) {
        // Unlike a click, a long click only adds an item, through selectSingleItem, and never
        // removes one.
        switch (mode) {
            case MULTIPLE_SELECTION_ACTION_MODE:
                switch (state) {
                    case ActionModeState.ACTIVE:
                        this.selectSingleItem(flexibleItem);

                        // Same follow-up as a click: refresh the count title, or finish the mode
                        // if nothing is selected.
                        if (adapter.getSelectedItemCount() > 0) updateTitle();
                        else if (actionMode.isPresent()) actionMode.get().finish();
                        break;
                    case ActionModeState.IDLE:
                        Log.e("RecyclerActionMode", "Cannot select item : MultipleSelection not opened.");
                        break;
                }
                break;

            case MULTIPLE_SELECTION:
            case SINGLE_SELECTION:
                selectSingleItem(flexibleItem);
                break;

            case NONE:
                Log.e("RecyclerActionMode", "Cannot select item : no action mode selected.");
                break;
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }
    }
    // endregion

    // region ActionMode.Callback methods.
    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        final boolean result;
        // A callback that refuses the menu leaves actionMode absent, so updateTitle and the finish
        // calls stay no-ops; without callbacks the mode is always accepted.
        if (callbacks.isPresent() && !callbacks.get().onCreateMenu(mode, menu)) {
            adapter.clearSelection();
            result = false;
        } else {
            this.actionMode = Optional.of(mode);
            updateTitle();
            result = true;
        }
        return result;
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Without callbacks no menu item is handled.
        return callbacks.isPresent() && callbacks.get().onMenuItemClicked(item.getItemId());
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Notify first so the callback still sees the selection. Then clear it, reset the adapter
        // mode and drop the stored mode so later title updates do nothing.
        if (callbacks.isPresent()) callbacks.get().onSelectionEnded();

        adapter.clearSelection();
        resetSelectionMode();
        this.state = ActionModeState.IDLE;
        this.actionMode = Optional.absent();
    }

    public final void updateTitle() {
        // The title is the decimal count from adapter.getSelectedItemCount(); for example, 3 gives "3".
        if (actionMode.isPresent()) actionMode.get().setTitle(Integer.valueOf(adapter.getSelectedItemCount())
                                                    .toString());
    }
    // endregion

    // region UI actions
    public final void startSelection() {
        // Both multiple modes give the adapter the same mode value and SINGLE_SELECTION another;
        // NONE cannot start a selection and throws.
        switch (mode) {
            case MULTIPLE_SELECTION_ACTION_MODE:
            case MULTIPLE_SELECTION:
                adapter.setMode(2);
                break;
            case SINGLE_SELECTION:
                adapter.setMode(1);
                break;
            case NONE:
                throw new IllegalArgumentException("Cannot start selection : no action mode selected");
            default:
                throw new IllegalArgumentException("Unsupported action mode : " + mode);
        }
    }

    /**
     * Puts the adapter back to mode 0, the value used when a selection is emptied or the action
     * mode is destroyed.
     */
    private void resetSelectionMode() { this.adapter.setMode(0); }
    // endregion
    
    public enum SelectionMode {NONE, SINGLE_SELECTION, MULTIPLE_SELECTION, MULTIPLE_SELECTION_ACTION_MODE}
}
