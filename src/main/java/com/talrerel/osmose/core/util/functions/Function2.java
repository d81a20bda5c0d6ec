/*
 * Maps one input of type A to one result of type R.
 */
package com.talrerel.osmose.core.util.functions;

/**
 * One-argument function.
 */
public interface Function2<A, R> {

    R apply(A input);

}
