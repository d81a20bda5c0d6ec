/*
 * Collects context about a failure into a Report through a fluent builder: error or warning starts
 * it with a throwable, each with... call adds formatted lines to the report's ReportData, and send
 * hands the cause and data to AppController's settings or prints the stack trace. The lists in
 * ReportData stay null until their first line is added, so sections never filled remain null
 * rather than empty. Several adders chain to others: a configuration also records its furniture,
 * and a furniture its catalog, so one call can fill three lists. The private static append helpers
 * render projects, configurations, captures, accessories and shades as lines, with blank strings
 * as spacers and French headings.
 */
package com.talrerel.osmose.core.report;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReportBuilder {
  /**
   * Level of {@link Report} following severity.
   */
  public static final class ReportLevel {
    /**
     * Numeric severity codes stored in Report.code; ERROR is 1 and WARNING is 2, the codes used by
     * error and warning.
     */
    public static final int ERROR = 1;
    public static final int WARNING = 2;

    private static final int[] levels = {
      ERROR, WARNING
    };

    /**
     * Returns a copy so callers cannot change the shared levels array.
     */
    public static int[] values() {
      return (int[]) levels.clone();
    }

    protected ReportLevel() {
      // prevent instantiation
    }
  }

  /**
   * Plain holder of the report's sections, each a list of preformatted lines; every list starts
   * null and is created by the first adder that writes to it.
   */
  public static final class ReportData {
    public List<String> catalogs;
    public List<String> furnitures;
    public List<String> categories;
    public List<String> miscLines;
    public List<String> accessories;
    public List<String> shades;
    public List<String> projects;
    public List<String> notes;
    /**
     * Number of configurations already appended by withConfiguration, so the next block gets the
     * following number.
     */
    public int configurationCount;
  }

  public static final class Report {
    /**
     * Created empty with the report and filled in place by the builder's adders.
     */
    private final ReportData data = new ReportData();
    /**
     * Chooses in send between reporting to the service and printing locally; true unless
     * withoutStackTrace is called.
     */
    private boolean sendToService;
    /** Level of the report.*/
    public final int code;
    /** Exception that will be send with the report.*/
    public final Throwable cause;
    /** Message attached to the report. */
    public String message;
    /**
     * Display time in milliseconds; the constructor sets 8000 and visibleToUser replaces it with
     * -1.
     */
    public int timeoutMs;

    private Report(final int code, final Throwable e) {
      this.code = code;
      this.cause = e;
      sendToService = true;
      timeoutMs = 8_000;
    }

    /** Sends the exception with the report data, or only prints its stack trace when sending is disabled. */
    public final void send() {
      // With no cause, send does nothing, whatever data or message was gathered.
      if (cause != null) {
        if (sendToService) {
          AppController.getSettings().reportError(cause, data);
        } else {
          cause.printStackTrace();
        }
      }
    }
  }

  /**
   * The report under construction; it is public so callers can take it after chaining and call
   * send on it.
   */
  public final Report report;

  /**
   * Creates a builder of a {@link Report} with the given level.
   *
   * @param t {@link Throwable} to report.
   */
  private ReportBuilder(final int levelCode, final Throwable t) {
    report = new Report(levelCode, t);
  }

  /**
   * Starts a builder whose report has the ERROR level; t may be null, in which case send does
   * nothing.
   */
  public static ReportBuilder error(final Throwable t) {
    return new ReportBuilder(ReportLevel.ERROR, t);
  }

  /**
   * Same as error but with the WARNING level.
   */
  public static ReportBuilder warning(final Throwable t) {
    return new ReportBuilder(ReportLevel.WARNING, t);
  }

  public final ReportBuilder withMessage(final String message) {
    report.message = message;
    return this;
  }

  /**
   * Makes send print the cause's stack trace locally instead of reporting it with the data.
   */
  public final ReportBuilder withoutStackTrace() {
    report.sendToService = false;
    return this;
  }

  /**
   * Keeps the message on screen until the user dismisses it (a timeout of -1 shows it with no end).
   */
  public final ReportBuilder visibleToUser() {
    report.timeoutMs = -1;
    return this;
  }

  /** @param catalog optional catalog */
  public final ReportBuilder withCatalog(final Catalog catalog) {
    if (catalog != null) {
      if (report.data.catalogs == null) {
        report.data.catalogs = Lists.newArrayList();
      }
      // For a catalog named Kitchen with id 5 and company 7 the line reads "Kitchen ( id:5,
      // entreprise:7)".
      final StringBuilder sb = new StringBuilder(catalog.getName());
      sb.append(" ( id:").append(catalog.getId()).append(", entreprise:").append(catalog.getCompanyId()).append(")");
      report.data.catalogs.add(sb.toString());
    }
    return this;
  }

  /** @param category optional category */
  public final ReportBuilder withCategory(final Optional<Category> category) {
    // The Optional itself must be non-null; an absent value adds nothing and leaves the list null.
    if (category.isPresent()) {
      if (report.data.categories == null) {
        report.data.categories = Lists.newArrayList();
      }

      final StringBuilder sb = new StringBuilder(20);
      if (category.isPresent()) {
        sb.append(category.get().getName()).append(" (").append(category.get().id()).append(")");
      } else {
        sb.append("Racine (-1)");
      }
      report.data.categories.add(sb.toString());
    }
    return this;
  }

  /** @param configuration optional configuration */
  public final ReportBuilder withConfiguration(final Configuration configuration) {
    if (configuration != null) {
      if (report.data.miscLines == null) {
        report.data.miscLines = Lists.newArrayList();
      }
      // The block is numbered from the current count: with two configurations already added, the
      // header reads "--- Configuration 3 ---".
      ReportBuilder.appendConfigurations(report.data.miscLines, Lists.newArrayList(configuration),
          report.data.configurationCount);
      // The helper increments only its own copy of the count, so it must be advanced here or every
      // block would get the same number.
      report.data.configurationCount++;
      // Chains on so the configuration's furniture, and through it the catalog, are also recorded;
      // a null furniture stops the chain.
      return withFurniture(configuration.furniture());
    }
    return this;
  }

  /** @param furniture optional furniture */
  public final ReportBuilder withFurniture(final Furniture furniture) {
    if (furniture != null) {
      if (report.data.furnitures == null) {
        report.data.furnitures = Lists.newArrayList();
      }
      // Line format "name (id)"; the same furniture added twice appears twice.
      report.data.furnitures.add(furniture.name() + " (" + furniture.id() + ")");
      // Records the furniture's catalog too; withCatalog ignores null.
      return withCatalog(furniture.catalog());
    }
    return this;
  }

  /** @param parts optional parts */
  public final ReportBuilder withParts(final List<FurniturePart> parts) {
    // Parts are grouped by the part instance they relate to; two parts with the same relationship
    // keep only the later one.
    final Map<PartInstance, Accessory> accessories = new HashMap<PartInstance, Accessory>();
    final Map<PartInstance, Shade> shades = new HashMap<PartInstance, Shade>();
    if (parts != null) {
      for (final FurniturePart part : parts) {
        // Matches the exact runtime class, so subclasses of Accessory or Shade and any other part
        // type are skipped; a null element throws here.
        if (part.getClass().equals(Accessory.class)) {
          accessories.put(((Accessory) part).relationship(), (Accessory) part);
        } else if (part.getClass().equals(Shade.class)) {
          shades.put(((Shade) part).relationship(), (Shade) part);
        }
      }
    }
    // Lists are created only when there is at least one line to add, so a null list or one with no
    // matching parts leaves them null.
    if (!accessories.isEmpty()) {
      if (report.data.accessories == null) {
        report.data.accessories = Lists.newArrayList();
      }
      // Lines come out in the HashMap's iteration order, not in the order of the parts list.
      appendAccessories(report.data.accessories, accessories);
    }
    if (!shades.isEmpty()) {
      if (report.data.shades == null) {
        report.data.shades = Lists.newArrayList();
      }
      appendShades(report.data.shades, shades);
    }
    return this;
  }

  /** @param note optional note */
  public final ReportBuilder withNote(final String note) {
    if (note != null) {
      if (report.data.notes == null) {
        report.data.notes = Lists.newArrayList();
      }
      // Null notes are ignored; every other note becomes one line as given.
      report.data.notes.add(note);
    }
    return this;
  }

  /** @param project optional project */
  public final ReportBuilder withProject(final Project project) {
    if (project != null) {
      if (report.data.projects == null) {
        report.data.projects = Lists.newArrayList();
      }
      // Wrapped in a one-element list to reuse the multi-project renderer; its configurations are
      // numbered from 1 regardless of configurationCount.
      ReportBuilder.appendProjects(report.data.projects, Lists.newArrayList(project));
    }
    return this;
  }

  /** @param state optional project entry */
  public final ReportBuilder withConfigurationEntry(final ProjectState state) {
    // A null state leaves the report unchanged; otherwise the project and then the resolved
    // configuration are added, and an absent configuration becomes null, which withConfiguration
    // ignores.
    return state != null ? withProject(state.project).withConfiguration(state.resolveSingleConfiguration().orNull()) : this;
  }

  /**
   * Adds accessories and the part instances they are placed on to the string list.
   *
   * @param target list to append to.
   * @param anchoredAccessories accessories by part instance.
   */
  private static void appendAccessories(final List<String> target,
                                        final Map<PartInstance, Accessory> anchoredAccessories) {
    // Each entry yields one line such as "Hinge (3) sur <anchor> (parent : 9)"; a null accessory
    // leaves only the " sur" part, a null key leaves only the name part, and both null add an
    // empty line.
    if (anchoredAccessories != null) {
      if (!anchoredAccessories.isEmpty()) {
        for (final Map.Entry<PartInstance, Accessory> entry : anchoredAccessories.entrySet()) {
          final Accessory accessory = entry.getValue();
          final PartInstance relationship = entry.getKey();
          final StringBuilder sb = new StringBuilder(30);
          if (accessory != null) {
            sb.append(accessory.name()).append(" (").append(accessory.id()).append(")");
          }
          if (relationship != null) {
            sb.append(" sur ").append(relationship.location().firstTargetAsAnchor()).append(" (parent : ")
                .append(relationship.location().parentId).append(")");
          }
          target.add(sb.toString());
        }
      }
    }
  }

  /**
   * Adds collection of configurations to the string list.
   *
   * @param target list to append to.
   * @param configurations Collection of configurations to be appended.
   * @param i number of configurations already listed, used for numbering.
   */
  private static void appendConfigurations(final List<String> target, final Collection<Configuration> configurations,
                                           int i) {
    // The count i is a by-value copy: incrementing it numbers these blocks but does not change the
    // caller's value.
    if (configurations != null) {
      if (!configurations.isEmpty()) {
        for (final Configuration configuration : configurations) {
          // Block layout: header, blank, furniture line, blank, ACCESSOIRES with one line per
          // accessory, blank, COLORIS with one line per shade, blank.
          if (configuration != null) {
            // Pre-increment makes the first header i+1, e.g. "Configuration 1" when i is 0; null
            // configurations are skipped without using a number.
            target.add("--- Configuration " + ++i + " ---");
            target.add("");
            // "Pas de meuble" marks a configuration with no furniture; otherwise the line reads
            // "Meuble : name (id)".
            final StringBuilder config = new StringBuilder("");
            if (configuration.furniture() == null) {
              config.append("Pas de meuble");
            } else {
              config.append("Meuble : ").append(configuration.furniture().name()).append(" (")
                  .append(configuration.furniture().id()).append(")");
            }
            target.add(config.toString());
            target.add("");
            target.add("ACCESSOIRES");
            ReportBuilder.appendAccessories(target, configuration.accessories());
            target.add("");
            target.add("COLORIS");
            ReportBuilder.appendShades(target, configuration.shades());
            target.add("");
          }
        }
      }
    }
  }

  /**
   * Adds collection of user captures to the string list.
   *
   * @param target list to append to.
   * @param captures collection of captures.
   */
  private static void appendCaptures(final List<String> target, final Collection<UserCapture> captures) {
    if (captures != null) {
      if (!captures.isEmpty()) {
        // Capture numbering restarts at 1 on each call and skips null captures.
        int i = 0;
        for (final UserCapture capture : captures) {
          if (capture != null) {
            target.add("--- Capture " + (++i) + " ---");
            StringBuilder caption = new StringBuilder("");
            // Each capture adds two lines: the original photo or "Pas de photo originale", then
            // the corrected photo or "Pas de photo corrigée".
            if (capture.getOriginalPhoto().isPresent()) {
              caption.append("Photo originale : ").append(capture.getOriginalPhoto().get());
            } else {
              caption.append("Pas de photo originale");
            }
            target.add(caption.toString());
            // A fresh builder keeps the corrected-photo line from carrying the original-photo
            // text.
            caption = new StringBuilder("");
            if (capture.getPhoto().isPresent()) {
              caption.append("Photo corrigée : ").append(capture.getPhoto().get());
            } else {
              caption.append("Pas de photo corrigée");
            }
            target.add(caption.toString());
          }
        }
      }
    }
  }

  /**
   * Adds collection of projects to the string list.
   *
   * @param target list to append to.
   * @param projects collection of projects.
   */
  private static void appendProjects(final List<String> target, final Collection<Project> projects) {
    if (projects != null) {
      if (!projects.isEmpty()) {
        for (final Project project : projects) {
          if (project != null) {
            // Each project starts with a blank line and its id, then a captures section and a
            // configurations section, each replaced by a single "Pas de ..." heading when empty.
            target.add("");
            target.add("Projet (ID : " + project.id() + ")");
            if (project.environment().userCaptures().isEmpty()) {
              target.add("");
              target.add("-- Pas de captures de la pièce --");
            } else {
              target.add("");
              target.add("-- Captures de la pièce --");
              ReportBuilder.appendCaptures(target, project.environment().userCaptures().all());
            }
            if (project.basicConfigurations().isEmpty()) {
              target.add("");
              target.add("-- Pas de configuration --");
            } else {
              target.add("");
              target.add("-- Configurations --");
              // Starts numbering at 0, so each project's configurations are counted from 1
              // independently of other projects.
              ReportBuilder.appendConfigurations(target, project.basicConfigurations(), 0);
            }
          }
        }
      }
    }
  }

  /**
   * Adds shades and the part instances they apply to to the string list.
   *
   * @param target list to append to.
   * @param colorizedShades shades by part instance.
   */
  private static void appendShades(final List<String> target, final Map<PartInstance, Shade> colorizedShades) {
    if (colorizedShades != null) {
      if (!colorizedShades.isEmpty()) {
        for (final Map.Entry<PartInstance, Shade> entry : colorizedShades.entrySet()) {
          final Shade shade = entry.getValue();
          final PartInstance relationship = entry.getKey();
          final StringBuilder sb = new StringBuilder(30);
          if (shade != null) {
            // Line format "name (id) parent : <parentId>"; unlike accessories no anchor is shown,
            // and null values and keys drop their part of the line in the same way.
            sb.append(shade.name()).append(" (").append(shade.id()).append(")");
          }
          if (relationship != null) {
            sb.append(" parent : ").append(relationship.location().parentId);
          }
          target.add(sb.toString());
        }
      }
    }
  }
}
