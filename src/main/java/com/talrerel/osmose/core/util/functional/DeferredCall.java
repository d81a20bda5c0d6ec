package com.talrerel.osmose.core.util.functional;

/**
 * A call whose work runs only when call() is invoked.
 */
public interface DeferredCall<T> {

    T call();

}
