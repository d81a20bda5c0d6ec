package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.android.view.item.Item;

import java.util.List;

public interface AccountScreen extends ActivityScreen {
    /**
     * AccountSection has a single value, ECOLIX_ACCOUNT.
     */
    void setSection(AccountSection section);

    void setListener(AccountListener listener);

    void showLoading();

    void hideLoading();

    /** Returns the currently selected position. */
    int getSelectedPosition();

    /** Returns the displayed items. */
    List<Item> getItems();

    /** Listens to user interactions. */
    interface AccountListener {
        /**
         * @param item A {@link Item}.
         */
        void onItemSelected(Item item);

        /**
         * @param fromItem source {@link Item}.
         * @param toItem   destination {@link Item}.
         */
        void onItemsSwapped(Item fromItem, Item toItem);

        void onDismissed();
    }

    /** Types of section managed by this view. */
    enum AccountSection {
        /**
         * The only section defined.
         */
        ECOLIX_ACCOUNT;
    }

    /**
     * View type constants 1 and 2. values() returns a copy of both, so the shared array stays
     * unchanged.
     */
    final class AccountViewType {
        public static final int VIEW_1 = 1;
        public static final int VIEW_2 = 2;
        private static final int[] ALL_TYPES = {VIEW_1, VIEW_2};

        protected AccountViewType() {}

        public static int[] values() {
            return ALL_TYPES.clone();
        }
    }
}
