package com.talrerel.osmose.core.util.functions;

/**
 * Query of the rows of a fileable type for some fileable and container ids.
 */
public interface FileableQuery<T, F, C, R> {

    R query(T fileableType, F fileableIds, C containerIds);

}
