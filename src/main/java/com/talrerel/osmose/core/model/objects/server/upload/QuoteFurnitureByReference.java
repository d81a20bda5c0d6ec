/*
 * Turns one furniture configuration and its quantity into the single map a quote lists under
 * "furnitures". The map holds the reference, the furniture id, the quantity, the total price and a
 * text description. The description has one "name : value" line for each dimension the furniture
 * has, then the collection's technical information when that is present.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.List;
import java.util.Map;

/**
 * A furniture added to a quote by its reference.
 */
public class QuoteFurnitureByReference extends ConfigurationQuote {

  public QuoteFurnitureByReference(
      final Configuration _configuration, final long _quantity) {
    super(_configuration, _quantity);
  }

  /* (non-Javadoc)
   * @see com.talrerel.osmose.core.model.objects.server.upload.Sendable#attributeName()
   */
  @Override
  public String attributeName() {
    return "furnitures";
  }

  /* (non-Javadoc)
   * @see com.talrerel.osmose.core.model.objects.server.upload.Sendable#toSimpleMaps()
   */
  @Override
  public List<Map<String, Object>> toSimpleMaps() {
    final List<Map<String, Object>> result = Lists.newArrayList();
    final Map<String, Object> map = Maps.newHashMap();
    result.add(map);
    // configuration and quantity are inherited fields, set through the super constructor.
    map.put("reference", this.configuration.reference());
    map.put("id", this.configuration.furniture().id());
    map.put("quantity", this.quantity);
    // 400 is only the starting capacity; the builder grows when the text is longer.
    final StringBuilder builder = new StringBuilder(400);
    // Example: a furniture with X and Z but no Y gives two newline-ended lines, and one with no
    // dimensions and no technical information gives an empty description.
    if (this.configuration.furniture().hasX()) {
      builder
          .append(this.configuration.furniture().catalog().xDimensionName())
          .append(" : ")
          .append(this.configuration.furniture().getXAsString(true))
          .append('\n');
    }
    if (this.configuration.furniture().hasY()) {
      builder
          .append(this.configuration.furniture().catalog().yDimensionName())
          .append(" : ")
          .append(this.configuration.furniture().getYAsString(true))
          .append('\n');
    }
    if (this.configuration.furniture().hasZ()) {
      builder
          .append(this.configuration.furniture().catalog().zDimensionName())
          .append(" : ")
          .append(this.configuration.furniture().getZAsString(true))
          .append('\n');
    }
    if (this.configuration.furniture().hasCollection()) {
      // Technical information is appended last, with no newline after it.
      if (this.configuration.furniture().collection().get().technicalInformation().isPresent()) {
        builder.append(this.configuration.furniture().collection().get()
            .technicalInformation().get());
      }
    }
    map.put("description", builder.toString());
    map.put("price", this.configuration.prices().total());
    return result;
  }
}
