package com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures;

import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

/**
 * Search over furnitures, made of {@link FurnitureField}s.
 */
public final class FurnitureSearch extends Search<FurnitureField> {
}
