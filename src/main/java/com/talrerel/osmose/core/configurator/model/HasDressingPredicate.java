/*
 * Singleton RxJava predicate that keeps only Furniture whose dressing id is present; an object
 * that is not a Furniture fails the cast with ClassCastException.
 */
package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.objects.server.Furniture;

import io.reactivex.functions.Predicate;

public final class HasDressingPredicate implements Predicate {

    private static final HasDressingPredicate INSTANCE = new HasDressingPredicate();

    private HasDressingPredicate() {
    }

    public static Predicate instance() {
        return INSTANCE;
    }

    @Override
    public boolean test(Object object) {
        return ((Furniture) object).getDressingId().isPresent();
    }
}
