/*
 * Mutable, serializable holder of two values whose equality and hash depend on both public fields,
 * so changing a field while the pair sits in a hash-based collection breaks later lookups.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Objects;

import java.io.Serializable;

public class Pair<F, S> implements Serializable {
    public F first;
    public S second;

    public Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof Pair) {
            final Pair p = (Pair) o;
            result =
                    Objects.equal(p.first, this.first) &&
                            Objects.equal(p.second, this.second);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Equals 31 * hash(first) + hash(second), with a null counting as 0, which stays
        // consistent with equals.
        return ObjectUtils.hash(ObjectUtils.hash(0, this.first), this.second);
    }

}
