/*
 * Stores home pages and their shortcuts in two tables, homepages and homepage_shortcuts, which are
 * created, dropped and filled together. prepareUpdates splits each synced home page record into
 * one homepages row and one row per nested shortcut. getHomepages reads every home page, and for
 * each one loadShortcuts runs a second query that keeps at most three shortcuts. readShortcut
 * decodes each shortcut row, including a type tag embedded in the subtitle. emitHomepages pushes
 * that list into a FlowableEmitter.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class HomepageTable extends BaseTable {
  public HomepageTable(
      final CacheDatabase database, final DataLayerFactory.DataLayerType document) {
    super(database, document);
  }

  @Override
  public final void clearAll() {
    // The homepages columns _id, position and name match, in order, the LONG, LONG, STRING types
    // in getHomepages.
    database.database.execute(
        "CREATE TABLE "
            + getTableName()
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "position INTEGER,"
            + "name VARCHAR "
            + ")");

    // The shortcut columns, in order, are _id, title, subtitle, photo_scale_policy, homepage_id
    // and category_id; readShortcut reads them by these positions.
    database.database.execute(
        "CREATE TABLE "
            + "homepage_shortcuts"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "title VARCHAR,"
            + "subtitle VARCHAR,"
            + "photo_scale_policy VARCHAR,"
            + "homepage_id INTEGER,"
            + "category_id INTEGER "
            + ")");
    // The homepage_id index backs the per-page query in loadShortcuts.
    database.database.execute(
        "CREATE INDEX homepage_shortcuts_homepage_id_idx ON homepage_shortcuts(homepage_id ASC)");
    database.database.execute(
        "CREATE INDEX homepage_shortcuts_category_id_idx ON homepage_shortcuts(category_id ASC)");
  }

  @Override
  protected final void recreateTable(final boolean createOnlyIfNotExists) {
    TableUtils.dropTable(database.database, getTableName(), createOnlyIfNotExists);
    // The shortcut table is dropped with the same flag, so both tables stay in step.
    TableUtils.dropTable(
        database.database, "homepage_shortcuts", createOnlyIfNotExists);
  }

  @Override
  public final Flowable<TableRows> prepareUpdates(
      Flowable<MapParameters> modelObjects) {
    // flatMap is needed because one input record yields two TableRows, homepages first and then
    // homepage_shortcuts. A record with an empty shortcut list still emits an empty shortcut
    // TableRows.
    return modelObjects.flatMap(new Function() {
      @Override
      public final Object apply(Object o) {
        final MapParameters modelObject = (MapParameters) o;

        final List<TypedValues> shortcutsFields = new ArrayList<>();
        final List<TypedValues> homepageFields = new ArrayList<>();

        TypedValues values = new TypedValues();
        values.putLong("_id", modelObject.getNullableLong("id"));
        values.putLong(
            "position", modelObject.getLongOrDefault("position", 0L));
        values.putString("name", modelObject.getNullableString("name"));
        homepageFields.add(values);

        // Each nested map is wrapped in its own MapParameters. Its homepage_id comes from the
        // shortcut map itself, not from the parent's id.
        for (Map<String, Object> shortcutMapParams :
            modelObject.getMapList("shortcuts")) {
          TypedValues shortcutValues = new TypedValues();
          final MapParameters shortCutMapper = new MapParameters(
              shortcutMapParams, false);
          shortcutValues.putLong("_id", shortCutMapper.getNullableLong("id"));
          shortcutValues.putString("title",
              shortCutMapper.getNullableString("title"));
          shortcutValues.putString("subtitle",
              shortCutMapper.getNullableString("subtitle"));
          // A missing policy defaults to the FIT_CENTER server value; whatever case the value
          // arrives in, it is stored lowercased.
          shortcutValues.putString("photo_scale_policy",
              shortCutMapper.getStringOrDefault("photo_scale_policy",
                  PhotoStyle.FIT_CENTER.serverValue()).toLowerCase());
          shortcutValues.putLong("homepage_id",
              shortCutMapper.getNullableLong("homepage_id"));
          shortcutValues.putLong("category_id",
              shortCutMapper.getNullableLong("category_id"));
          shortcutsFields.add(shortcutValues);
        }

        return Flowable.fromArray(new TableRows[]{
            new TableRows("homepages", homepageFields),
            new TableRows("homepage_shortcuts", shortcutsFields)
        });
      }
    });
  }

  @Override
  public final String getTableName() {
    return "homepages";
  }

  @Override
  public final List<Pair<String, String>> getTableColumns() {
    List<Pair<String, String>> result = Lists.newArrayList();
    // Reports the shortcut table and its homepage_id column as the single pair for this table.
    result.add(new Pair<>("homepage_shortcuts", "homepage_id"));
    return result;
  }

  // Sends every homepage to the emitter, stopping as soon as it is cancelled.
  public static void emitHomepages(HomepageTable table, FlowableEmitter emitter) {
    try {
      for (HomePage page : table.getHomepages()) {
        if (emitter.isCancelled()) {
          break;
        }
        emitter.onNext(page);
      }
      // onComplete is skipped once the emitter is cancelled. An Exception thrown by the query or
      // by onNext goes to onError instead.
      if (!emitter.isCancelled()) {
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  public final List<HomePage> getHomepages() {
    final ArrayList<HomePage> result = Lists.newArrayList();
    // Runs one query for all home pages, then loadShortcuts runs one more per page, so n pages
    // cost n + 1 queries.
    final CursorReader cursor = database.database.query(
        QueryBuilder.create(40).select("homepages", false).from("homepages").toString(),
        CursorReader.DataType.LONG, CursorReader.DataType.LONG,
        CursorReader.DataType.STRING);
    try {
      // The loop ends when refresh() returns false; columns are read by positions 0 to 2.
      while (cursor.refresh()) {
        final HomePage item = new HomePage(cursor.getLong(0), cursor.getLong(1),
            cursor.getString(2));
        loadShortcuts(item);
        result.add(item);
      }
    } finally {
      // Called in finally, so it runs whether the loop completes or a read or shortcut load
      // throws.
      cursor.load();
    }
    return result;
  }

  private static HomePageShortcut readShortcut(
      final CursorReader cursor,
      final HomePageShortcut.HomepageShortcutTempData rd) {
      // rd is reused for every row of a page, so each call overwrites every field, including
      // shortcutType, before the shortcut is built.
      rd.id = cursor.getLong(0);
      rd.title = cursor.getString(1);
      rd.subtitle = cursor.getString(2);
      final String policy = cursor.getString(3);
      // A null or empty policy falls back to FIT_CENTER; any other text goes to
      // PhotoStyle.fromValue.
      rd.photoStyle = policy == null || policy.isEmpty() ? PhotoStyle
          .FIT_CENTER : PhotoStyle.fromValue(policy);
      rd.homepageId = cursor.getInt(4);
      rd.categoryId = cursor.getInt(5);

      // The first matching tag wins, checked in the order [qr_codes], [a4], [ar], [furniture], and
      // only that tag is stripped from the subtitle. A null or untagged subtitle gives CATEGORY.
      if (rd.subtitle == null) {
        rd.shortcutType = HomePageShortcut.ShortcutType.CATEGORY;
      } else if (rd.subtitle.contains("[qr_codes]")) {
        rd.subtitle = rd.subtitle.replace("[qr_codes]", "");
        rd.shortcutType = HomePageShortcut.ShortcutType.QR_CODES;
      } else if (rd.subtitle.contains("[a4]")) {
        rd.subtitle = rd.subtitle.replace("[a4]", "");
        rd.shortcutType = HomePageShortcut.ShortcutType.WHITEPAGE;
      } else if (rd.subtitle.contains("[ar]")) {
        rd.subtitle = rd.subtitle.replace("[ar]", "");
        rd.shortcutType = HomePageShortcut.ShortcutType.AR;
      } else if (rd.subtitle.contains("[furniture]")) {
        // For "[furniture]42" the remainder "42" parses, so categoryId becomes 42 and the type
        // FURNITURE. For "[furniture]x" parsing fails, so the type is CATEGORY and categoryId
        // keeps the column value. In both cases the subtitle ends up empty.
        rd.subtitle = rd.subtitle.replace("[furniture]", "");
        try {
          rd.categoryId = Long.parseLong(rd.subtitle);
          rd.shortcutType = HomePageShortcut.ShortcutType.FURNITURE;
        } catch (final NumberFormatException e1) {
          rd.shortcutType = HomePageShortcut.ShortcutType.CATEGORY;
        }
        rd.subtitle = "";
      } else {
        rd.shortcutType = HomePageShortcut.ShortcutType.CATEGORY;
      }

    final HomePageShortcut homePageShortcut =
        new HomePageShortcut(rd);
    // Each shortcut gets its documents attached through the documents data layer before it is
    // returned.
    DataLayerFactory.documents().attachDocuments(homePageShortcut);

    return homePageShortcut;
  }

  private void loadShortcuts(final HomePage homePage) {
    int counter = 0;
    // The page gets its documents attached before its shortcuts are queried and added.
    DataLayerFactory.documents().attachDocuments(homePage);
    final long homepageId = homePage.id();
    final CursorReader cursor = database.database.query(
        QueryBuilder.create(100).select("homepage_shortcuts", false)
            .from("homepage_shortcuts")
            .where("homepage_shortcuts", "homepage_id", homepageId).toString(),
        CursorReader.DataType.LONG, CursorReader.DataType.STRING,
        CursorReader.DataType.STRING, CursorReader.DataType.STRING,
        CursorReader.DataType.INT, CursorReader.DataType.INT);
    try {
      final HomePageShortcut.HomepageShortcutTempData rd =
          new HomePageShortcut.HomepageShortcutTempData();
      // refresh() runs before the counter check, so at most three shortcuts are added and later
      // rows are not read. Which three depends on the row order the query returns.
      while (cursor.refresh() && counter < 3) {
        HomePageShortcut item = readShortcut(cursor, rd);
        homePage.addShortcut(item);
        counter++;
      }
    } finally {
      // Runs in finally, as in getHomepages, even if reading a shortcut throws.
      cursor.load();
    }
  }
}
