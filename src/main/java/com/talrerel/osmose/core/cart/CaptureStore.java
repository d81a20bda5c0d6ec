/*
 * Stores capture records in SQL tables, one table per capture type, each with the camera pose,
 * photo paths and drawn lines, plus a mask table per type and link tables tying projects to
 * furniture configurations, environment rooms and precomputed captures. createTable builds all of
 * these tables and dropTable removes them. The two private name helpers turn a capture type into
 * the table each capture or mask method targets. Writes collect TypedValues rows into one
 * TableRows and hand them to database.database, while reads build SQL with QueryBuilder and give
 * query one column type per selected column. A capture must be inserted before its mask, because
 * maskRow writes capture.id() into the mask row.
 */
package com.talrerel.osmose.core.cart;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.database.schema.tags.WhitepageIndexes;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.FloatVector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Data access object for captures and their related link rows. All SQL goes through the database
 * handle inherited from BaseDao.
 */
public final class CaptureStore extends BaseDao implements com.talrerel.osmose.core.c.d.store.CaptureStore {

  /**
   * Both arguments are passed unchanged to BaseDao, which keeps the handle that every method here
   * uses.
   */
  CaptureStore(DatabaseManager database, DataLayerFactory.DataLayerType password) {
    super(database, password);
  }

  /**
   * Creates seven tables with their indexes and triggers. Tables holding a FOREIGN KEY are created
   * after the table they reference, except for project and furniture_configuration, which this
   * method does not create. Each foreign key uses ON DELETE CASCADE, so deleting a project removes
   * its captures, and that removal in turn removes their masks.
   */
  @Override
  final void createTable() {
    database.database.execute(
        "CREATE TABLE "
            + "user_capture"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "created_at DATETIME NOT NULL,"
            + "project_id INTEGER NOT NULL,"
            + "original_photo TEXT NOT NULL,"
            + "photo TEXT,"
            + "fov REAL NOT NULL,"
            + "position_x REAL NOT NULL,"
            + "position_y REAL NOT NULL,"
            + "position_z REAL NOT NULL,"
            + "direction_x REAL NOT NULL,"
            + "direction_y REAL NOT NULL,"
            + "direction_z REAL NOT NULL,"
            + "up_x REAL NOT NULL,"
            + "up_y REAL NOT NULL,"
            + "up_z REAL NOT NULL,"
            + "original_position_x REAL NOT NULL,"
            + "original_position_y REAL NOT NULL,"
            + "original_position_z REAL NOT NULL,"
            + "original_direction_x REAL NOT NULL,"
            + "original_direction_y REAL NOT NULL,"
            + "original_direction_z REAL NOT NULL,"
            + "original_up_x REAL NOT NULL,"
            + "original_up_y REAL NOT NULL,"
            + "original_up_z REAL NOT NULL,"
            + "lines TEXT,"
            + " FOREIGN KEY (project_id) REFERENCES "
            + "project"
            + " (_id) ON DELETE CASCADE )");
    // Index on user_capture by project, which serves the project_id filters in queryCaptures and
    // queryCapturePhotos.
    database.database.execute(WhitepageIndexes.UserCaptureIndexes.userCaptureProjectIndex);
    // One mask row per capture. Its capture_id points at user_capture._id, so insertMasks needs
    // the capture ids that already exist in user_capture.
    database.database.execute(
        "CREATE TABLE "
            + "user_capture_mask"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "capture_id INTEGER NOT NULL,"
            + "mask_file TEXT NOT NULL,"
            + "mask_vector TEXT NOT NULL,"
            + " FOREIGN KEY (capture_id) REFERENCES "
            + "user_capture"
            + " (_id) ON DELETE CASCADE )");
    // Indexes capture_id, the column that queryMasks, deleteMasks and queryMaskFiles filter on.
    database.database.execute(
        "CREATE INDEX "
            + "user_capture_mask"
            + "_capture_id_idx ON "
            + "user_capture_mask"
            + "(capture_id ASC)");

    // Whitepage
    database.database.execute(
        "CREATE TABLE "
            + "whitepage_capture"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "created_at DATETIME NOT NULL,"
            + "project_id INTEGER NOT NULL,"
            + "original_photo TEXT NOT NULL,"
            + "photo TEXT,"
            + "fov REAL NOT NULL,"
            + "position_x REAL NOT NULL,"
            + "position_y REAL NOT NULL,"
            + "position_z REAL NOT NULL,"
            + "direction_x REAL NOT NULL,"
            + "direction_y REAL NOT NULL,"
            + "direction_z REAL NOT NULL,"
            + "up_x REAL NOT NULL,"
            + "up_y REAL NOT NULL,"
            + "up_z REAL NOT NULL,"
            + "original_position_x REAL NOT NULL,"
            + "original_position_y REAL NOT NULL,"
            + "original_position_z REAL NOT NULL,"
            + "original_direction_x REAL NOT NULL,"
            + "original_direction_y REAL NOT NULL,"
            + "original_direction_z REAL NOT NULL,"
            + "original_up_x REAL NOT NULL,"
            + "original_up_y REAL NOT NULL,"
            + "original_up_z REAL NOT NULL,"
            + "lines TEXT,"
            + "detected_page TEXT NOT NULL,"
            + "cam_max_resolution_x INTEGER NOT NULL,"
            + "cam_max_resolution_y INTEGER NOT NULL,"
            + "focal_length_x REAL NOT NULL,"
            + "focal_length_y REAL NOT NULL,"
            + "sensor_size_x REAL NOT NULL,"
            + "sensor_size_y REAL NOT NULL,"
            + "gravity_x REAL,"
            + "gravity_y REAL,"
            + "gravity_z REAL,"
            + "gyroscope_x REAL,"
            + "gyroscope_y REAL,"
            + "gyroscope_z REAL,"
            + " FOREIGN KEY (project_id) REFERENCES "
            + "project"
            + " (_id) ON DELETE CASCADE )");
    // The whitepage table above repeats every user_capture column in the same order and then adds
    // the page and sensor columns. queryCaptures relies on that shared prefix when it appends the
    // whitepage column types.
    database.database.execute(WhitepageIndexes.WhitepageCaptureIndexes.whitepageProjectIndex);
    // Same layout as user_capture_mask, but it references whitepage_capture instead.
    database.database.execute(
        "CREATE TABLE "
            + "whitepage_capture_mask"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "capture_id INTEGER NOT NULL,"
            + "mask_file TEXT NOT NULL,"
            + "mask_vector TEXT NOT NULL,"
            + " FOREIGN KEY (capture_id) REFERENCES "
            + "whitepage_capture"
            + " (_id) ON DELETE CASCADE )");
    database.database.execute(WhitepageIndexes.WhitepageCaptureMaskIndexes.captureMaskIndex);

    // Link table between projects and furniture configurations. Deleting either side cascades to
    // the link row.
    database.database.execute(
        "CREATE TABLE "
            + "project_config_relationship"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "project_id INTEGER NOT NULL,"
            + "config_id INTEGER NOT NULL,"
            + " FOREIGN KEY (project_id) REFERENCES "
            + "project"
            + " (_id) ON DELETE CASCADE, "
            + "FOREIGN KEY (config_id) REFERENCES "
            + "furniture_configuration"
            + " (_id) ON DELETE CASCADE )");
    database.database.execute(
        "CREATE INDEX "
            + "project_config_relationship"
            + "_project_id_idx ON "
            + "project_config_relationship"
            + "(project_id ASC)");
    database.database.execute(
        "CREATE INDEX "
            + "project_config_relationship"
            + "_config_id_idx ON "
            + "project_config_relationship"
            + "(config_id ASC)");
    // When a link row is deleted, the trigger also deletes the configuration it pointed to. For
    // example, removing project 5 cascades to its link rows, and each of those deletions then
    // removes the configuration named in its config_id.
    database.database.execute(
        "CREATE TRIGGER IF NOT EXISTS "
            + "room_configuration_cleanup"
            + " AFTER DELETE ON "
            + "project_config_relationship"
            + " BEGIN DELETE FROM "
            + "furniture_configuration"
            + " WHERE _id = old.config_id; END;");

    // Maps a project to the configuration used as its 3D room. It is written by
    // insertEnvironmentRooms and read by queryEnvironmentRooms.
    database.database.execute(
        "CREATE TABLE "
            + "environment_room_3D"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "project_id INTEGER NOT NULL,"
            + "configuration_id INTEGER NOT NULL,"
            + " FOREIGN KEY (project_id) REFERENCES "
            + "project"
            + " (_id) ON DELETE CASCADE, "
            + "FOREIGN KEY (configuration_id) REFERENCES "
            + "furniture_configuration"
            + " (_id) ON DELETE CASCADE )");
    database.database.execute(
        "CREATE INDEX "
            + "environment_room_3D"
            + "_project_id_idx ON "
            + "environment_room_3D"
            + "(project_id ASC)");
    // Works like room_configuration_cleanup. Deleting an environment room row also deletes its
    // furniture_configuration row.
    database.database.execute(
        "CREATE TRIGGER IF NOT EXISTS "
            + "room_environment_cleanup"
            + " AFTER DELETE ON "
            + "environment_room_3D"
            + " BEGIN DELETE FROM "
            + "furniture_configuration"
            + " WHERE _id = old.configuration_id; END;");

    // Pairs a project id with a precomputed capture id. precomputed_capture_id has no foreign key,
    // so the database does not check it.
    database.database.execute(
        "CREATE TABLE "
            + "precomputed_capture"
            + " ("
            + "_id INTEGER PRIMARY KEY,"
            + "project_id INTEGER NOT NULL,"
            + "precomputed_capture_id INTEGER NOT NULL,"
            + " FOREIGN KEY (project_id) REFERENCES "
            + "project"
            + " (_id) ON DELETE CASCADE )");

    database.database.execute(
        "CREATE INDEX "
            + "precomputed_capture"
            + "_project_id_idx ON "
            + "precomputed_capture"
            + "(project_id ASC)");
  }

  /**
   * Drops the same seven tables that createTable creates, then deletes the on-disk cache
   * directories for user captures and user capture masks.
   */
  @Override
  final void dropTable() {
    TableUtils.dropTable(database.database, "user_capture", true);
    TableUtils.dropTable(database.database, "user_capture_mask", true);
    TableUtils.dropTable(database.database, "whitepage_capture", true);
    TableUtils.dropTable(database.database, "whitepage_capture_mask", true);
    TableUtils.dropTable(database.database, "project_config_relationship", true);
    TableUtils.dropTable(database.database, "environment_room_3D", true);
    TableUtils.dropTable(database.database, "precomputed_capture", true);
    // The file deletions run only after all table drops return, so a drop that throws leaves the
    // photo and mask files on disk.
    Model.files().delete(FileCache.cacheDirectory(DirectoryType.USER_CAPTURE).getAbsolutePath());
    Model.files().delete(FileCache.cacheDirectory(DirectoryType.USER_CAPTURE_MASK).getAbsolutePath());
  }

  /**
   * Builds one row per capture, all destined for the table that matches type, and inserts them
   * with a single insertAll call. For a set of three whitepage captures, one TableRows holding
   * three rows goes to whitepage_capture. Each capture in the set is assumed to match type,
   * because the whitepage branch casts every element to WhitePageCapture.
   */
  @Override
  public final List<Long> insertCaptures(
      BaseCapture.CaptureType type, Set<? extends BaseCapture> captures, long projectId) {
    final List<TypedValues> rows = new ArrayList<>(captures.size());
    final List<TableRows> tables = new ArrayList<>(1);

    for (final BaseCapture capture : captures) {
      final TypedValues values = new TypedValues();

      // A present date is formatted with DateUtils. Otherwise null is written.
      values.putString(
          "created_at", capture.date().isPresent() ? DateUtils.format(capture.date().get()) : null);
      values.putLong("project_id", projectId);
      values.putString("photo", capture.getPhoto().orNull());
      // The original photo is required. Calling get() on an absent Guava Optional throws
      // IllegalStateException, so a capture without one stops the whole insert.
      values.putString("original_photo", capture.getOriginalPhoto().get());
      values.putFloat("fov", capture.getFov());
      values.putFloat("position_x", capture.getCameraPosition().x);
      values.putFloat("position_y", capture.getCameraPosition().y);
      values.putFloat("position_z", capture.getCameraPosition().z);
      values.putFloat("direction_x", capture.getCameraDirection().x);
      values.putFloat("direction_y", capture.getCameraDirection().y);
      values.putFloat("direction_z", capture.getCameraDirection().z);
      values.putFloat("up_x", capture.getCameraUp().x);
      values.putFloat("up_y", capture.getCameraUp().y);
      values.putFloat("up_z", capture.getCameraUp().z);
      values.putFloat("original_position_x", capture.getOriginalCameraPosition().x);
      values.putFloat("original_position_y", capture.getOriginalCameraPosition().y);
      values.putFloat("original_position_z", capture.getOriginalCameraPosition().z);
      values.putFloat("original_direction_x", capture.getOriginalCameraDirection().x);
      values.putFloat("original_direction_y", capture.getOriginalCameraDirection().y);
      values.putFloat("original_direction_z", capture.getOriginalCameraDirection().z);
      values.putFloat("original_up_x", capture.getOriginalCameraUp().x);
      values.putFloat("original_up_y", capture.getOriginalCameraUp().y);
      values.putFloat("original_up_z", capture.getOriginalCameraUp().z);
      values.putString("lines", capture.lines().orNull());
      // Only whitepage rows get the extra sensor and page columns. User rows leave them out, and
      // user_capture has no such columns.
      if (type.equals(BaseCapture.CaptureType.WHITEPAGE)) {
        putWhitePageValues(values, (WhitePageCapture) capture);
      }
      rows.add(values);
    }
    // A single table entry is enough here because every row in this call targets the same table.
    tables.add(new TableRows(captureTableName(type), rows));

    return database.database.insertAll(tables);
  }

  /**
   * Writes only the column groups selected by savingModes into one row. The row then updates the
   * capture table for capture.type() where _id equals capture.id(). If no modes are passed, the
   * row has no columns.
   */
  @Override
  public final void updateCapture(
      BaseCapture capture, final CaptureManager.CaptureAttribute... savingModes) {
    boolean shouldDeletePhoto = false;
    final TypedValues values = new TypedValues();
    final List<TypedValues> rows = new ArrayList<>(1);
    final List<TableRows> tables = new ArrayList<>(1);
    // Modes accumulate into the same values object. VERTICALITY and CAMERA_PARAMETERS write the
    // same current-pose columns from the same capture, so listing both still gives the same
    // values.
    for (final CaptureManager.CaptureAttribute savingMode : savingModes) {
      switch (savingMode) {
        // Saves only the current pose (up, position and direction) and leaves the original pose
        // untouched.
        case VERTICALITY:
          values.putFloat("up_x", capture.getCameraUp().x);
          values.putFloat("up_y", capture.getCameraUp().y);
          values.putFloat("up_z", capture.getCameraUp().z);
          values.putFloat("position_x", capture.getCameraPosition().x);
          values.putFloat("position_y", capture.getCameraPosition().y);
          values.putFloat("position_z", capture.getCameraPosition().z);
          values.putFloat("direction_x", capture.getCameraDirection().x);
          values.putFloat("direction_y", capture.getCameraDirection().y);
          values.putFloat("direction_z", capture.getCameraDirection().z);
          break;
        // Saves the current pose and the original pose together. For whitepage captures it also
        // rewrites every sensor, page, gravity and gyroscope column.
        case CAMERA_PARAMETERS:
          values.putFloat("up_x", capture.getCameraUp().x);
          values.putFloat("original_up_x", capture.getOriginalCameraUp().x);
          values.putFloat("up_y", capture.getCameraUp().y);
          values.putFloat("original_up_y", capture.getOriginalCameraUp().y);
          values.putFloat("up_z", capture.getCameraUp().z);
          values.putFloat("original_up_z", capture.getOriginalCameraUp().z);

          values.putFloat("position_x", capture.getCameraPosition().x);
          values.putFloat("original_position_x", capture.getOriginalCameraPosition().x);
          values.putFloat("position_y", capture.getCameraPosition().y);
          values.putFloat("original_position_y", capture.getOriginalCameraPosition().y);
          values.putFloat("position_z", capture.getCameraPosition().z);
          values.putFloat("original_position_z", capture.getOriginalCameraPosition().z);

          values.putFloat("direction_x", capture.getCameraDirection().x);
          values.putFloat("original_direction_x", capture.getOriginalCameraDirection().x);
          values.putFloat("direction_y", capture.getCameraDirection().y);
          values.putFloat("original_direction_y", capture.getOriginalCameraDirection().y);
          values.putFloat("direction_z", capture.getCameraDirection().z);
          values.putFloat("original_direction_z", capture.getOriginalCameraDirection().z);

          if (capture.type().equals(BaseCapture.CaptureType.WHITEPAGE)) {
            putWhitePageValues(values, (WhitePageCapture) capture);
          }
          break;
        // Setting shouldDeletePhoto means the old file is removed only after the database has been
        // updated.
        case PHOTO:
          values.putString("photo", capture.getPhoto().orNull());
          shouldDeletePhoto = true;
          break;
        // The original photo comes with its field of view, so both are rewritten. For whitepage
        // captures the focal length and sensor size are rewritten as well.
        case ORIGINAL_PHOTO:
          values.putString("original_photo", capture.getOriginalPhoto().orNull());
          values.putFloat("fov", capture.getFov());
          if (capture.type().equals(BaseCapture.CaptureType.WHITEPAGE)) {
            final WhitePageCapture  whitePageCapture = (WhitePageCapture) capture;
            values.putFloat("focal_length_x", whitePageCapture.focalLength().x);
            values.putFloat("focal_length_y", whitePageCapture.focalLength().y);
            values.putFloat("focal_length_x", whitePageCapture.focalLength().x);
            values.putFloat("focal_length_y", whitePageCapture.focalLength().y);
            values.putFloat("sensor_size_x", whitePageCapture.sensorSize().x);
            values.putFloat("sensor_size_y", whitePageCapture.sensorSize().y);
          }
          shouldDeletePhoto = true;
          break;
        case LINES:
          values.putString("lines", capture.lines().orNull());
          break;
        default:
          // Rejects any attribute without a case above, so a new enum value must get a branch here
          // before it can be saved.
          throw new IllegalArgumentException("Unknown capture saving mode : " + savingMode);
      }
    }
    rows.add(values);
    final String tableName = captureTableName(capture.type());
    tables.add(new TableRows(tableName, rows));

    // The update runs before any file is deleted. If update throws, the old photo stays on disk
    // and photoToDelete keeps its value.
    database.database.update(tables, QueryBuilder.whereEqualsClause(tableName, "_id", capture.id()));
    // Deletes the old photo file and then clears the marker, so a later call with PHOTO or
    // ORIGINAL_PHOTO does not try to delete the same file again.
    if (shouldDeletePhoto && capture.photoToDelete().isPresent()) {
      Model.files().deleteIfExist(capture.photoToDelete());
      capture.setPhotoToDelete(Optional.absent());
    }
  }

  /**
   * Fills the whitepage-only columns. Gravity and gyroscope are optional, and when one is absent
   * null goes into its three columns, which are the only nullable REAL columns in
   * whitepage_capture.
   */
  private static void putWhitePageValues(final TypedValues values, final WhitePageCapture whitePageCapture) {
    values.putString("detected_page", whitePageCapture.detectedPage());

    values.putInteger("cam_max_resolution_x", whitePageCapture.maxCameraResolution().x);
    values.putInteger("cam_max_resolution_y", whitePageCapture.maxCameraResolution().y);

    values.putFloat("focal_length_x", whitePageCapture.focalLength().x);
    values.putFloat("focal_length_y", whitePageCapture.focalLength().y);
    values.putFloat("sensor_size_x", whitePageCapture.sensorSize().x);
    values.putFloat("sensor_size_y", whitePageCapture.sensorSize().y);

    // Each axis checks isPresent separately, so a vector is written either with all three
    // components or as three nulls.
    final Optional<FloatVector3> gravity = whitePageCapture.gravity();
    values.putFloat("gravity_x", gravity.isPresent() ? gravity.get().x : null);
    values.putFloat("gravity_y", gravity.isPresent() ? gravity.get().y : null);
    values.putFloat("gravity_z", gravity.isPresent() ? gravity.get().z : null);

    final Optional<FloatVector3> gyroscope = whitePageCapture.gyroscope();
    values.putFloat("gyroscope_x", gyroscope.isPresent() ? gyroscope.get().x : null);
    values.putFloat("gyroscope_y", gyroscope.isPresent() ? gyroscope.get().y : null);
    values.putFloat("gyroscope_z", gyroscope.isPresent() ? gyroscope.get().z : null);
  }

  /**
   * Reads every column of the type's table for one project. The returned cache is decoded with a
   * positional type list.
   */
  @Override
  public final PropertyCache queryCaptures(
      BaseCapture.CaptureType type, long projectId) {
    final String tableName = captureTableName(type);

    final QueryBuilder queryBuilder =
        QueryBuilder.create(50)
            .select(tableName, true)
            .from(new String[] {tableName})
            .where(tableName, "project_id", projectId);

    // The types follow the column order in createTable. They are _id, created_at, project_id, the
    // two photo paths read as FILE, fov and the nine current-pose floats, the nine original-pose
    // floats, and lines, for 25 entries in total. Adding or reordering a column needs a matching
    // change here.
    final List<CursorReader.DataType> dataTypePattern =
        Lists.newArrayList(
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.LONG,
            CursorReader.DataType.FILE,
            CursorReader.DataType.FILE,

            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,

            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.FLOAT,
            CursorReader.DataType.STRING);

    // Appends the types for the 13 whitepage columns that follow lines: detected_page, two integer
    // resolutions, and ten floats for focal length, sensor size, gravity and gyroscope. That gives
    // 38 entries in total.
    if (type.equals(BaseCapture.CaptureType.WHITEPAGE)) {
      dataTypePattern.addAll(
              Lists.newArrayList(CursorReader.DataType.STRING,
                      CursorReader.DataType.INT,
                      CursorReader.DataType.INT,

                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT,
                      CursorReader.DataType.FLOAT
                      ));
    }

    // The list is turned into an array because query takes the column types as varargs.
    return database.database.query(
        queryBuilder.toString(),
        dataTypePattern.toArray(new CursorReader.DataType[dataTypePattern.size()]));
  }

  /**
   * Deletes one capture row by _id. The foreign-key cascade removes its mask rows, but photo files
   * on disk are not touched.
   */
  @Override
  public final void deleteCaptures(BaseCapture.CaptureType type, long captureId) {
    final String tableName = captureTableName(type);

    database.database.delete(
        tableName, QueryBuilder.whereEqualsClause(tableName, "_id", captureId));
  }

  /**
   * Inserts one mask row for each capture whose mask is valid and skips the rest. For example,
   * three captures with one invalid mask give two rows.
   */
  @Override
  public final List<Long> insertMasks(
      BaseCapture.CaptureType type, Set<? extends BaseCapture> captures) {
    final List<TypedValues> rows = new ArrayList<>(captures.size());
    final List<TableRows> tables = new ArrayList<>(1);

    for (BaseCapture capture : captures) {
      // maskRow reads capture.id(), so the captures must already have been stored and given ids.
      final Optional<TypedValues> maskCapture = maskRow(capture);
      if (maskCapture.isPresent()) {
        rows.add(maskCapture.get());
      }
    }

    tables.add(new TableRows(maskTableName(type), rows));

    return database.database.insertAll(tables);
  }

  /**
   * Rewrites the mask row whose _id is capture.mask().id(). An invalid mask contributes no row to
   * the update.
   */
  @Override
  public final void updateMask(BaseCapture capture) {
    final List<TypedValues> rows = new ArrayList<>(1);
    final List<TableRows> tables = new ArrayList<>(1);

    final Optional<TypedValues> maskCapture = maskRow(capture);
    if (maskCapture.isPresent()) {
      rows.add(maskCapture.get());
    }

    final String tableName = maskTableName(capture.type());
    tables.add(new TableRows(tableName, rows));

    // The filter uses the mask's own id, not capture_id. A capture whose mask was never inserted
    // therefore matches no row.
    database.database.update(tables, QueryBuilder.whereEqualsClause(tableName, "_id", capture.mask().id()));
  }

  /**
   * Reads the mask rows of one capture, with one type each for the four columns _id, capture_id,
   * mask_file and mask_vector.
   */
  @Override
  public final PropertyCache queryMasks(
      BaseCapture.CaptureType type, long captureId) {
    final String tableName = maskTableName(type);

    final QueryBuilder queryBuilder =
        QueryBuilder.create(50)
            .select(tableName, true)
            .from(new String[] {tableName})
            .where(tableName, "capture_id", captureId);

    // mask_file is decoded as FILE and mask_vector as STRING, following the table's column order.
    return database.database.query(
        queryBuilder.toString(),
        CursorReader.DataType.LONG,
        CursorReader.DataType.LONG,
        CursorReader.DataType.FILE,
        CursorReader.DataType.STRING);
  }

  /**
   * Deletes every mask of a capture by capture_id, not by mask _id. A capture with two mask rows
   * loses both.
   */
  @Override
  public final void deleteMasks(BaseCapture.CaptureType type, long captureId) {
    final String tableName = maskTableName(type);
    database.database.delete(
        tableName, QueryBuilder.whereEqualsClause(tableName, "capture_id", captureId));
  }

  /**
   * Each pair holds a project id first and a precomputed capture id second. All pairs go into one
   * insertAll call, and its id list is returned.
   */
  @Override
  public final List<Long> insertPrecomputedCaptures(final List<Pair<Long, Long>> precomputedCaptureIds) {
    final List<TypedValues> rows = Lists.newArrayListWithCapacity(precomputedCaptureIds.size());
    final List<TableRows> tables = new ArrayList<>(2);

    for (final Pair<Long, Long> precomputedCapture : precomputedCaptureIds) {
      final TypedValues values = new TypedValues();

      values.putLong("project_id", precomputedCapture.first);
      values.putLong("precomputed_capture_id", precomputedCapture.second);

      rows.add(values);
    }

    tables.add(new TableRows("precomputed_capture", rows));

    return database.database.insertAll(tables);
  }

  /**
   * Selects only the precomputed_capture_id column for a project, so a single LONG type describes
   * each row.
   */
  @Override
  public final PropertyCache queryPrecomputedCaptures(
      final long projectId) {
    final QueryBuilder queryBuilder =
        QueryBuilder.create(50)
            .select("precomputed_capture", false, "precomputed_capture_id")
            .from(new String[] {"precomputed_capture"})
            .where("precomputed_capture", "project_id", projectId);

    return database.database.query(
        queryBuilder.toString(), CursorReader.DataType.LONG);
  }

  /**
   * Each pair holds a project id first and a configuration id second. Unlike the other insert
   * methods, this one does not return the ids that insertAll gives back.
   */
  @Override
  public final void insertEnvironmentRooms(
      final List<Pair<Long, Long>> projectIdToEnvironmentId) {
    final List<TypedValues> rows = new ArrayList<>(1);
    final List<TableRows> tables = new ArrayList<>(2);

    for (final Pair<Long, Long> projectIdAndEnvironment : projectIdToEnvironmentId) {
      final TypedValues values = new TypedValues();

      values.putLong("project_id", projectIdAndEnvironment.first);
      values.putLong("configuration_id", projectIdAndEnvironment.second);

      rows.add(values);
    }

    tables.add(new TableRows("environment_room_3D", rows));

    database.database.insertAll(tables);
  }

  /**
   * Returns the configuration ids linked to a project as single-column LONG rows.
   */
  @Override
  public final PropertyCache queryEnvironmentRooms(
      final long projectId) {
    final QueryBuilder queryBuilder =
        QueryBuilder.create(50)
            .select("environment_room_3D", true, "configuration_id")
            .from(new String[] {"environment_room_3D"})
            .where("environment_room_3D", "project_id", projectId);

    return database.database.query(
        queryBuilder.toString(), CursorReader.DataType.LONG);
  }

  /**
   * Reads only the original photo, the current photo and _id. They are read as strings rather than
   * FILE, in the order listed in the select.
   */
  @Override
  public final PropertyCache queryCapturePhotos(
      final BaseCapture.CaptureType type, final long projectId) {
    final String tableName = captureTableName(type);

    final QueryBuilder queryBuilder =
        QueryBuilder.create(50)
            .select(tableName, true, "original_photo", "photo", "_id")
            .from(new String[] {tableName})
            .where(tableName, "project_id", projectId);

    return database.database.query(
        queryBuilder.toString(),
        CursorReader.DataType.STRING,
        CursorReader.DataType.STRING,
        CursorReader.DataType.LONG);
  }

  /**
   * Collects mask file paths for several captures at once through a capture_id IN clause on the
   * type's mask table.
   */
  @Override
  public final PropertyCache queryMaskFiles(
      final BaseCapture.CaptureType type, final List<Long> captureIds) {
    final String tableName = maskTableName(type);

    final QueryBuilder queryBuilder =
        QueryBuilder.create(50)
            .select(tableName, true, "mask_file")
            .from(new String[] {tableName})
            .whereIn(tableName, "capture_id", captureIds);

    return database.database.query(
        queryBuilder.toString(), CursorReader.DataType.STRING);
  }

  /**
   * Builds a mask row only when the mask is valid. In that case both the image path and the vector
   * string are read with get(). Otherwise it returns absent, and callers skip the capture.
   */
  private static Optional<TypedValues> maskRow(final BaseCapture capture) {
    TypedValues values = null;
    final BaseCapture.Mask mask = capture.mask();
    if (mask.isValid()) {
      values = new TypedValues();
      values.putLong("capture_id", capture.id());
      values.putString("mask_file", mask.maskAsImage.get());
      values.putString("mask_vector", mask.maskAsString.get());
    }

    return Optional.fromNullable(values);
  }

  /**
   * Maps USER and WHITEPAGE to their capture tables and throws for any other type. Every capture
   * method depends on this, so a new capture type needs a case here and in maskTableName.
   */
  private static String captureTableName(BaseCapture.CaptureType type) {
    final String result;
    switch (type) {
      case USER:
        result = "user_capture";
        break;
      case WHITEPAGE:
        result = "whitepage_capture";
        break;
      default:
        throw new IllegalArgumentException("Unsupported capture type : " + type);
    }
    return result;
  }

  /**
   * Gives the mask table that matches captureTableName for the same type, or throws for any type
   * other than USER and WHITEPAGE.
   */
  private static String maskTableName(BaseCapture.CaptureType type) {
    final String result;
    switch (type) {
      case USER:
        result = "user_capture_mask";
        break;
      case WHITEPAGE:
        result = "whitepage_capture_mask";
        break;
      default:
        throw new IllegalArgumentException("Unsupported capture type : " + type);
    }
    return result;
  }
}
