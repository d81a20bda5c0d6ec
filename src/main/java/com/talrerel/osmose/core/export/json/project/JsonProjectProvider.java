/*
 * Exposes an exported project JSON document as a read-only project store. Each query method
 * returns an anonymous JsonRowQuery. Its readRows walks the "project" children of the source's
 * JSON and builds one map per row, keyed by column index. Its fillRow writes those columns into a
 * query with the type each column uses. All queries read the JsonProjectSource held by the
 * JsonProviderBase parent and call getProjects again on every readRows call, keeping no state of
 * their own.
 */
package com.talrerel.osmose.core.export.json.project;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.store.ProjectStore;
import com.talrerel.osmose.core.util.exception.NotImplementedException;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;
import com.talrerel.osmose.core.util.json.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JsonProjectProvider extends JsonProviderBase implements ProjectStore {
  public JsonProjectProvider(JsonProjectSource source) {
    super(source);
  }

  /**
   * Returns the children named "project" of the root JSON node; being static, it can be called
   * from the anonymous queries below with the inherited source.
   */
  public static List<JsonNode> getProjects(JsonProjectSource source) {
    return source.json.getChildren("project");
  }

  @Override
  public final PropertyCache searchProjects(
      final boolean active,
      final Optional<Long> id,
      Optional<ProjectSearch> search
  ) {
    return new JsonRowQuery() {
      @Override
      protected final void readRows(List<Map<Integer, Object>> result) {
        for (JsonNode node : getProjects(source)) {
          Map<Integer, Object> row = Maps.newHashMap();

          Long nodeId = node.getLong("id");
          // An absent id keeps every project; a present one keeps only the matching node, e.g. id
          // 7 keeps the node with id 7 and skips 8. Long.equals is false for a null nodeId, so
          // such a node is skipped whenever an id is given.
          if (id.isPresent() && !id.get().equals(nodeId)) continue;

          // Columns are id, name, date, environment type and a column 4 that is always null;
          // fillRow must read them at the same indices.
          row.put(0, nodeId);
          row.put(1, node.getString("name"));
          row.put(2, node.getString("date"));
          row.put(3, node.firstChild("environment").getString("environment_type"));
          row.put(4, null);
          result.add(row);
        }
      }

      @Override
      protected final void fillRow(JsonRowQuery query, Map<Integer, Object> validatedRow) {
        // Column types must match readRows: column 0 is written as a long, the others as strings.
        query.putLong    (0, validatedRow.get(0));
        query.putString  (1, validatedRow.get(1));
        query.putString  (2, validatedRow.get(2));
        query.putString  (3, validatedRow.get(3));
        query.putString  (4, validatedRow.get(4));
      }
    };
  }

  @Override
  public final PropertyCache configLinks(final Set<Long> projectIds) {
    return new JsonRowQuery() {
      @Override
      protected final void readRows(List<Map<Integer, Object>> result) {
        for (JsonNode node : JsonProjectProvider.getProjects(source)) {
          Long id = node.getLong("id");
          // Projects outside projectIds add no rows, so an empty set yields an empty result.
          if (!projectIds.contains(id)) continue;

          // Each configuration becomes its own row of configuration id and owning project id, e.g.
          // project 3 with configurations 10 and 11 yields (10, 3) and (11, 3).
          for (JsonNode config : node.firstChild("configurations").asArray()) {
            Map<Integer, Object> row = Maps.newHashMap();
            row.put(0, config.getLong("id"));
            row.put(1, id);
            result.add(row);
          }
        }
      }

      @Override
      protected final void fillRow(JsonRowQuery query, Map<Integer, Object> row) {
        query.putLong(0, row.get(0));
        query.putLong(1, row.get(1));
      }
    };
  }

  @Override
  public final PropertyCache projectIds(final boolean vrOnly) {
    return new JsonRowQuery() {
      @Override
      protected final void readRows(List<Map<Integer, Object>> result) {
        for (JsonNode node : getProjects(source)) {
          Map<Integer, Object> row = Maps.newHashMap();
          // One single-column row per project id, in JSON order.
          row.put(0, node.getLong("id"));
          result.add(row);
        }
      }

      @Override
      protected final void fillRow(JsonRowQuery query, Map<Integer, Object> row) {
        query.putLong(0, row.get(0));
      }
    };
  }

  @Override
  public final long deleteProject(long userId) {
    throw new NotImplementedException("Not implemented in json provider !");
  }

  @Override
  public final long insertProject(Project project, boolean isDefault) {
    throw new NotImplementedException("Not implemented in json provider !");
  }

  @Override
  public final void updateProject(Project project) {
    throw new NotImplementedException("Not implemented in json provider !");
  }

  @Override
  public final void addConfigs(long projectId, List<Long> configurationIds) {
    throw new NotImplementedException("Not implemented in json provider !");
  }

  @Override
  public final void removeConfigs(long projectId, List<Long> configurationIds) {
    throw new NotImplementedException("Not implemented in json provider !");
  }
}
