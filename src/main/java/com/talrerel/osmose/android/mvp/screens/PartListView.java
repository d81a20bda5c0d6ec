/*
 * View contract that receives chooser items and shows or hides a loading indicator.
 */
package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.List;

public interface PartListView {
    void setItems(List<? extends PartChooserItem> items);

    void showLoading();

    void hideLoading();
}
