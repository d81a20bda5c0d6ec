package com.talrerel.osmose.core.common.function;

/**
 * Builds a target from two values, e.g. a cursor row and its catalog.
 */
public interface TargetReader<A, B, R> {

    R read(A first, B second);

}
