package com.talrerel.osmose.android.listeners.result;

/**
 * Receives the address entered in an e-mail dialog, with the dialog's key.
 */
public interface EmailResultListener {
    void onResult(Object key, String email);
}
