package com.talrerel.osmose.android.listeners.result;

/**
 * Checks the store code that lets a sending process go on.
 */
public interface ProcessListener extends PasswordResultListener {
}
