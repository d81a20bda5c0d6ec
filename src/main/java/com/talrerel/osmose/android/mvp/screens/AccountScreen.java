package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.android.view.item.Item;

import java.util.List;

public interface AccountScreen extends ActivityScreen {
    /**
     * AccountSection has a single value, ECOLIX_ACCOUNT.
     */
    void setSection(AccountSection section);

    void setListener(AccountListener listener);

    /** Marks the screen ready. */
    void initMode();

    /** Builds the items, asking for the store mode password first when store mode is on. */
    void checkStoreModeLock();

    /** Returns the view type, one of {@link AccountViewType}. */
    int getMode();

    /** Returns the displayed items. */
    List<Item> getItems();

    /** Listens to user interactions. */
    interface AccountListener {
        /**
         * @param item A {@link Item} whose value changed.
         */
        void onValueChanged(Item item);

        /**
         * @param fromItem source {@link Item}.
         * @param toItem   destination {@link Item}.
         */
        void onPairChanged(Item fromItem, Item toItem);

        void onItemsChanged();
    }

    /** Types of section managed by this view. */
    enum AccountSection {
        /**
         * The only section defined.
         */
        ECOLIX_ACCOUNT;
    }

    /**
     * View type constants 1 (in an activity) and 2 (a popup in another screen). values() returns a
     * copy of both, so the shared array stays unchanged.
     */
    final class AccountViewType {
        public static final int IN_ACTIVITY = 1;
        public static final int POPUP = 2;
        private static final int[] ALL_TYPES = {IN_ACTIVITY, POPUP};

        protected AccountViewType() {}

        public static int[] values() {
            return ALL_TYPES.clone();
        }
    }
}
