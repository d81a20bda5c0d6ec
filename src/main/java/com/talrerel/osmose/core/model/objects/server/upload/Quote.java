/*
 * Builds the payload of a quote upload. A static factory turns recap views that carry furniture
 * into Sendable items and picks a customer name. Account credentials can be set afterwards, and
 * toSimpleMap flattens everything into one string-keyed map, with the sendables grouped under the
 * attribute name each one reports.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.util.List;
import java.util.Map;

public class Quote {

  /** Ecolix Credentials */
  private String ecolixLogin = "";
  private String ecolixPassword = "";
  private String ecolixStoreCode = "";

  /** Quote fields */
  private final String external_token_id;

  private final List<Sendable> sendables;
  private final String customerName;

  private Quote(
      final List<Sendable> sendables,
      final String customer,
      final String externalTokenId) {
    // Empty strings become null, so toSimpleMap writes null rather than "" for a missing token or
    // customer.
    this.external_token_id =
        externalTokenId == null || externalTokenId.isEmpty() ? null : externalTokenId;
    this.sendables = sendables;
    this.customerName = customer == null || customer.isEmpty() ? null : customer;
  }

  /**
   * Views whose configuration has no furniture are skipped: they add no sendable and take no part
   * in the project check. Example: furniture views from projects A, A, B clear stillConsistent and
   * give no customer, while views only from A give A's first customer-name tag, if it has one.
   */
  public static Quote quoteByReferences(
      final List<ProjectRecapView> recapViews, final String externalTokenId) {
    Project consistentProject = null;
    boolean stillConsistent = true;
    final List<Sendable> sendables = Lists.newArrayList();
    for (final ProjectRecapView recapView : recapViews) {
      if (recapView.getConfiguration().hasFurniture()) {
        if (consistentProject == null) {
          consistentProject = recapView.project();
        } else if (consistentProject != recapView.project()) {
          stillConsistent = false;
        }
        sendables.add(
            new QuoteFurnitureByReference(
                recapView.getConfiguration(), recapView.getQuantity()));
      }
    }
    String customer = null;
    // The customer name is only sent when all furnitures come from the same project
    if (stillConsistent && consistentProject != null) {
      final Optional<LocalTag> customerName =
          consistentProject.firstTagOfCategory(
              LocalTag.ProjectTagCategory.CUSTOMER_NAME);
      if (customerName.isPresent()) {
        customer = customerName.get().name();
      }
    }
    // An empty or furniture-free list gives no sendables and a null customer.
    return new Quote(sendables, customer, externalTokenId);
  }

  /**
   * Until this is called, the three credential keys are written as "".
   */
  public final void setEcolixAccountInfo(
      final String ecolixLogin, final String ecolixPassword, final String ecolixStoreCode) {
    this.ecolixLogin = ecolixLogin;
    this.ecolixPassword = ecolixPassword;
    this.ecolixStoreCode = ecolixStoreCode;
  }

  public final Map<String, Object> toSimpleMap() {
    final Map<String, Object> result = Maps.newHashMap();
    result.put("external_token_id", this.external_token_id);
    result.put("customer", this.customerName);
    result.put("ecolix_login", this.ecolixLogin);
    result.put("ecolix_password", this.ecolixPassword);
    result.put("ecolix_storecode", this.ecolixStoreCode);
    // Example: two furniture sendables, each giving one map, end up as one "furnitures" entry
    // holding a two-map list.
    Map<String, List<Map<String, Object>>> sendablesMap = Maps.newHashMap();
    for (Sendable object : this.sendables) {
      List<Map<String, Object>> sendableList =
          sendablesMap.get(object.attributeName());
      if (sendableList == null) {
        sendableList = Lists.newArrayList();
        sendablesMap.put(object.attributeName(), sendableList);
      }
      sendableList.addAll(object.toSimpleMaps());
    }
    for (Map.Entry<String, List<Map<String, Object>>> entry :
        sendablesMap.entrySet()) {
      // These puts come last, so a sendable attribute name equal to a fixed key above would
      // replace that key's value.
      result.put(entry.getKey(), entry.getValue());
    }
    return result;
  }
}
