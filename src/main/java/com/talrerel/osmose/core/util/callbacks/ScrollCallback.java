package com.talrerel.osmose.core.util.callbacks;

/**
 * Called once an awaited step (scroll, load, timeout) is over.
 */
public interface ScrollCallback {

    void run();

}
