/*
 * Declares what every furniture part exposes: its identity and references, catalog data, ecotax
 * and prices, visibility, model type, and the Configuration it is linked to. Through the extended
 * interfaces it also carries typed data and a single photo, and parts compare with one another.
 */
package com.talrerel.osmose.core.model.interfaces.parts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;

import java.math.BigDecimal;
import java.util.List;

/**
 * Order is defined by relationship.
 */
public interface FurniturePart
      extends TypedDataable, PhotoableSingle, Comparable<FurniturePart> {
   /**
    * The PartInstance returned here holds the part's location and compatibility, and its compareTo
    * orders by location first and compatibility second.
    */
   PartInstance relationship();

   long id();

   String rawReference();

   String reference();

   String name();

   String description();

   List<String> categories();

   Optional<String> family();

   /**
    * Sum the relevant ecotax to get a definitive price.
    */
   Optional<BigDecimal> rawEcotax();

   /**
    * Options override.
    */
   boolean isUserVisible();

   /**
    * @return Configuration assigned to.
    */
   Configuration configuration();

   /**
    * Configuration must be reloaded.
    */
   void linkTo(Configuration configuration);

   ModelType partType();

   long catalogId();

   BigDecimal price();

   boolean hasPrice();

   Optional<BigDecimal> rawPrice(boolean ecotax);

   <T extends BaseTarget> Optional<T> parentTarget();
}
