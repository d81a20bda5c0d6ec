/*
 * Runs the white-page calibration flow: the user photographs a blank sheet, its four corners are
 * found automatically or placed by hand, and a camera pose computed from them is saved as a
 * capture. Mode changes through start, suspend and resume decide whether the shared detector
 * singleton is held and whether gravity and gyroscope sensors are subscribed. hide snapshots the
 * sensors, showPhoto moves that snapshot and the camera data into the draft, detectPoints loads
 * the draft into the detector's pose estimator and fills points, and saveCapture turns points into
 * a WhitePageCapture. detectPoints, clear, showLines and saveCapture need library to be set, which
 * start does only in WHITEPAGE_EDITOR mode.
 */
package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.calibration.pose.CameraParameters;
import com.talrerel.detection.BlanksheetDetector;
import com.talrerel.detection.PoseResult;
import com.talrerel.sheet.detect.PaperDetector;
import com.talrerel.calibration.pose.PoseEstimation;
import com.talrerel.vision.errors.CalibrationException;
import com.talrerel.calibration.pose.VerticalAlignmentEstimator;
import com.talrerel.ar.errors.DetectionException;
import com.talrerel.geometry.Point3;
import com.talrerel.image.BandedImage;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener.UiAction;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.configurator.model.ArStateMachine.ViewState;
import com.talrerel.osmose.core.configurator.model.LoadingStateTracker.LoadingState;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.geometry.CaptureParameters;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.IntVector2;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.WhitePageCaptures;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;
import com.talrerel.osmose.tracking2.SensorListener;
import com.talrerel.osmose.tracking2.SensorTracker;
import com.talrerel.osmose.tracking.sensor.SensorFusion;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.UndoHistory;

import org.ejml.data.DenseMatrix64F;

import java.io.File;
import java.util.List;

public final class WhitePageController extends BaseCorrectionHandler
    implements CaptureDisplay {
  /**
   * Detector singleton taken in start only for WHITEPAGE_EDITOR mode; null in every other mode and
   * after disposeLibrary, in which case ensureLibrary throws.
   */
  BlanksheetDetector library;
  /**
   * Photo, camera and sensor data being edited; loadCapture sets it from the project when the mode
   * displays drafts and nulls it otherwise, which showLines checks before accepting corners.
   */
  WhitePageDraft draft;

  // Tracking.
  private final SensorFusion sensors = new SensorFusion();
  /**
   * Sensor snapshots taken by hide just before a photo and moved into the draft by showPhoto,
   * which then resets both to absent.
   */
  private Optional<FloatVector3> gravity = Optional.absent();
  private Optional<FloatVector3> gyroscope = Optional.absent();
  /**
   * Capture loaded from the project; an id of zero or more means it is already saved. saveCapture
   * either updates it or builds a new one, then resets it to absent.
   */
  Optional<WhitePageCapture> capture = Optional.absent();
  /**
   * Latest corners in detector coordinates, paired with the serialized image-space corners; set by
   * storePoints, read by saveCapture, and reset after a save and on disposal. WHITEPAGE_VALIDATE
   * does nothing while this is absent.
   */
  Optional<Pair<Point3[], String>> points = Optional.absent();

  /**
   * Acquires or releases the detector for the current mode, then loads the project's capture and
   * draft without preloading the photo, then starts or stops the sensors.
   */
  public final void start() {
    final Mode3d mode3d = context.state.mode;
    if (mode3d.equals(Mode3d.WHITEPAGE_EDITOR)) {
      library = BlanksheetDetector.getInstance();
      final Vector2 pageSizeCentimeters =
          AppController.getSettings().getPageSize();
      // The page size vector is passed y first, then x.
      library.setPageSize(
          pageSizeCentimeters.y, pageSizeCentimeters.x);
    } else {
      disposeLibrary();
    }

    loadCapture(context.state.currentState, false);
    updateSensors(mode3d, false);
  }

  public final void suspend() {
    updateSensors(context.state.mode, true);
  }

  public final void resume() {
    updateSensors(context.state.mode, false);
  }

  /**
   * Sensors run only when not suspended and in WHITEPAGE_CAMERA mode; for example suspend in
   * camera mode clears the fusion state and resume subscribes again.
   */
  private void updateSensors(final Mode3d mode3d, final boolean suspend) {
    if (suspend || !mode3d.equals(Mode3d.WHITEPAGE_CAMERA)) {
      sensors.clearState();
    } else {
      sensors.setState(WhitePageController::subscribeSensors);
    }
  }

  /**
   * Passed as a method reference to the fusion state; asks the settings for a tracker that feeds
   * gravity and gyroscope readings to the given listener.
   */
  static SensorTracker subscribeSensors(final SensorListener consumer) {
    return AppController.getSettings()
        .resolveAccessories(
            consumer,
            SensorListener.SensorType.GRAVITY,
            SensorListener.SensorType.GYROSCOPE);
  }

  @Override
  public final void onRelease() {
    disposeLibrary();
  }

  @Override
  public final boolean handleEvent(final UiAction event) {
    boolean eventProcessed = true;

    switch (event) {
      case WHITEPAGE_VALIDATE:
        if (points.isPresent()) {
          // When the detector marks the perspective as ambiguous, a warning with a localized
          // message is reported and no save is started.
          if (library.ambiguous) {
            AppController.getSettings()
                .onReport(
                    ReportBuilder.warning(
                            new IllegalStateException(
                                "Could not find page : "
                                    + "perspective is ambiguous."))
                        .withMessage(
                            Model.instance()
                                .text(
                                    Strings.ERROR_WHITE_PAGE_DETECTION_AMBIGUOUS))
                        .withoutStackTrace()
                        .report);
          } else {
            // Saving runs on the IO scheduler under a fixed subscription key; failures other than
            // those caught in saveCapture reach ErrorConsumer.
            context.subscriptions.replace(
                "WhitePage capture saving",
                io.reactivex.Completable.fromAction(this::saveCapture).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> { }, ErrorConsumer.getInstance()));
          }
        }
        break;
      case WHITEPAGE_OPEN_CAMERA:
        if (AppController.getSettings().isCameraAvailable()) {
          context.setMode(Mode3d.WHITEPAGE_CAMERA);
        }
        break;
      case WHITEPAGE_CANCEL:
        // validate returns false only for a never-saved project with no configurations and no
        // saved capture; that case falls back to VIEWER mode and reports the event as not
        // consumed.
        eventProcessed = validate();
        if (!eventProcessed) {
          context.setMode(Mode3d.VIEWER);
        }
        break;
      case WHITEPAGE_TAKE_PHOTO:
        // Only starts the photo loading state, and only in camera mode; the caller always gets
        // false.
        eventProcessed = false;
        if (context.state.mode.equals(Mode3d.WHITEPAGE_CAMERA)) {
          context.dialogs.startState(
              LoadingState.WHITE_PAGE_PHOTO, Optional.absent());
        }
        break;
      case WHITEPAGE_BEGIN:
        // From the frozen capture view, switches to the editor and reloads a duplicated state
        // whose draft is overwritten with the saved capture's data, so the user edits that
        // capture.
        if (context.state.mode == Mode3d.FREEZE_WHITE_PAGE) {
          context.setMode(Mode3d.WHITEPAGE_EDITOR);
          final ProjectState state =
              context.state.currentState.duplicate();

          final Optional<WhitePageCapture> capture =
              state
                  .project
                  .environment()
                  .whitePageCaptures()
                  .capture();

          if (capture.isPresent()) {
            state
                .project
                .environment()
                .whitePageDraft()
                .overrideWithCaptureData(capture.get());
          }

          state
              .project
              .environment()
              .setType(EnvironmentType.WHITEPAGE_DRAFT);
          state.loadMode = ProjectState.LoadMode.UPDATE_CAPTURE;
          context.loadState(state);
        }
        break;
      default:
        break;
    }

    return eventProcessed;
  }

  @Override
  public final boolean validate() {
    boolean success = false;
    final ProjectState projectState = context.state.currentState;

    // Negative ids mark captures that were never saved, so only saved captures are reopened.
    if (capture.isPresent() && capture.get().id() >= 0) {
      // Open the saved WhitePagecapture.
      showWhitePage(capture.get());
      success = true;

    } else if (!projectState.isSaved()
        && projectState.project.allConfigurations().isEmpty()) {
      // The project has never been saved.
      success = false;
    } else {
      context.setMode(Mode3d.VIEWER);
      success = true;
    }

    return success;
  }

  @Override
  public final void hide() {
    gravity = Optional.absent();
    gyroscope = Optional.absent();

    if (sensors.hasAcceleration()) {
      // The first three matrix entries are taken as the x, y and z components and narrowed to
      // float.
      final DenseMatrix64F gravityMatrix =
          sensors.getGravity().getMatrix();
      final FloatVector3 gravityVector =
          new FloatVector3(
              (float) gravityMatrix.get(0),
              (float) gravityMatrix.get(1),
              (float) gravityMatrix.get(2));
      gravity = Optional.of(gravityVector);
    }

    if (sensors.hasGyroscope()) {
      final DenseMatrix64F gyroscopeMatrix =
          sensors.getGyroscope().getMatrix();
      final FloatVector3 gyroscopeVector =
          new FloatVector3(
              (float) gyroscopeMatrix.get(0),
              (float) gyroscopeMatrix.get(1),
              (float) gyroscopeMatrix.get(2));
      gyroscope = Optional.of(gyroscopeVector);
    }
  }

  @Override
  public final void showPhoto(
      final File localPhoto,
      final IntVector2 maxResolution,
      final FloatVector2 focalLength,
      final FloatVector2 sensorSize) {
    draft.setPhoto(localPhoto.getAbsolutePath());
    draft.setCameraInfo(maxResolution, focalLength, sensorSize);
    draft.setSensorInfo(gravity, gyroscope);
    gravity = Optional.absent();
    gyroscope = Optional.absent();
    context.dialogs.endState(LoadingState.WHITE_PAGE_PHOTO);
    final ProjectState current = context.state.currentState.duplicate();
    draft.copyIn(current.project.environment().whitePageDraft());
    current.project.environment().setType(EnvironmentType.WHITEPAGE_DRAFT);
    current.loadMode = ProjectState.LoadMode.UPDATE_CAPTURE;
    context.loadState(current);
  }

  @Override
  public final void showOverlay(final ProjectState projectState) {
    loadCapture(projectState, true);
  }

  @Override
  public final void detectPoints(final Vector2 photoSize) {
    Point3 orientation = null;
    ensureLibrary();
    // With a detector image 1000 pixels high and a photo 800 high, height is 999 and top is 999 -
    // 800 = 199, the offset passed to detectCorners.
    final int height = library.blankImage.getHeight() - 1;
    final int width = (int) photoSize.x;
    final int imageHeight = (int) photoSize.y;
    final int top = (height - imageHeight);
    try {
      context.dialogs.startProcessing(true);

      final float focalX = draft.focalLength().x;
      final float focalY = draft.focalLength().y;
      if (library.debug) {
        System.out.println(
            String.format(
                "#--- Focal length: (%f, %f)",
                Float.valueOf(focalX),
                Float.valueOf(focalY)));
      }
      library.poseEstimator.cameraParameters.focalLength.setXY(focalX, focalY);

      final float sensorX = draft.sensorSize().x;
      final float sensorY = draft.sensorSize().y;
      if (library.debug) {
        System.out.println(
            String.format(
                "#--- Sensor size: (%f, %f)",
                Float.valueOf(sensorX),
                Float.valueOf(sensorY)));
      }
      library.poseEstimator.cameraParameters.sensorSize.setXY(sensorX, sensorY);

      final Point3 deviceGravity = toCameraVector(draft.gravity());
      final Point3 normalizedGravity;
      if (deviceGravity != null) {
        // Only the y sign is flipped; the vector is normalized on a separate copy, so (0, 9.8, 0)
        // becomes (0, -9.8, 0) here and (0, -1, 0) after normalization.
        deviceGravity.y = -deviceGravity.y;
        if (library.debug) {
          System.out.println(
              String.format(
                  "#--- Setting gravity vector to (%f,%f,%f)",
                  Float.valueOf(deviceGravity.x),
                  Float.valueOf(deviceGravity.y),
                  Float.valueOf(deviceGravity.z)));
        }
        normalizedGravity =
            new Point3(deviceGravity.x, deviceGravity.y, deviceGravity.z);
        normalizedGravity.normalize();
        if (library.debug) {
          System.out.println(
              "#--- | Normalized to " + normalizedGravity.toString());
        }
      } else {
        // Without gravity the estimator's gravity becomes null, which makes saveCapture skip the
        // gravity constraint.
        normalizedGravity = null;
      }
      library.poseEstimator.gravity = normalizedGravity;

      final Point3 deviceOrientation = toCameraVector(draft.gyroscope());
      if (deviceOrientation != null) {
        orientation =
            new Point3(
                deviceOrientation.x, deviceOrientation.y, deviceOrientation.z);
        if (library.debug) {
          System.out.println(
              "#--- Setting device orientation to " + orientation);
        }
      }
      // Assigned on every call, so a missing gyroscope reading clears any orientation left from an
      // earlier detection.
      library.poseEstimator.deviceOrientation = orientation;

      final int maxWidth = draft.maxCameraResolution().x;
      final int maxHeight = draft.maxCameraResolution().y;
      if (library.debug) {
        System.out.println(
            String.format(
                "#--- Camera max resolution: %d x %d)",
                Integer.valueOf(maxWidth),
                Integer.valueOf(maxHeight)));
      }
      library.poseEstimator.cameraParameters.maxResolution.setXY(
          maxWidth, maxHeight);

      final Point3[] corners =
          library.detectCorners(width, top);
      storePoints(corners, true);
    } catch (final Exception e) {
      // Errors are reported unless the exception's class is exactly DetectionException and clear
      // has set the cancel flag; a subclass of DetectionException is still reported after a
      // cancel, because the classes are compared directly.
      if (e.getClass() != DetectionException.class
          || !library.detector.cancelled) {
        AppController.getSettings()
            .onReport(
                ReportBuilder.warning(e)
                    .withMessage(
                        Model.instance()
                            .text(Strings.ERROR_WHITE_PAGE_DETECTION))
                    .withoutStackTrace()
                    .report);
      }
    } finally {
      // The cancelable processing state ends whether detection succeeded, failed or was cancelled.
      context.dialogs.endState(LoadingState.PROCESSING_CANCELABLE);
    }
  }

  @Override
  public final void clear() {
    ensureLibrary();
    final PaperDetector detector = library.detector;
    detector.cancelled = true;
    if (detector.currentStrategy != -1) {
      detector.strategies[detector.currentStrategy].cancelled = true;
    }
  }

  @Override
  public final void showLines(final List<Vector2> corners) {
    final boolean showLines = draft != null;
    if (showLines && corners.size() == 4) {
      ensureLibrary();
      final Point3[] coordinates = new Point3[4];
      for (int i = 0; i < corners.size() && i < 4; i++) {
        final Vector2 point = corners.get(i);
        coordinates[i] =
            new Point3(
                point.x,
                library.blankImage.getHeight() - point.y - 1,
                0);
      }

      // The label is not updated here, unlike after automatic detection.
      storePoints(coordinates, false);
    }
  }

  /**
   * Runs on the IO thread; builds a pose from the stored corners and the page's world corners,
   * writes it into the existing or a new capture, then saves or reopens that capture.
   */
  void saveCapture() {
    if (points.isPresent()) {
      try {
        context.dialogs.startSaving();
        if (points.isPresent()) {
          ensureLibrary();
          final Point3[] corners = points.get().first;
          final String detectedPage = points.get().second;
          final BlanksheetDetector current = library;
          if (corners == null) {
            throw new NullPointerException(
                "the camera pose estimation require points (null given)");
          }
          if (corners.length != 4) {
            throw new NullPointerException(
                "the camera pose estimation require exactly 4 points to work)");
          }
          final PoseEstimation estimator = current.poseEstimator;
          final Point3[] pageCorners = current.worldCorners;
          if (corners.length != 4 || pageCorners.length != 4) {
            throw new Error("Number of points must be 4");
          }
          // Reset to the base pose before choosing a strategy. A strategy wraps the current pose
          // or sets its gravity constraint, so without this reset every save would keep the
          // previous save's strategy.
          estimator.pose = estimator.basePose;
          estimator.pose.reset();
          if (BlanksheetDetector.getInstance().debug) {
            System.out.println(
                "#--- Force using gravity : "
                    + (estimator.forceGravity ? "YES" : "NO"));
            System.out.println("#--- G = " + estimator.gravity);
          }
          if (estimator.vanishingCorners == null) {
            // Created lazily so the vanishing-point estimator below always receives an array of
            // four slots.
            estimator.vanishingCorners = new Point3[4];
          }
          // Pick the pose strategy from the available sensor data.
          if (estimator.gravity != null && estimator.forceGravity) {
            if (BlanksheetDetector.getInstance().debug) {
              System.out.println(
                  "#--- Using CameraPose_WithGravity: " + estimator.gravity);
            }
            estimator.pose.setConstraint(estimator.gravity);
          } else if (estimator.vanishingPoint != null) {
            if (BlanksheetDetector.getInstance().debug) {
              System.out.println(
                  "#--- Using CameraPose_WithVanishingPoint: "
                      + estimator.vanishingPoint);
            }
            estimator.pose =
                new VerticalAlignmentEstimator(
                    estimator.pose,
                    estimator.vanishingPoint,
                    estimator.searchWindow,
                    estimator.vanishingCorners);
          } else if (BlanksheetDetector.getInstance().debug) {
            System.out.println("#--- Using CameraPose_Base");
          }
          if (BlanksheetDetector.getInstance().debug) {
            System.out.println("#--- | " + estimator.pose);
          }
          final CameraParameters parameters = estimator.cameraParameters;
          final Point3 resolution = parameters.maxResolution;
          final int resolutionWidth = (int) resolution.x;
          final int resolutionHeight = (int) resolution.y;
          // Converts focal length to pixels: 4000 pixels wide, a focal length of 4.0 and a sensor
          // width of 6.4 give 4000 × 4.0 / 6.4 = 2500.
          final float focalX =
              resolutionWidth * parameters.focalLength.x / parameters.sensorSize.x;
          final float focalY =
              resolutionHeight * parameters.focalLength.y / parameters.sensorSize.y;
          estimator.pose.setFocalLength(focalX, focalY);
          final Point3 maxResolution = estimator.cameraParameters.maxResolution;
          estimator.pose.setImageSize(
              (int) maxResolution.x, (int) maxResolution.y);
          if (BlanksheetDetector.getInstance().debug) {
            System.out.println(
                "#--- Camera Parameters " + estimator.cameraParameters);
          }
          // Fits the pose from image corners to page corners; the result is read right after, and
          // poseComputed marks it current.
          estimator.pose.estimate(corners, pageCorners);
          current.poseComputed = true;
          final PoseResult camera = current.poseEstimator.pose.getResult();
          if (current.debug) {
            System.out.println("#--- Camera:");
            final Point3 upVector = camera.up;
            System.out.println(
                String.format(
                    "#--- Up        : (%4.2f,%4.2f,%4.2f)",
                    Float.valueOf(upVector.x),
                    Float.valueOf(upVector.y),
                    Float.valueOf(upVector.z)));
            final Point3 positionVector = camera.position;
            System.out.println(
                String.format(
                    "#--- Position  : (%4.2f,%4.2f,%4.2f)",
                    Float.valueOf(positionVector.x),
                    Float.valueOf(positionVector.y),
                    Float.valueOf(positionVector.z)));
            final Point3 directionVector = camera.viewDirection;
            System.out.println(
                String.format(
                    "#--- Direction : (%4.2f,%4.2f,%4.2f)",
                    Float.valueOf(directionVector.x),
                    Float.valueOf(directionVector.y),
                    Float.valueOf(directionVector.z)));
            System.out.println("#---");
          }
          final FloatVector3 position =
              new FloatVector3(camera.position.x, camera.position.y, camera.position.z);
          final FloatVector3 direction =
              new FloatVector3(camera.viewDirection.x, camera.viewDirection.y, camera.viewDirection.z);
          final FloatVector3 up =
              new FloatVector3(camera.up.x, camera.up.y, camera.up.z);
          if (capture.isPresent()) {
            // The photo and camera data are refreshed only when the draft's photo differs from the
            // capture's photo; the new copy goes into the user capture folder, and the old path is
            // recorded for deletion.
            if (!capture.get().getOriginalPhoto().equals(draft.mainPhoto())) {
              final String absolutePath =
                  new File(
                          Model.files().directoryFor(DirectoryType.USER_CAPTURE),
                          BaseCapture.captureFileName())
                      .getAbsolutePath();
              final Optional<String> originalPhoto =
                  capture.get().getOriginalPhoto();
              capture
                  .get()
                  .setOriginalPhoto(
                      Model.files()
                          .updateUniqueFile(
                              Optional.absent(), draft.mainPhoto(), absolutePath));
              capture.get().setPhotoToDelete(originalPhoto);
              capture
                  .get()
                  .setCameraInfo(
                      draft.maxCameraResolution(),
                      draft.focalLength(),
                      draft.sensorSize());
              capture.get().setGravity(draft.gravity());
              capture.get().setGyroscope(draft.gyroscope());
              capture.get().setFov(computeFov());
            }
            // The pose and detected page are updated on every save, and the original values are
            // set equal to the current ones.
            capture.get().setDetectedPage(detectedPage);
            capture.get().setCameraPosition(position);
            capture.get().setOriginalCameraPosition(position);
            capture.get().setCameraDirection(direction);
            capture.get().setOriginalCameraDirection(direction);
            capture.get().setCameraUp(up);
            capture.get().setOriginalCameraUp(up);
          } else {
            // A new capture is built through a factory that supplies the file name; the photo is
            // copied into the user capture folder, and orNull leaves the photo null if no file
            // path comes back.
            capture =
                Optional.of(
                    WhitePageCapture.from(
                        fileName -> {
                          final CaptureParameters captureParameters =
                              new CaptureParameters();
                          captureParameters.detectedPage = detectedPage;
                          captureParameters.gravity = draft.gravity();
                          captureParameters.gyroscope = draft.gyroscope();
                          captureParameters.position = position;
                          captureParameters.direction = direction;
                          captureParameters.up = up;
                          captureParameters.fov = computeFov();
                          captureParameters.maxResolution =
                              draft.maxCameraResolution();
                          captureParameters.focalLength = draft.focalLength();
                          captureParameters.sensorSize = draft.sensorSize();
                          captureParameters.photo =
                              Model.files()
                                  .updateUniqueFile(
                                      Optional.absent(),
                                      draft.mainPhoto(),
                                      new File(
                                              Model.files().directoryFor(
                                                  DirectoryType.USER_CAPTURE),
                                              fileName)
                                          .getAbsolutePath())
                                  .orNull();
                          return captureParameters;
                        }));
          }
        }
        // Both capture and points are cleared before saving, so the next editing session starts
        // from the project again.
        final WhitePageCapture savedCapture = capture.get();
        capture = Optional.absent();
        points = Optional.absent();
        // An unsaved capture goes through the view state service, which hands back the project to
        // load; a saved one is shown directly.
        if (savedCapture.id() < 0L) {
          AppController.getViewStateService()
              .saveWhitePageCapture(
                  context.state.currentState,
                  savedCapture,
                  project ->
                      context.loadProject(project));
        } else {
          showWhitePage(savedCapture);
        }
      } catch (final CalibrationException e) {
        AppController.getSettings()
            .onReport(
                ReportBuilder.warning(e)
                    .withMessage(
                        Model.instance()
                            .text(Strings.ERROR_WHITE_PAGE_DETECTION))
                    .withoutStackTrace()
                    .report);
      } finally {
        // The saving state ends on every path, including exceptions not caught above.
        context.dialogs.endState(LoadingState.SAVING);
      }
    }
  }

  /**
   * Reports an error with neither the localized message nor the withoutStackTrace call used
   * elsewhere in this class.
   */
  static void reportError(final Throwable error) {
    AppController.getSettings().onReport(ReportBuilder.warning(error).report);
  }

  /**
   * Converts detector coordinates back to image space with the same y flip as showLines, so
   * hand-placed corners serialize to the values the user gave.
   */
  private void storePoints(
      final Point3[] coordinates, final boolean save) {
    final List<Vector2> corners = Lists.newArrayListWithCapacity(4);
    for (final Point3 point : coordinates) {
      corners.add(
          new Vector2(point.x, library.blankImage.getHeight() - point.y - 1));
    }
    points =
        Optional.of(
            new Pair<>(coordinates, UndoHistory.serialize(corners, 0)));

    if (save) {
      // The label shows the serialized corners only after automatic detection.
      EngineCommands.setLabelText(points.get().second);
    }

    // Advances the view state from step one to step two of white-page editing, only when the
    // pricing service is resumed and still at step one.
    if (AppController.getPricingService().isResumed()
        && AppController.getPricingService()
            .getState()
            .loadingState
            .equals(ViewState.WHITE_PAGE_EDITION_STEP1)) {
      context.cameraState.setViewState(ViewState.WHITE_PAGE_EDITION_STEP2);
    }
  }

  /**
   * Vertical field of view in degrees, 2 × atan(sensorY / 2 / focalY): a sensor 4.8 high and a
   * focal length of 4.0 give 2 × atan(0.6) ≈ 61.9. When both are zero the division yields NaN, and
   * 40 is returned.
   */
  float computeFov() {
    final double phi =
        Math.atan(
            draft.sensorSize().y / 2f / draft.focalLength().y);
    final float degrees = (float) Math.toDegrees(2d * phi);
    return Float.isNaN(degrees) ? 40f : degrees;
  }

  // Utility functions.
  private static Point3 toCameraVector(
      final Optional<FloatVector3> vector) {
    Point3 result = null;
    if (vector.isPresent()) {
      final FloatVector3 data = vector.get();
      result = new Point3(data.x, data.y, data.z);
    }
    return result;
  }

  @Override
  public final void showWhitePage(final WhitePageCapture capture) {
    context.state.frozen = true;

    context.setMode(Mode3d.FREEZE_WHITE_PAGE);
    final ProjectState state = context.state.currentState.duplicate();
    final WhitePageCaptures previousCaptures = new WhitePageCaptures();
    state.project.environment().whitePageCaptures().copyIn(previousCaptures);
    previousCaptures.merge(Optional.of(capture));

    // Project reset.
    state.project.clear();
    state.project.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
    state.loadMode = ProjectState.LoadMode.UPDATE_CAPTURE;
    state.project.environment().whitePageCaptures().set(capture);
    context.loadState(state);
  }

  /**
   * Guard for every method that touches the detector; a missing library means start did not run in
   * editor mode or the library was disposed.
   */
  void ensureLibrary() {
    if (library == null) {
      throw new IllegalStateException(
          "The white page library is not created !");
    }
  }

  private void loadCapture(
      final ProjectState state, final boolean loadReferences) {
    // Outside modes that display drafts, the capture and draft are dropped so later calls see no
    // draft.
    if (context.state.mode.displayWhitepageDrafts()) {
      capture = state.project.environment().whitePageCaptures().capture();
      draft = state.project.environment().whitePageDraft();
      // The photo is decoded only when references are requested, the mode is WHITEPAGE_EDITOR and
      // the draft is not empty.
      final boolean preloadPhoto =
          loadReferences
              && context.state.mode.equals(Mode3d.WHITEPAGE_EDITOR)
              && !draft.isEmpty();
      if (preloadPhoto) {
        ensureLibrary();
        final long startMillis = System.currentTimeMillis();
        final File file =
            new File(draft.mainPhoto().get());
        final Pixmap pixmap = new Pixmap(new FileHandle(file));
        final int imageHeight = pixmap.getHeight();
        final int imageWidth = pixmap.getWidth();
        final BandedImage image =
            new BandedImage(imageWidth, imageHeight);
        // The boolean tells splitBands whether the pixel buffer is in RGBA8888 format.
        image.splitBands(
            pixmap.getPixels(),
            pixmap.getFormat().equals(Pixmap.Format.RGBA8888));
        // This timing line is printed whether or not debug output is on.
        System.out.println(
            "WHITEPAGE Photo preloaded : "
                + (System.currentTimeMillis() - startMillis)
                + " ms");
        EngineCommands.setTexture(pixmap);
        final BlanksheetDetector current = library;
        if (current.debug) {
          System.out.println(
              "#--- Setting image [size="
                  + image.getWidth()
                  + " x "
                  + image.getHeight()
                  + "]");
        }
        // The detector's image size, image and bands all come from this photo, so corner detection
        // and the y flips use its height.
        current.poseEstimator.cameraParameters.imageSize.setXY(
            image.getWidth(), image.getHeight());
        final PaperDetector detector = current.detector;
        current.blankImage = image;
        detector.bands = image.bands;
        // The trace argument array is built but not used.
        (new Object[1])[0] = detector.bands;
        PaperDetector.trace("image");
        if (BlanksheetDetector.getInstance().debug) {
          (new Object[1])[0] = detector.luminance;
          PaperDetector.trace("lumi");
        }
        // Reset so a pose from an earlier photo is not treated as belonging to this one.
        current.poseComputed = false;
        if (library.debug) {
          System.out.println(
              "WHITEPAGE Photo loaded : "
                  + (System.currentTimeMillis() - startMillis)
                  + " ms");
        }
      }
    } else {
      capture = Optional.absent();
      draft = null;
    }
  }

  /**
   * Nulls the detector's buffers, strategies and estimator state and clears the static singleton
   * field; library and points are reset even when no library was held, since the points refer to
   * the released image.
   */
  private void disposeLibrary() {
    if (library != null) {
      final BlanksheetDetector current = library;
      if (current.debug) {
        System.out.println("#--- [ BlanksheetAR : dispose() ]");
      }
      if (current.cache != null) {
        current.cache.clear();
      }
      if (current.detector != null) {
        final PaperDetector detector = current.detector;
        if (detector.strategies != null) {
          for (int i = 0; i < detector.strategies.length; i++) {
            detector.strategies[i] = null;
          }
          detector.strategies = null;
        }
        if (detector.segmentation != null) {
          detector.segmentation = null;
        }
        if (detector.gradX != null) {
          detector.gradX = null;
        }
        if (detector.bands != null) {
          detector.bands = null;
        }
        if (detector.luminance != null) {
          detector.luminance = null;
        }
        if (detector.image != null) {
          detector.image = null;
        }
        if (detector.corners != null) {
          detector.corners = null;
        }
        detector.points.clear();
        detector.points = null;
      }
      if (current.poseEstimator != null) {
        final PoseEstimation estimator = current.poseEstimator;
        estimator.pose.dispose();
        estimator.pose = null;
        estimator.basePose = null;
        estimator.cameraParameters = null;
        estimator.gravity = null;
        estimator.deviceOrientation = null;
      }
      current.worldCorners = null;
      current.pageSize = null;
      BlanksheetDetector.instance = null;
    }
    library = null;
    points = Optional.absent();
  }
}
