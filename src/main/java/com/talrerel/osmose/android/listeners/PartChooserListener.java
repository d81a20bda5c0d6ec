/*
 * One-method callback delivering the PartChooserItem that was chosen.
 */
package com.talrerel.osmose.android.listeners;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

public interface PartChooserListener {
    void onPartChosen(PartChooserItem item);
}
