/*
 * Saves screenshot pixmaps to files whose name and folder depend on the request's ScreenshotType,
 * and returns each file with its request options. It also builds UserCapture objects whose lambda
 * saves the camera photo under the file name it is given. fillOverlay chooses an InfoText filler
 * from the settings' camera zoom level value and hands the result, or any exception, to a
 * FlowableEmitter. fillFurnitureOverlay relies on describeShades to join the opaque, rotated and
 * tag labels of each shade.
 */
package com.talrerel.osmose.core.loader;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.StringBuilder;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.ScreenshotController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.CaptureData;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.util.json.JsonWriter;
import com.talrerel.osmose.visualization.gdxengine.geometry.InfoText;
import com.talrerel.osmose.visualization.gdxengine.interfaces.CameraDirectionData;

import io.reactivex.FlowableEmitter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Saves screenshots and fills the overlays drawn on them. */
public final class Screenshots {
  private Screenshots() {}

  /**
   * Saves the pixmap of a screenshot request, then disposes it.
   *
   * @param request screenshot to save.
   * @return the saved file with the request options.
   */
  static Pair<File, ScreenshotController.ScreenshotRequest> saveScreenshot(
      final ScreenshotRequest request) throws IOException {
    final File file;
    // PROJECT screenshots use saveImage in the project screenshot directory; every other type goes
    // through saveScreenshot with an optional subdirectory.
    if (request.options.type.equals(ScreenshotType.PROJECT)) {
      file =
          AppController.getSettings()
              .saveImage(
                  request.pixmap,
                  new File(Model.files().directoryFor(DirectoryType.PROJECT_SCREENSHOT)),
                  BaseCapture.captureFileName(),
                  true);
    } else {
      Optional<String> subDirectory = Optional.absent();
      final String fileName;
      // A plain SCREENSHOT, or an automatic type without a configuration, falls back to the
      // generated capture file name; only automatic requests with a configuration reach the
      // switch.
      if (!request.options.type.equals(ScreenshotType.SCREENSHOT) && request.configuration != null) {
        switch (request.options.type) {
          case AUTOMATIC_CONFIGURATION:
            // Example: reference R, furniture id 7 and hash code 123 give R_7_123.jpg, saved
            // without a subdirectory.
            fileName =
                request.configuration.reference()
                    + "_"
                    + request.configuration.furniture().id()
                    + "_"
                    + request.configuration.hashCode()
                    + ".jpg";
            break;
          case AUTOMATIC_FURNITURE:
          case AUTOMATIC_FURNITURE_AS_CONFIGURATION:
            {
              fileName =
                  request.configuration.reference()
                      + "_"
                      + request.configuration.furniture().id()
                      + ".jpg";
              // The furniture id is both the subdirectory passed to saveScreenshot and the folder
              // created under the external screenshots directory for reference.json.
              subDirectory = Optional.of(String.valueOf(request.configuration.furniture().id()));
              final File directory =
                  new File(
                      Model.files().externalDirectoryFor(ExternalDirectoryType.SCREENSHOTS),
                      subDirectory.get());
              // mkdirs is tried only when the directory is missing, and a failed creation throws
              // before any image is saved.
              if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalArgumentException(
                    "Could not create json file directory : " + directory);
              }
              final File referenceFile = new File(directory, "reference.json");
              final JsonWriter json = new JsonWriter();
              // The JSON holds a single "reference" key with the raw furniture reference.
              json.setString("reference", request.configuration.furniture().rawReference());
              Model.files().writeStringToFile(referenceFile.getAbsolutePath(), json.build());
              break;
            }
          case AUTOMATIC_THEME:
            {
              // A configuration without a theme is saved as no_theme_0.jpg; otherwise the name is
              // name_id.jpg, so theme "Oak" with id 4 gives Oak_4.jpg.
              final Theme theme = request.configuration.themeInstance().theme().orNull();
              fileName =
                  theme == null ? "no_theme_0.jpg" : theme.name() + "_" + theme.id() + ".jpg";
              break;
            }
          case AUTOMATIC_THEME_FOR_FURNITURES:
            {
              // Same naming as AUTOMATIC_THEME, but grouped in a subdirectory named after the
              // furniture id, and no reference.json is written.
              subDirectory = Optional.of(String.valueOf(request.configuration.furniture().id()));
              final Theme theme = request.configuration.themeInstance().theme().orNull();
              fileName =
                  theme == null ? "no_theme_0.jpg" : theme.name() + "_" + theme.id() + ".jpg";
              break;
            }
          default:
            // Every current ScreenshotType is either handled above or excluded before the switch,
            // so this throws only for a type not listed here.
            throw new IllegalArgumentException("Unsuported screenshot type " + request.options.type);
        }
      } else {
        fileName = BaseCapture.captureFileName();
      }
      file = AppController.getSettings().saveScreenshot(request.pixmap, subDirectory, fileName);
    }
    // The request's pixmap is released here, so it must not be used after this call returns.
    request.pixmap.dispose();
    return new Pair<>(file, request.options);
  }

  /**
   * Creates a user capture whose image is saved under the given file name when requested.
   *
   * @param capture captured camera data and image.
   */
  static UserCapture toUserCapture(final CameraDirectionData capture) {
    // The image is saved inside the lambda passed to UserCapture.from, using the file name that
    // UserCapture supplies.
    return UserCapture.from(
        fileName -> {
          final CaptureData info = new CaptureData();
          info.position = ModelConverter.toCoreVector(capture.position);
          info.direction = ModelConverter.toCoreVector(capture.direction);
          info.up = ModelConverter.toCoreVector(capture.up);
          info.fov = capture.fov;
          info.photo =
              AppController.getSettings()
                  .saveImage(
                      capture.photo,
                      new File(Model.files().directoryFor(DirectoryType.USER_CAPTURE)),
                      fileName,
                      true)
                  .getAbsolutePath();
          // The photo pixmap is released once saved, and the returned CaptureData keeps only the
          // saved file's absolute path.
          capture.photo.dispose();
          return info;
        });
  }

  /**
   * Fills an overlay for the project, as set by the overlay kind, and emits it.
   *
   * @param project {@link Project} loaded data used.
   * @param emitter receives the filled overlay, or the error.
   */
  public static void fillOverlay(final Project project, final FlowableEmitter emitter) {
    try {
      final InfoText infoText = new InfoText();
      // The overlay kind is the settings' camera zoom level value matched against OverlayKind
      // constants. ZONE_ONE and any unknown value take the default branch and emit an InfoText
      // that nothing has filled.
      switch (AppController.getSettings().getCameraZoomLevel()) {
        case OverlayKind.ZONE_TWO:
          {
            // fillEmptyOverlay sets the heading, then visibility is switched back on. Zone 0 gets
            // the project name, the formatted last update date, and a details line only for each
            // customer or login tag that is present.
            fillEmptyOverlay(infoText);
            infoText.setVisible(true);
            infoText.addTitle(0, project.name());
            infoText.addSubtitle(DateUtils.format(project.getLastUpdateDate()));
            final Optional<LocalTag> customer =
                project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME);
            if (customer.isPresent()) {
              infoText.addDetails(
                  0,
                  Model.instance().text(Strings.SCREENSHOT_PROJECT_CUSTOMER)
                      + " "
                      + customer.get().name());
            }
            final Optional<LocalTag> login =
                project.firstTagOfCategory(LocalTag.ProjectTagCategory.USER_LOGIN);
            if (login.isPresent()) {
              infoText.addDetails(
                  0,
                  Model.instance().text(Strings.SCREENSHOT_PROJECT_LOGIN)
                      + " "
                      + login.get().name());
            }
            break;
          }
        case OverlayKind.ZONE_THREE:
          // ZONE_THREE lists configurations without themes, while ZONE_FOUR adds each
          // configuration's theme as details.
          fillProjectOverlay(infoText, project, false);
          break;
        case OverlayKind.ZONE_FOUR:
          fillProjectOverlay(infoText, project, true);
          break;
        case OverlayKind.ZONE_SIX:
          // ZONE_SIX gives a hidden overlay that carries only the heading.
          fillEmptyOverlay(infoText);
          break;
        case OverlayKind.ZONE_FIVE:
          fillFurnitureOverlay(infoText, project);
          break;
        default:
          break;
      }
      // When the subscriber has cancelled, neither onNext nor onComplete is called.
      if (!emitter.isCancelled()) {
        emitter.onNext(infoText);
        emitter.onComplete();
      }
    } catch (Exception e) {
      // Any exception raised while filling, including from settings or text lookups, goes to the
      // emitter instead of being thrown.
      emitter.onError(e);
    }
  }

  /**
   * Fill overlay zones with the project configurations (displays the furniture names and theme
   * i.e.).
   *
   * @param zones overlay zones to be filled
   * @param project {@link Project} loaded data used.
   * @param displayTheme Adds configurations themes.
   */
  public static void fillProjectOverlay(
      final InfoText zones, final Project project, final boolean displayTheme) {
    zones.setVisible(true);
    // Each basic configuration gets its own zone, starting at 0, with the furniture name as title
    // and the reference as description.
    int id = 0;
    for (final Configuration configuration : project.basicConfigurations()) {
      zones.addTitle(id, configuration.furniture().name());
      zones.addDescription(id, configuration.reference());
      if (displayTheme) {
        if (configuration.themeInstance().theme().isPresent()) {
          final Theme theme = configuration.themeInstance().theme().get();
          final StringBuilder sb = new StringBuilder(theme.name());
          // Example: theme "Oak" with reference "T12" gives "Oak (T12)", and an empty reference
          // gives just "Oak".
          if (!theme.reference().isEmpty()) {
            sb.append(" (").append(theme.reference()).append(")");
          }
          zones.addDetails(id, sb.toString());
        }
      }
      id += 1;
    }
    zones.setHeading(Model.instance().text(Strings.SCREENSHOT_OVERLAY));
  }

  /**
   * Used when options says to not add overlay to screenshot.
   *
   * @param infoText overlay zones to be filled.
   */
  public static void fillEmptyOverlay(final InfoText infoText) {
    infoText.setVisible(false);
    infoText.setHeading(Model.instance().text(Strings.SCREENSHOT_OVERLAY));
  }

  /**
   * Fill overlay zones with the project furniture details.
   *
   * @param infoText Overlayed text on video/picture.
   * @param project {@link Project} loaded data used.
   */
  private static void fillFurnitureOverlay(final InfoText infoText, final Project project) {
    // Starts from the empty overlay to get the heading, then makes the overlay visible.
    fillEmptyOverlay(infoText);
    infoText.setVisible(true);
    // id is a zone index that runs across all configurations. Example: one furniture with 2 shades
    // and 1 accessory puts the title and first shade in zone 0, the second shade in zone 1, the
    // accessory in zone 2, and ends at 4, so zone 3 stays empty before the next configuration.
    int id = 0;
    for (final Configuration configuration : project.basicConfigurations()) {
      if (configuration.hasFurniture()) {
        final Map<Long, List<Shade>> shadesByFurniture = configuration.shadesByParentId();
        infoText.addTitle(id, configuration.furniture().name());
        // Key -1 holds the furniture's own shades and instance state; accessories are looked up by
        // their relationship id.
        final List<Shade> furnitureShades = shadesByFurniture.get(-1L);
        final InstanceState furnitures = configuration.instanceState(-1L);
        if (furnitureShades != null) {
          for (final Shade shade : furnitureShades) {
            infoText.addDescription(id, shade.name());
            final Optional<String> details = describeShades(shade, furnitures);
            if (details.isPresent()) {
              infoText.addDetails(id, details.get());
            }
            id += 1;
          }
        }
        for (final Accessory accessory : configuration.accessories().values()) {
          // The accessory description reads "name : shade1, shade2". Its details join each shade's
          // describeShades text, and each of those texts already ends in ") ".
          final StringBuilder name = new StringBuilder(20);
          final StringBuilder details = new StringBuilder(30);
          name.append(accessory.name());
          final List<Shade> accessoryShades = shadesByFurniture.get(accessory.relationship().id());
          final InstanceState instanceState = configuration.instanceState(accessory.relationship().id());
          if (accessoryShades != null) {
            name.append(" : ");
            for (int i = 0; i < accessoryShades.size(); i++) {
              final Shade shade = accessoryShades.get(i);
              name.append(shade.name());
              final Optional<String> detailsString = describeShades(shade, instanceState);
              if (detailsString.isPresent()) {
                details.append(detailsString.get());
              }
              if (i < accessoryShades.size() - 1) {
                name.append(", ");
              }
            }
          }
          infoText.addDescription(id, name.toString());
          // length is the public field of the libGDX StringBuilder; details are added only when
          // some shade produced text.
          if (details.length > 0) {
            infoText.addDetails(id, details.toString());
          }
          id += 1;
        }
        // This extra step after each configuration leaves one empty zone between configurations.
        id += 1;
      }
    }
  }

  /** Describes the state and tags of a shade in text displayed on screenshots. */
  private static Optional<String> describeShades(final Shade shade, final InstanceState furnitures) {
    final Optional<String> details;
    // Tags are looked up by shade id in the tag repository.
    final List<ServerTag> tags = Repositories.tags().findTagsForTaggable(shade.id());
    // total counts the items to print, so " / " goes between items but not after the last one.
    int total = tags.size();
    // A null instance state contributes no opaque or rotated item, so only tags are counted.
    total += furnitures != null && furnitures.isOpaque() ? 1 : 0;
    total += furnitures != null && furnitures.isRotated() ? 1 : 0;
    if (total > 0) {
      final StringBuilder sb = new StringBuilder(20);
      int counter = 0;
      // Example: opaque, not rotated, with one tag "Wood": total is 2, giving "(" + opaque text +
      // " / Wood) ", including the trailing space.
      sb.append("(");
      if (furnitures != null) {
        if (furnitures.isOpaque()) {
          counter++;
          sb.append(Model.instance().text(Strings.RECAP_OPAQUE));
          if (counter < total) {
            sb.append(" / ");
          }
        }
        if (furnitures.isRotated()) {
          counter++;
          sb.append(Model.instance().text(Strings.RECAP_ROTATED));
          if (counter < total) {
            sb.append(" / ");
          }
        }
      }
      if (!tags.isEmpty()) {
        for (int i = 0; i < tags.size(); i++) {
          final ServerTag tag = tags.get(i);
          sb.append(tag.displayableFullName());
          counter++;
          if (counter < total) {
            sb.append(" / ");
          }
        }
      }
      sb.append(") ");
      details = Optional.of(sb.toString());
    } else {
      // With no tags and neither opaque nor rotated, the result is absent, and callers add no
      // details.
      details = Optional.absent();
    }
    return details;
  }

  /** Type of screenshot. */
  public enum ScreenshotType {
    /**
     * Only the five AUTOMATIC_ types report isAutomatic true.
     */
    AUTOMATIC_CONFIGURATION(true),
    AUTOMATIC_FURNITURE(true),
    AUTOMATIC_FURNITURE_AS_CONFIGURATION(true),
    AUTOMATIC_THEME(true),
    AUTOMATIC_THEME_FOR_FURNITURES(true),
    PROJECT(false),
    SCREENSHOT(false);

    private final boolean isAutomatic;

    ScreenshotType(final boolean automatic) {
      isAutomatic = automatic;
    }

    public final boolean isAutomatic() {
      return isAutomatic;
    }
  }

  /** Kinds of overlay drawn on screenshots. */
  public final static class OverlayKind {
    /**
     * These values are compared with the camera zoom level in fillOverlay, where ZONE_ONE has no
     * case of its own.
     */
    public static final int ZONE_ONE = 1;
    public static final int ZONE_TWO = 2;
    public static final int ZONE_THREE = 3;
    public static final int ZONE_FOUR = 4;
    public static final int ZONE_FIVE = 5;
    public static final int ZONE_SIX = 6;
    private static final int[] KINDS =
        new int[] {ZONE_ONE, ZONE_TWO, ZONE_THREE, ZONE_FOUR, ZONE_FIVE, ZONE_SIX};

    public static int[] getKinds() {
      // A clone is returned, so callers cannot change the shared array.
      return KINDS.clone();
    }

    protected OverlayKind() {

    }
  }

  /**
   * Carries one screenshot to saveScreenshot. The pixmap is fixed at construction, configuration
   * may be null, and the type in options decides the file name and folder.
   */
  public final static class ScreenshotRequest {
    public Configuration configuration;

    public ScreenshotController.ScreenshotRequest options =
        new ScreenshotController.ScreenshotRequest();

    /**
     * Private, yet saveScreenshot reads and disposes it, since the enclosing class can access the
     * members of its nested class.
     */
    private final Pixmap pixmap;

    public ScreenshotRequest(final Pixmap requestedPixmap) {
      this.pixmap = requestedPixmap;
    }
  }
}
