package com.talrerel.osmose.core.util.callback;

/**
 * Receives one result, e.g. a list, a created object or an error.
 */
public interface ListCallback<T> {

    void call(T value);

}
