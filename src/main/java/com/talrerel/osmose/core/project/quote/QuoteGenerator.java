/*
 * Contract for producing quote data from project recap views, either as a map or as web form
 * parameters.
 */
package com.talrerel.osmose.core.project.quote;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface QuoteGenerator {

  Map<String, Object> toQuoteMap(List<ProjectRecapView> items, Optional<String> notes,
      String name, String email, String phone);

  public enum QuoteStyle {
    CONFIGURATION_REFERENCE
  }

  /**
   * Immutable holder for a URL query string plus the furniture name and comma-joined shade names
   * used in it.
   */
  public final class WebFormParameters implements Serializable {
    public final String query;
    public final String shadeNames;
    public final String furnitureName;

    public WebFormParameters(final String query, final String furnitureName,
        final String shadeNames) {
      this.query = query;
      this.furnitureName = furnitureName;
      this.shadeNames = shadeNames;
    }
  }

  WebFormParameters toWebFormParameters(List<ProjectRecapView> activeProjects);
}
