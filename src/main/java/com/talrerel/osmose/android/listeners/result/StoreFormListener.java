package com.talrerel.osmose.android.listeners.result;

import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;

/**
 * Receives the validated store form, with the dialog's key.
 */
public interface StoreFormListener {
    void onSubmit(Object key, SenderFormResult result);
}
