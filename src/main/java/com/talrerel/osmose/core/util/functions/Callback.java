/*
 * Declares one method that takes no argument and returns nothing.
 */
package com.talrerel.osmose.core.util.functions;

/**
 * Argument-less callback.
 */
public interface Callback {

    void call();

}
