package com.talrerel.osmose.android.catalog.display;

import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

/**
 * Creates the searches of a screen; each kind of screen creates its own kind of search.
 */
public abstract class SearchFactory {
    protected abstract Search createSearch();
}
