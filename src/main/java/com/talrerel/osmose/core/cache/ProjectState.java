package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Furniture;

import java.io.Serializable;
import java.util.List;

/** State of the loaded project and of its selected configurations. */
public final class ProjectState implements Serializable {
  /** Loaded project. */
  public final Project project = new Project();

  /**
   * Filled separately from configurationIds; resolveConfigurations reads only the ids, and reset
   * clears both lists.
   */
  public final List<Configuration> configurations = Lists.newArrayList();

  /** Ids of the selected configurations. */
  public final List<Long> configurationIds = Lists.newArrayList();

  /** Set back to true on reset. */
  public boolean isFresh = true;

  /** How configurations are loaded. */
  public LoadMode loadMode = LoadMode.CLEAN_LOAD_CONFIG;

  /** Current 3d view mode. */
  public Optional<Mode3d> mode3d = Optional.absent();

  /** Copy project information into target. */
  public final void copyInto(final ProjectState target) {
    // The configurations added to the target are the same objects as here, so a change made
    // through one state shows in the other.
    this.project.copyIn(target.project);
    // Target lists are cleared first, so the copy replaces their content instead of appending to
    // it.
    target.configurationIds.clear();
    target.configurationIds.addAll(this.configurationIds);
    target.isFresh = this.isFresh;
    target.loadMode = this.loadMode;
    target.mode3d = this.mode3d;
    target.configurations.clear();
    target.configurations.addAll(this.configurations);
  }

  /** Returns a copy of this instance. */
  public final ProjectState duplicate() {
    final ProjectState copy = new ProjectState();
    this.copyInto(copy);
    return copy;
  }

  /** Returns a copy of this state with a {@link ProjectSummary} applied to its project. */
  public final ProjectState createFromSummary(final ProjectSummary summary) {
    // The summary is applied to the duplicate's own Project instance, not to this state's project.
    final ProjectState newState = this.duplicate();
    applySummary(newState.project, summary);
    newState.project.prepareForCreation(true, false);
    return newState;
  }

  /**
   * Applies a {@link ProjectSummary} properties to a {@link Project}.
   *
   * @param project Modified {@link Project} instance.
   * @param summary Summary to apply.
   */
  public static void applySummary(final Project project, final ProjectSummary summary) {
    // All four values are written without checks, so a summary that keeps its default empty name
    // passes an empty name to the project.
    project.setName(summary.name);
    project.setPhoto(summary.photo);
    project.replaceUniqueTagOfCategory(summary.customerTag, LocalTag.ProjectTagCategory.CUSTOMER_NAME);
    project.replaceUniqueTagOfCategory(summary.loginTag, LocalTag.ProjectTagCategory.USER_LOGIN);
  }

  /** Reset the informations of the Loaded Project. */
  public final void reset() {
    // Only the ids, configurations, project and isFresh are reset; loadMode and mode3d keep their
    // values.
    this.configurationIds.clear();
    this.configurations.clear();
    this.project.clear();
    this.isFresh = true;
  }

  /** Returns the configuration with the given id from the project. */
  public final Optional<Configuration> getConfiguration(final long id) {
    return this.project.getConfiguration(id, true);
  }

  /** Maps all configurationsIds to their Configuration stored into the Loaded Project. */
  public final List<Configuration> resolveConfigurations() {
    // Ids with no matching configuration are skipped, so the result can be shorter than
    // configurationIds. Order follows the ids, and a repeated id is added again.
    final List<Configuration> result = Lists.newArrayListWithCapacity(this.configurationIds.size());
    for (final long id : this.configurationIds) {
      final Optional<Configuration> configuration = this.getConfiguration(id);
      if (configuration.isPresent()) {
        result.add(configuration.get());
      }
    }
    return result;
  }

  /**
   * Returns the single configuration to work on: the only selected one, else the only displayable
   * one of the project, else the configuration of a visible 3d room.
   */
  public final Optional<Configuration> resolveSingleConfiguration() {
    // Several selected configurations give no result, even with a visible room. The project-wide
    // and room fallbacks are tried only when no selected id resolves.
    final Optional<Configuration> result;
    final List<Configuration> configurations = this.resolveConfigurations();
    if (configurations.size() == 1) {
      result = Optional.of(configurations.get(0));
    } else if (configurations.size() > 1) {
      result = Optional.absent();
    } else if (this.project.allConfigurations().size() == 1) {
      final Configuration configuration = this.project.allConfigurations().iterator().next();
      // A lone project configuration that cannot be displayed gives no result; the room check
      // below is not tried for it.
      result = configuration.canBeDisplayed() ? Optional.of(configuration) : Optional.absent();
    } else if (this.project.environment().type() == EnvironmentType.ROOM_3D
        && this.project.environment().room().isVisible()) {
      result = Optional.of(this.project.environment().room().configuration());
    } else {
      result = Optional.absent();
    }
    return result;
  }

  /**
   * Returns the configurable configuration if there is one, else the current configurations.
   *
   * @return Configurations infos.
   */
  public static List<Configuration> currentConfigurations() {
    // Static, so it reads the pricing service session and not this state's selection.
    final Optional<Configuration> configurableConfiguration =
        AppController.getPricingService()
            .getState()
            .currentState
            .resolveSingleConfiguration();
    // Gives a one-element list when a configurable configuration exists; otherwise the service's
    // list is returned directly.
    return configurableConfiguration.isPresent()
        ? Lists.newArrayList(configurableConfiguration.get())
        : AppController.getPricingService()
            .getState()
            .currentState
            .resolveConfigurations();
  }

  /** Whether several configurations can be displayed together. */
  public final boolean isMultiConfigurationEnabled() {
    // mode3D comes from the pricing session, not from this state's mode3d field. Besides
    // enableMultimeuble, one of these is needed: the without-room setting, a capture display mode,
    // a room configuration, or more than one basic configuration.
    final Mode3d mode3D = AppController.getPricingService().getState().mode;
    return DataLayerFactory.version().loadVersion().enableMultimeuble
        && (DataLayerFactory.version().loadVersion().enableMultimeubleWithoutRoom
            || mode3D.displayCapture()
            || this.project.roomConfiguration(true).isPresent()
            || this.project.basicConfigurations().size() > 1);
  }

  /**
   * Define if the main shade button should be enabled. We need to adapt this behaviour in function
   * of if the Loaded Project is configurable or not.
   */
  public final boolean canDisplayMainShade() {
    // Starts from NO_CONFIG, so a missing furniture or an empty selection returns NO_CONFIG's
    // flag.
    ShadeConfig shadeConfig = ShadeConfig.NO_CONFIG;
    final Optional<Configuration> configuration = this.resolveSingleConfiguration();
    if (configuration.isPresent()) {
      final Furniture furniture = configuration.get().furniture();
      // A single configuration without furniture falls back to NO_CONFIG.
      shadeConfig = furniture == null ? ShadeConfig.NO_CONFIG : furniture.shadeConfig();
    } else {
      // Reached with no selected configuration or several. shadeConfig comes from the first
      // furniture, and any later furniture with a different dressing id resets it to NO_CONFIG.
      // For example, dressing ids 7, 7 and 9 end with NO_CONFIG.
      final List<Configuration> configurationList = this.resolveConfigurations();
      if (!configurationList.isEmpty()) {
        Optional<Long> singleDressingId = Optional.absent();
        int index = 0;
        while (index < configurationList.size()) {
          final Furniture furniture = configurationList.get(index).furniture();
          if (furniture == null) {
            shadeConfig = ShadeConfig.NO_CONFIG;
            break;
          } else if (index == 0) {
            shadeConfig = furniture.shadeConfig();
            singleDressingId = furniture.getDressingId();
          } else if (!singleDressingId.equals(furniture.getDressingId())) {
            singleDressingId = Optional.absent();
            shadeConfig = ShadeConfig.NO_CONFIG;
          }
          if (!singleDressingId.isPresent() || !shadeConfig.canDisplayMainShadeButton) {
            // no shared dressing or no main shade button: the result cannot change any more
            break;
          }
          index += 1;
        }
      }
    }
    return shadeConfig.canDisplayMainShadeButton;
  }

  /** Returns true if loaded content is configurable. */
  public final boolean hasConfigurableSelection() {
    final Optional<Configuration> configuration = resolveSingleConfiguration();
    return configuration.isPresent() && configuration.get().isConfigurable();
  }

  /**
   * Returns true if the project has configurations and at most one is selected, unless the project
   * only holds a room.
   */
  public final boolean isSingleFurnitureSelection() {
    final Optional<Configuration> configuration = this.resolveSingleConfiguration();
    final int size = this.project.allConfigurations().size();
    // A project whose only configuration resolves as a room gives false. So does a project with no
    // configurations. Two configurations with zero or one id selected give true.
    return (size != 1 || !configuration.isPresent() || !configuration.get().isRoom())
        && size > 0
        && Lists.newArrayList(this.configurationIds).size() <= 1;
  }

  /** Checks if loaded content has any prepared/loaded content. */
  public final boolean hasContent() {
    // A saved project counts as content even when it has no basic configurations.
    return this.isSaved() || !this.project.basicConfigurations().isEmpty();
  }

  /** Copies the given project into the loaded project. */
  public final void copyFrom(final Project project) {
    // Reverse direction of copyInto: the given project is the source and this state's project is
    // the target.
    project.copyIn(this.project);
  }

  public final boolean isSaved() {
    // Saved means a positive id; zero or negative ids count as unsaved.
    return this.project.id() > 0L;
  }

  /** Whether several configurations can be loaded together. */
  public final boolean isMultiConfigurable() {
    // Unlike isMultiConfigurationEnabled, this checks only the settings and the environment type,
    // not the 3d mode or the configuration counts.
    return DataLayerFactory.version().loadVersion().enableMultimeuble
        && (this.project.environment().type() != EnvironmentType.NONE
            || DataLayerFactory.version().loadVersion().enableMultimeubleWithoutRoom);
  }

  /** Actions available on a furniture. */
  public enum FurnitureAction {
    ADD,
    DISABLED,
    REMOVE,
    REMOVE_OR_REPLACE,
    REPLACE
  }

  /** Ways to modify the loaded configurations, with their properties. */
  public enum LoadMode {
    /**
     * Replacement modes are both additive and negative. UPDATE_CAPTURE is the only mode that
     * leaves furnitures unchanged.
     */
    ADD_CONFIGURATIONS(
        /* changeFurnitures = */ true,
        /* isClean = */ false,
        /* isAdditive = */ true,
        /* isNegative = */ false,
        /* isReplacement = */ false,
        /* automaticPositioning = */ true),
    CLEAN_LOAD_CONFIG(
        /* changeFurnitures = */ true,
        /* isClean = */ true,
        /* isAdditive = */ true,
        /* isNegative = */ false,
        /* isReplacement = */ false,
        /* automaticPositioning = */ true),
    /**
     * Each NO_TRANSFORMATIONS and WITH_TRANSFORMATIONS pair differs only in automaticPositioning,
     * which is false with transformations.
     */
    CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS(
        /* changeFurnitures = */ true,
        /* isClean = */ true,
        /* isAdditive = */ true,
        /* isNegative = */ false,
        /* isReplacement = */ false,
        /* automaticPositioning = */ true),
    CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS(
        /* changeFurnitures = */ true,
        /* isClean = */ true,
        /* isAdditive = */ true,
        /* isNegative = */ false,
        /* isReplacement = */ false,
        /* automaticPositioning = */ false),
    REMOVE_CONFIGURATIONS(
        /* changeFurnitures = */ true,
        /* isClean = */ false,
        /* isAdditive = */ false,
        /* isNegative = */ true,
        /* isReplacement = */ false,
        /* automaticPositioning = */ false),
    REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS(
        /* changeFurnitures = */ true,
        /* isClean = */ false,
        /* isAdditive = */ true,
        /* isNegative = */ true,
        /* isReplacement = */ true,
        /* automaticPositioning = */ true),
    REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS(
        /* changeFurnitures = */ true,
        /* isClean = */ false,
        /* isAdditive = */ true,
        /* isNegative = */ true,
        /* isReplacement = */ true,
        /* automaticPositioning = */ false),
    UPDATE_CAPTURE(
        /* changeFurnitures = */ false,
        /* isClean = */ false,
        /* isAdditive = */ false,
        /* isNegative = */ false,
        /* isReplacement = */ false,
        /* automaticPositioning = */ false);

    private final boolean automaticPositioning;
    private final boolean changeFurnitures;
    private final boolean isClean;
    private final boolean isAdditive;
    private final boolean isNegative;
    private final boolean isReplacement;

    /**
     * Arguments are positional in this order, which differs from the field declaration order
     * above; keep each constant's arguments in the constructor's order.
     */
    LoadMode(
        final boolean changeFurnitures,
        final boolean isClean,
        final boolean isAdditive,
        final boolean isNegative,
        final boolean isReplacement,
        final boolean automaticPositioning) {
      this.changeFurnitures = changeFurnitures;
      this.isClean = isClean;
      this.isAdditive = isAdditive;
      this.isNegative = isNegative;
      this.isReplacement = isReplacement;
      this.automaticPositioning = automaticPositioning;
    }

    /** Whether this mode changes the loaded furnitures. */
    public final boolean changesFurnitures() {
      return this.changeFurnitures;
    }

    public final boolean isClean() {
      return this.isClean;
    }

    public final boolean isAdditive() {
      return this.isAdditive;
    }

    public final boolean isNegative() {
      return this.isNegative;
    }

    public final boolean isReplacement() {
      return this.isReplacement;
    }

    public final boolean automaticPositioning() {
      return this.automaticPositioning;
    }
  }

  /** Visibility of a UI element. */
  public enum VisibilityState {
    DISABLED,
    ENABLED,
    HIDDEN
  }
}
