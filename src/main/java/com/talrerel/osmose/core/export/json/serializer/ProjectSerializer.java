/*
 * Writes a project as JSON: its own id and last update date, its name when non-empty, then its
 * configurations and its environment, all nested serializers sharing one IdCounter.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.talrerel.osmose.core.util.serialization.Serializer;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.json.JsonWriter;

public final class ProjectSerializer implements Serializer {
  private final IdCounter counter;

  @Override
  public final void write(Object o, Object o1) {
    JsonWriter writer = (JsonWriter) o;
    Project project = (Project) o1;

    // The project id comes from the model, unlike configuration ids, which come from the counter.
    writer.setLong("id", project.id());
    writer.setString("date", DateUtils.format(project.getLastUpdateDate()));
    // An empty name leaves the key out.
    if (!project.name().isEmpty()) writer.setString("name", project.name());

    // Written before the environment, so the configurations take the lower counter ids.
    writer.addObjects("configurations",
        project.configurations.values(),
        new ConfigurationSerializer(counter)
    );
    writer.addObject("environment",
        project.environment(),
        new EnvironmentSerializer(counter));
  }

  public ProjectSerializer(IdCounter counter) {
    this.counter = counter;
  }
}
