/*
 * Stateless singleton RxJava function that turns a parsed JSON node into its list of projects
 * through ConfigurationLoader.projectsFromJson, so it can sit between JsonParseFunction and
 * SingleProjectFunction in a stream.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.json.JsonNode;

import io.reactivex.functions.Function;

import java.util.List;

public final class ProjectListFunction implements Function<JsonNode, List<Project>> {
    private static final ProjectListFunction INSTANCE = new ProjectListFunction();

    private ProjectListFunction() {
    }

    public static Function<JsonNode, List<Project>> instance() {
        return ProjectListFunction.INSTANCE;
    }

    @Override
    public List<Project> apply(final JsonNode node) {
        return ConfigurationLoader.projectsFromJson(node);
    }
}
