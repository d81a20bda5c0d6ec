package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.PriceConfiguration;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public interface PriceConfigurable {
  /** @return Linked configuration. */
  public Configuration configuration();

  /**
   * Get a location hashcode.
   *
   * @return An integer identifying a location.
   */
  public int locationHashcode();

  public BigDecimal mainValueFor(Variable pVariable);

  /** @return A lightweight unique container for this object. */
  public PriceConfigurableInfo priceConfigurableInfo();

  public List<PriceConfiguration> priceConfigurations();

  public boolean hasPriceConfigurations();

  /** A class to identify a price configurable object by its type and ID. */
  public static class PriceConfigurableInfo implements Serializable {

    private final ConfigurableType type;
    private final long id, targetId;

    /**
     * A light immutable container for PriceConfigurable attributes.
     *
     * @param pType Type.
     * @param pId ID.
     * @param pTargetId Target ID.
     */
    public PriceConfigurableInfo(ConfigurableType pType, long pId, long pTargetId) {
      type = pType;
      id = pId;
      targetId = pTargetId;
    }

    public ConfigurableType type() {
      return type;
    }

    public long id() {
      return id;
    }

    public long targetId() {
      return targetId;
    }

    @Override
    public boolean equals(final Object pObject) {
      boolean equals = false;

      // The getClass check means a subclass instance never equals a base instance, even with the
      // same type and id.
      if (pObject != null && pObject.getClass() == getClass()) {
        PriceConfigurableInfo other = (PriceConfigurableInfo) pObject;
        if (this.type == other.type && this.id == other.id) {
          equals = true;
        }
      }

      return equals;
    }

    @Override
    public int hashCode() {
      int hash = 0;

      // Hashes the same two fields that equals compares, so equal objects always share a hash.
      hash = ObjectUtils.hash(hash, type);
      hash = ObjectUtils.hash(hash, Long.valueOf(id));

      return hash;
    }
  }
}
