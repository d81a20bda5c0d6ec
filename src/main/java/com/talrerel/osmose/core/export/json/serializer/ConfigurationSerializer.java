/*
 * Writes one configuration as JSON: a fresh id from the shared IdCounter, the creation date and
 * the furniture transformations. It then adds optional furniture and parametric blocks, followed
 * by arrays of accessories and shades. The counter is the only state and changes on every write,
 * so ids depend on the order in which configurations are written across serializers sharing it.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.talrerel.osmose.core.util.serialization.Serializer;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.json.JsonWriter;

public final class ConfigurationSerializer implements Serializer {
  private final IdCounter counter;

  @Override
  public final void write(Object o, Object o1) {
    JsonWriter writer = (JsonWriter) o;
    Configuration model = (Configuration) o1;

    // Each written configuration takes the next id from the shared counter
    long id = counter.nextId++;
    // The post-increment hands out the current value, so a fresh counter gives 0, then 1. Through
    // ProjectSerializer, two configurations get 0 and 1, and a 3D room written afterwards gets 2.
    writer.setLong("id", id);

    writer.setString("date",
        DateUtils.format(model.getCreationDate()));

    writer.addObject("furniture_transformations",
        model.transformations(),
        new TransformationSerializer()
    );

    // Without furniture these three keys are left out rather than written as null.
    if (model.hasFurniture()) {
      Furniture furniture = model.furniture();
      writer.setLong("furniture_id", furniture.id());
      // The theme ids are optional; orNull writes null when one is absent.
      writer.setLong("dressing_theme_id", furniture.getDressingId().orNull());
      writer.setLong("assembly_theme_id", furniture.assemblyId().orNull());
    }

    // Both checks must pass, so parametric information on a non-parametric configuration is not
    // written.
    if (model.hasParametricInformation()
        && model.isParametric()) {
      ParametricInformation information = model.parametricInformation();
      writer.setInteger("param_count", information.doorPanelCount);
      writer.setFloat("param_depth", information.depth);
      writer.setFloat("param_height", information.height);
      writer.setFloat("param_width", information.width);
    }

    // Only the map values are written, one JSON object each.
    writer.addObjects("accessories",
        model.accessories().values(),
        new AccessorySerializer()
    );

    writer.addObjects("shades",
        model.shades().values(),
        new ShadeSerializer()
    );
  }

  public ConfigurationSerializer(IdCounter counter) {
    this.counter = counter;
  }
}
