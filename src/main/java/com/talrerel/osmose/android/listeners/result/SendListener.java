package com.talrerel.osmose.android.listeners.result;

/**
 * Receives what the sending dialogs collect: the e-mail address and the store form.
 */
public interface SendListener extends EmailResultListener, StoreFormListener {
}
