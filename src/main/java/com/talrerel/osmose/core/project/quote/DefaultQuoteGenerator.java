/*
 * Turns project recap views into quote data. toQuoteMap builds a map through Quote, but only when
 * the app view state is CONFIGURATION_REFERENCE. toWebFormParameters takes exactly one project and
 * builds a URL query from its configuration's reference, furniture and shades. It also returns the
 * furniture name and the joined shade names for display.
 */
package com.talrerel.osmose.core.project.quote;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.app.service.BaseLifecycle;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.upload.Quote;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DefaultQuoteGenerator extends BaseLifecycle implements QuoteGenerator {
  /** {@inheritDoc} */
  @Override
  public Map<String, Object> toQuoteMap(final List<ProjectRecapView> projects,
                                        final Optional<String> notes, final String name,
                                        final String email, final String phone) {
    // Any view state other than CONFIGURATION_REFERENCE throws IllegalArgumentException.
    switch (AppController.getSettings().getViewState()) {
      case CONFIGURATION_REFERENCE:
        final Quote quote = Quote.quoteByReferences(projects, notes.orNull());
        quote.setEcolixAccountInfo(name, email, phone);
        return quote.toSimpleMap();

      default:
        throw new IllegalArgumentException(
            "Unsuported quote style : " + AppController.getSettings().getViewState());
    }
  }

  @Override
  public final WebFormParameters toWebFormParameters(final List<ProjectRecapView> activeProjects) {
    // Zero projects or more than one project throws.
    if (activeProjects.size() != 1) {
      throw new IllegalArgumentException(
          "Cannot generate web form parameters for " + activeProjects.size() + " items");
    }

    final Configuration configuration = activeProjects.get(0).getConfiguration();

    // Furniture section
    final String furnitureName;
    if (configuration.hasFurniture()) {
      furnitureName = configuration.furniture().name();
    } else {
      furnitureName = "";
    }

    // Shade names
    final Set<String> shadeNames = Sets.newHashSet();
    // String for web form
    final Set<String> shadeDescriptions = Sets.newHashSet();
    // Both collections are sets, so duplicate names or descriptions appear once, in no guaranteed
    // order. A shade named "Blue" with reference "B2" gives "Blue - B2". An empty name gives just
    // "B2", because the separator is added only after existing text.
    for (final Shade shade : configuration.shades().values()) {
      shadeNames.add(shade.name());
      final StringBuilder builder = new StringBuilder(shade.name());
      if (!shade.reference().isEmpty()) {
        if (builder.length() > 0) {
          builder.append(" - ");
        }
        builder.append(shade.reference());
      }
      shadeDescriptions.add(builder.toString());
    }

    // String for the product description field.
    final StringBuilder productDescription = new StringBuilder(50);
    // The parts are joined in the order short description, reference, furniture name, and each
    // part is skipped when empty. For example, "Oak", "R1" and "Table" give "Oak - R1 - Table".
    if (configuration.hasFurniture() && configuration.furniture().shortDescription().isPresent()) {
      productDescription.append(configuration.furniture().shortDescription().get());
    }
    if (!configuration.reference().isEmpty()) {
      if (productDescription.length() > 0) {
        productDescription.append(" - ");
      }
      productDescription.append(configuration.reference());
    }
    if (!furnitureName.isEmpty()) {
      if (productDescription.length() > 0) {
        productDescription.append(" - ");
      }
      productDescription.append(furnitureName);
    }
    String productDescriptionString = productDescription.toString();
    String shadeDescriptionsString = Joiner.on(", ").join(shadeDescriptions);
    // Only the two query values are URL-encoded. If encoding fails, the error is reported and the
    // unencoded strings are used in the query.
    try {
      final String charset = "UTF-8";
      productDescriptionString = URLEncoder.encode(productDescriptionString, charset);
      shadeDescriptionsString = URLEncoder.encode(shadeDescriptionsString, charset);
    } catch (final UnsupportedEncodingException e) {
      AppController.getSettings().onReport(ReportBuilder.error(e).report);
    }

    final String query =
        "?product_ref=" + productDescriptionString + "&color_ref=" + shadeDescriptionsString;
    // The arguments follow the constructor order (query, furnitureName, shadeNames), which differs
    // from the field declaration order. The shade names here are not URL-encoded.
    return new WebFormParameters(query,
        furnitureName,
        Joiner.on(", ").join(shadeNames));
  }
}
