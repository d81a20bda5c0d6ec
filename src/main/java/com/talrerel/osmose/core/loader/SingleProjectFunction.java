/*
 * Stateless singleton RxJava function that reduces a parsed project list to its only project
 * through ConfigurationLoader.singleProject, failing with a ModelException for any other count.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.model.objects.runtime.Project;

import io.reactivex.functions.Function;

import java.util.List;

public final class SingleProjectFunction implements Function<List<Project>, Project> {
    private static final SingleProjectFunction INSTANCE = new SingleProjectFunction();

    private SingleProjectFunction() {
    }

    public static Function<List<Project>, Project> instance() {
        return SingleProjectFunction.INSTANCE;
    }

    @Override
    public Project apply(final List<Project> projects) {
        return ConfigurationLoader.singleProject(projects);
    }

}
