package com.talrerel.osmose.core.model.objects.runtime.search.generic.projects;

import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

/**
 * Search over projects, made of {@link ProjectField}s.
 */
public final class ProjectSearch extends Search<ProjectField> {
}
