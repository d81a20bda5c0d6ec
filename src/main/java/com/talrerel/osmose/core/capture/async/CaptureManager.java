/*
 * Persists and reloads a project's captures through the capture store returned by dao(), which
 * every method reaches through the data layer factory. saveCaptures inserts captures and then
 * their masks, and updateAsync queues partial updates on the store's executor. The four load
 * methods each return true at once unless the project's environment type matches the kind they
 * handle. User and white page captures share loadCaptures, which builds each capture through a
 * factory, fills it from cursor columns, deletes rows without an original photo together with
 * their masks, and fails when no valid capture remains. Every cursor is passed to load() in a
 * finally block.
 */
package com.talrerel.osmose.core.capture.async;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.common.function.TargetReader;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.IntVector2;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.store.CaptureStore;
import com.talrerel.osmose.core.exception2.ModelException;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;

import java.io.File;
import java.sql.SQLDataException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Handles {@link BaseCapture} mechanism.
 */
public final class CaptureManager extends DataLayer {
  /**
   * Constructs capture manager.
   *
   * @param factory     Data layer factory.
   */
  public CaptureManager(final DataLayerFactory factory) {
    super(factory);
  }

  /**
   * @return The capture store.
   */
  public final CaptureStore dao() {
    // The store is looked up again on each call, so every method uses whatever capture store the
    // factory's data source returns at that moment.
    return factory.dataSource.cartStore().captureStore();
  }

  /**
   * Saves the captures, fills-in their id attributes and saves their masks.
   *
   * @param type      Capture type.
   * @param captures  Captures.
   * @param projectId Owner project id.
   */
  public final void saveCaptures(final BaseCapture.CaptureType type, final Set<? extends BaseCapture> captures,
                                 final long projectId) {
    // The store returns one id per inserted capture; a count mismatch aborts before any id is
    // assigned, so no capture is left with a shifted id.
    final List<Long> capturesIds = dao().insertCaptures(type, captures, projectId);
    if (capturesIds.size() != captures.size()) {
      throw new ModelException("Error during capture saving !");
    }
    // Ids are matched to captures by position in the set's iteration order: for a set of three
    // captures, the first one iterated gets the first returned id. The store must therefore return
    // ids in the order it walked the same set.
    int index = 0;
    for (final BaseCapture capture : captures) {
      capture.setId(capturesIds.get(index++));
    }

    // Runs only after the ids are filled in, so the mask insert sees each capture with its stored
    // id.
    dao().insertMasks(type, captures);
  }

  /**
   * Updates only given {@link BaseCapture} attributes (asynchronous).
   *
   * @param capture    Capture.
   * @param attributes Attributes.
   */
  public final void updateAsync(final BaseCapture capture, final CaptureAttribute... attributes) {
    // The work is handed to the cart store's executor, so this method can return before the update
    // is written.
    factory.dataSource.cartStore().execute(() -> {
      // The id is checked when the task runs, not when it is queued. A capture with id -1 is
      // skipped, while one with id 0 or more is updated, and only the listed attributes are
      // written.
      if (capture.id() > -1) {
        dao().updateCapture(capture, attributes);
      }
    });
  }

  /**
   * Loads room configuration.
   *
   * @param project    Project.
   * @return {@code true} if the configuration was successfully loaded or is not needed, {@code false} if not found.
   */
  public final boolean loadConfiguration(final Project project) {
    // Only room projects need a stored configuration; every other environment type counts as
    // success.
    if (project.environment().type() != EnvironmentType.ROOM_3D) {
      return true;
    }
    final PropertyCache cursor = dao().queryEnvironmentRooms(project.id());
    try {
      // Only the first room row is read, and its column 0 holds the configuration id passed to
      // loadStoredConfiguration.
      if (cursor.refresh()) {
        try {
          final Optional<Configuration> result = factory.getConfigurations().loadStoredConfiguration(cursor.getLong(0));
          if (result.isPresent()) {
            project.addConfiguration(result.get());
            return true;
          }
        } catch (SQLDataException error) {
          // The configuration could not be read: reported as not loaded.
        }
      }
    } finally {
      // Runs on every exit path, including the early true return inside the try.
      cursor.load();
    }
    // Reached when there is no room row, no stored configuration for it, or its read threw
    // SQLDataException.
    return false;
  }

  /**
   * Loads server capture.
   *
   * @param project Project.
   * @return {@code true} if the server capture was loaded or is not needed, {@code false} if not.
   */
  public final boolean loadServerCapture(final Project project) {
    if (project.environment().type() != EnvironmentType.SERVER_CAPTURE) {
      return true;
    }
    // Stays absent when the query returns no row or when column 0 of that row has no value.
    Optional<Long> captureId = Optional.absent();
    final PropertyCache captureIdCursor = dao().queryPrecomputedCaptures(project.id());
    try {
      if (captureIdCursor.refresh()) {
        captureId = captureIdCursor.findLong(0);
      }
    } finally {
      captureIdCursor.load();
    }

    Optional serverCapture = Optional.absent();
    if (captureId.isPresent()) {
      // fromNullable turns a null from getCapture into absent, so an unknown id leads to false
      // instead of storing null.
      serverCapture = Optional.fromNullable(factory.getServerCaptures().getCapture(captureId.get()));
    }
    if (serverCapture.isPresent()) {
      project.environment().serverCaptures().set(serverCapture);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Loads user captures.
   *
   * @param project Project.
   * @return {@code true} if the user captures were loaded or are not needed, {@code false} if not.
   */
  public final boolean loadUserCaptures(final Project project) {
    if (project.environment().type() != EnvironmentType.USER_CAPTURE) {
      return true;
    }

    try {
      // loadCaptures throws ModelException when no valid capture is found or an update date cannot
      // be parsed; here that is reported as false instead of propagating.
      project.environment().userCaptures().add(
          loadCaptures(project, BaseCapture.CaptureType.USER, UserCaptureFactory.getInstance()));
      return true;
    } catch (ModelException error) {
      return false;
    }
  }

  /**
   * Loads the white page capture
   *
   * @param project Project.
   * @return {@code true} if the white page capture was ok, {@code false} if it was invalid.
   */
  public final boolean loadWhitePageCapture(final Project project) {
    if (project.environment().type() != EnvironmentType.WHITEPAGE_CAPTURE) {
      return true;
    }

    boolean isValid = false;
    try {
      List<WhitePageCapture> captures =
          loadCaptures(project, BaseCapture.CaptureType.WHITEPAGE, WhitePageCaptureFactory.getInstance());
      // Exactly one valid capture is accepted. With zero, loadCaptures has already thrown; with
      // two or more, isValid stays false and the stored white page capture is left unchanged.
      if (captures.size() == 1) {
        project.environment().whitePageCaptures().set(captures.get(0));
        isValid = true;
      }
    } catch (final Exception error) {
      // Any failure, including the ModelException for a project with no valid capture, clears the
      // white page captures before being rethrown. Unlike the other loaders, this one reports a
      // missing capture by throwing, not by returning false.
      project.environment().whitePageCaptures().clear();
      throw error;
    }

    return isValid;
  }

  /**
   * Builds each capture of the given type with the factory, using column 0 as its id and column 1
   * as its update date, and keeps only rows that have an original photo. Rows without one are
   * deleted together with their mask row and mask file. The returned list is never empty, because
   * an empty result throws ModelException.
   */
  private <T extends BaseCapture> List<T> loadCaptures(final Project project,
                                                       final BaseCapture.CaptureType type,
                                                       final TargetReader<Long, Optional<Date>, T> factory) {
    final List<T> captures = Lists.newArrayList();
    final PropertyCache capturesCursor = dao().queryCaptures(type, project.id());
    try {
      while (capturesCursor.refresh()) {
        T capture;
        try {
          capture = factory.read(capturesCursor.getLong(0),
                                   Optional.of(DateUtils.parse(capturesCursor.getString(1))));
        } catch (ParseException e) {
          // A single unparsable date aborts the whole load, and the outer finally still releases
          // the cursor.
          throw new ModelException("Cannot retrieve the update date for project " + project.id());
        }

        boolean isValid = true;
        // Column 3 decides validity: with an original photo, the remaining columns fill in the
        // capture; without one, the capture row is deleted.
        final Optional<File> originalPhoto = capturesCursor.findFile(3);
        if (originalPhoto.isPresent()) {
          capture.setOriginalPhoto(Optional.of(originalPhoto.get().getAbsolutePath()));
          final Optional<File> photo = capturesCursor.findFile(4);
          // The edited photo in column 4 is optional and stays absent when no file is found.
          capture.setPhoto(photo.isPresent() ? Optional.of(photo.get().getAbsolutePath()) : Optional.absent());
          // Columns 5 to 23 hold the field of view followed by six three-float vectors: the
          // current camera position, direction and up, then the original position, direction and
          // up.
          capture.setFov(capturesCursor.getFloat(5));
          capture.setCameraPosition(new FloatVector3(capturesCursor.getFloat(6), capturesCursor.getFloat(7),
                                                     capturesCursor.getFloat(8)));
          capture.setCameraDirection(new FloatVector3(capturesCursor.getFloat(9), capturesCursor.getFloat(10),
                                                      capturesCursor.getFloat(11)));
          capture.setCameraUp(new FloatVector3(capturesCursor.getFloat(12), capturesCursor.getFloat(13),
                                               capturesCursor.getFloat(14)));
          capture.setOriginalCameraPosition(new FloatVector3(capturesCursor.getFloat(15), capturesCursor.getFloat(16),
                                                             capturesCursor.getFloat(17)));
          capture.setOriginalCameraDirection(new FloatVector3(capturesCursor.getFloat(18), capturesCursor.getFloat(19),
                                                              capturesCursor.getFloat(20)));
          capture.setOriginalCameraUp(new FloatVector3(capturesCursor.getFloat(21), capturesCursor.getFloat(22),
                                                       capturesCursor.getFloat(23)));
          capture.setLines(capturesCursor.findString(24));

          // Columns 25 to 37 are read only for white page rows. The cast holds because the only
          // WHITEPAGE call passes WhitePageCaptureFactory.
          if (type == BaseCapture.CaptureType.WHITEPAGE) {
            final WhitePageCapture whitePageCapture = (WhitePageCapture) capture;
            whitePageCapture.setDetectedPage(capturesCursor.getString(25));
            whitePageCapture.setCameraInfo(
                new IntVector2(capturesCursor.getInt(26), capturesCursor.getInt(27)),
                new FloatVector2(capturesCursor.getFloat(28), capturesCursor.getFloat(29)),
                new FloatVector2(capturesCursor.getFloat(30), capturesCursor.getFloat(31)));
            final Float gravityX = capturesCursor.getNullableFloat(32);
            final Float gravityY = capturesCursor.getNullableFloat(33);
            final Float gravityZ = capturesCursor.getNullableFloat(34);
            // Gravity is kept only when all three components are non-null; a single null column,
            // such as Z, makes the whole vector absent.
            whitePageCapture.setGravity(gravityX != null && gravityY != null && gravityZ != null ?
                                        Optional.of(new FloatVector3(gravityX, gravityY, gravityZ)) : Optional.absent());
            final Float gyroX = capturesCursor.getNullableFloat(35);
            final Float gyroY = capturesCursor.getNullableFloat(36);
            final Float gyroZ = capturesCursor.getNullableFloat(37);
            // Same all-or-nothing rule for the gyroscope vector.
            whitePageCapture.setGyroscope(gyroX != null && gyroY != null && gyroZ != null ?
                                          Optional.of(new FloatVector3(gyroX, gyroY, gyroZ)) : Optional.absent());
          }
        } else {
          // The row is deleted by its column 0 id, but the loop continues so that its mask is
          // cleaned up below.
          dao().deleteCaptures(type, capturesCursor.getLong(0));
          isValid = false;
        }

        // The mask query uses the id given to the factory, so it also runs for deleted captures;
        // only its first row is looked at.
        final PropertyCache maskCursor = dao().queryMasks(type, capture.id());
        try {
          if (maskCursor.refresh()) {
            final Optional<File> maskAsImage = maskCursor.findFile(2);
            if (isValid) {
              if (maskAsImage.isPresent()) {
                capture.mask().setMask(Optional.of(maskAsImage.get().getAbsolutePath()),
                                       maskCursor.findString(3));
                capture.mask().setId(maskCursor.getLong(0));
              } else {
                // A valid capture whose mask row has no image file keeps no mask, and that mask
                // row is deleted.
                dao().deleteMasks(type, maskCursor.getLong(0));
              }
            } else {
              // deletes the associated mask
              FileCache.deleteCachedFile(maskAsImage);
              dao().deleteMasks(type, maskCursor.getLong(0));
            }
          }
        } finally {
          maskCursor.load();
        }

        if (isValid) {
          captures.add(capture);
        }
      }

      // Checked inside the try, so the cursor is still released when this throws.
      if (captures.isEmpty()) {
        throw new ModelException("Cannot find captures for project : " + project.id());
      }
    } finally {
      capturesCursor.load();
    }

    return captures;
  }

  /**
   * Retrieves all capture paths from capture form the given project (in a list of {@link File}).
   *
   * @param type      Capture type.
   * @param projectId Project id.
   * @return The list of image file paths.
   */
  public final List<File> listCaptureFiles(final BaseCapture.CaptureType type, final long projectId) {
    final List<File> files = Lists.newArrayList();
    // Mask ids come from column 2 of every photo row and are then resolved to file paths in a
    // single second query.
    final List<Long> maskIds = Lists.newArrayList();
    final PropertyCache filesCursor = dao().queryCapturePhotos(type, projectId);
    try {
      while (filesCursor.refresh()) {
        final String originalPhoto = filesCursor.getString(0);
        // Null paths are skipped, so a row adds zero, one or two photo files; two rows with both
        // photos give four files before any mask file.
        if (originalPhoto != null) {
          files.add(new File(originalPhoto));
        }
        final String photo = filesCursor.getString(1);
        if (photo != null) {
          files.add(new File(photo));
        }
        maskIds.add(filesCursor.getLong(2));
      }
    } finally {
      filesCursor.load();
    }
    // The mask query is skipped when no photo row was found, and an empty list is returned.
    if (!maskIds.isEmpty()) {
      final PropertyCache maskFilesCursor = dao().queryMaskFiles(type, maskIds);
      try {
        while (maskFilesCursor.refresh()) {
          final String maskAsImage = maskFilesCursor.getString(0);
          if (maskAsImage != null) {
            files.add(new File(maskAsImage));
          }
        }
      } finally {
        maskFilesCursor.load();
      }
    }
    return files;
  }

  /**
   * Names the groups of fields that an update may write; callers pass them to updateCapture so
   * that only those fields change.
   */
  public enum CaptureAttribute {
    CAMERA_PARAMETERS, LINES, ORIGINAL_PHOTO, PHOTO, VERTICALITY
  }
}
