package com.talrerel.osmose.android.listeners.result;

/**
 * Checks the password entered in a password dialog, then receives the dialog's key.
 */
public interface PasswordResultListener {
    boolean checkPassword(CharSequence password);

    void onResult(Object key);
}
