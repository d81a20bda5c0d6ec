package com.talrerel.osmose.core.util.functions;

/**
 * Produces a value when called.
 */
public interface Producer<T> {

    T call();

}
