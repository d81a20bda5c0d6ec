/*
 * One-method callback delivering a cart Row to its listener.
 */
package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.android.cart.rows.Row;

public interface ItemListener {
    void onItem(Row row);
}
