package com.talrerel.osmose.core.configurator.model;

import com.talrerel.osmose.core.model.objects.server.Furniture;

import io.b.d.p;

/**
 * Stateless, so one shared instance serves all callers. The input must be a Furniture, or the cast
 * throws ClassCastException.
 */
public final class HasDressingPredicate implements p {

    private static final HasDressingPredicate INSTANCE = new HasDressingPredicate();

    private HasDressingPredicate() {
    }

    public static p instance() {
        return INSTANCE;
    }

    @Override
    public boolean a(Object object) {
        return ((Furniture) object).getDressingId().b();
    }
}
