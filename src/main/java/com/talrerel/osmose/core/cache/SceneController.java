/*
 * SceneController holds the state behind the shown 3D scene and reports every change through the
 * SceneListener given at construction. This state includes the mode, the AR and tracking states,
 * the selection, the current and pending ProjectState, and pending moves. applyState merges an
 * incoming ProjectState into currentState according to its load mode. It applies pending moves
 * first, then clears the caches the change makes stale, tracks analytics, and finally notifies the
 * listener. Part actions arrive through onPartAction, which records start and end events per
 * (instance id, relation) in partEvents and then updates per-chooser-item counters in
 * elementStatuses. findDisplayedPart replays those pending events, newest first, over the part
 * stored on the configuration to tell which part counts as shown.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.chooser.config.ScreenshotController;
import com.talrerel.osmose.core.configurator.model.ArStateMachine;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.scene.changes.SceneChanges;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.geometry.Placement;
import com.talrerel.osmose.visualization.gdxengine.scene.shape.GestureListener;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of the shown scene and tracks the loading of parts and chooser elements.
 */
public final class SceneController {

	/* *************************************************
	 * ********************* STATE *********************
	 **************************************************/

	/** Current 3D mode. */
	public Mode3d mode = Mode3d.VIEWER;
	public Optional<File> projectFile = Optional.absent();
	/**
	 * Current state of the AR tracker.
	 */
	public TrackingObservables.ArState arState = TrackingObservables.ArState.AR_SEARCHING;
	public ArStateMachine.ViewState loadingState = ArStateMachine.ViewState.IDLE;
	/** Orientation state. */
	public TrackingObservables.OrientationState orientationState = TrackingObservables.OrientationState.ORIENTATION_NOT_ENOUGH;
	/** Distance state. */
	public TrackingObservables.DistanceState distanceState = TrackingObservables.DistanceState.DISTANCE_NOT_ENOUGH;
	/** Current selection. */
	public final List<GestureListener.GesturePhase> selectedItems = Lists.newArrayList();
	/**
	 * Filled lazily by getSearchValues and emptied by applyState on a clean load; keyed by the
	 * request's hashCode(), so two requests with the same hash code share one entry.
	 */
	public final Map<Integer, SearchValueByIds> searchValuesByHash = new HashMap<>();
	/** Current project state. */
	public final ProjectState currentState = new ProjectState();
	/** Keeps pending project changes. */
	public ProjectState pendingState = new ProjectState();
	public ScreenshotController.ScreenshotRequest environmentState = new ScreenshotController.ScreenshotRequest();
	public final SceneChanges partCache = new SceneChanges();
	/**
	 * Keyed by the id passed to Project.moveConfiguration; an entry leaves the map only once a
	 * move succeeds against an incoming project, so moves that cannot apply yet wait for the next
	 * applyState or updateProject.
	 */
	public final Map<Long, Placement> pendingMoves = new HashMap<>();
	public final Map<Pair<Long, Long>, Placement> pendingRelations = new HashMap<>();
	public float scale;
	/** View angle used by the screenshot scripts. */
	public float screenshotViewAngle;
	public boolean dirty;
	/** Set when a white page capture is shown frozen. */
	public boolean frozen;
	/** Pending load events per (instance id, part relation). */
	public final Map<Pair<Long, PartInstance>, List<PartLoadEvent>> partEvents = new HashMap<>();
	/**
	 * Holds only elements whose last status is DOWNLOADING or LOADING_IN_3D; setElementStatus
	 * drops the entry on DONE or ERROR, and clearLoadingState empties it.
	 */
	public final Map<Long, ElementLoadStatus> elementStatuses = new HashMap<>();
	/**
	 * Receives every notification in this class and is never null-checked, so a null listener
	 * fails on the first change.
	 */
	public final SceneListener listener;


	public SceneController(SceneListener listener) {
		this.listener = listener;
	}

	/**
	 * Kinds of events kept in partEvents; findDisplayedPart treats the two 3D steps and the two
	 * cache steps as separate tracks.
	 */
	public enum PartLoadStep {
		LOADING_FROM_CACHE, LOADING_IN_3D, UNLOADING_FROM_CACHE, UNLOADING_FROM_3D
	}


	/* *************************************************
    * ***************** Public updates ****************
   **************************************************/

	/**
	 * Controller callbacks.
	 */
	public interface SceneListener {

		/**
		 * The three collections are, in order, added, moved and removed configurations; for
		 * example, updateProject and addConfiguration fill only the middle one.
		 */
		void onProjectChanged(Project newProject, boolean projectChanged, Collection<Configuration> addedConfigurations,
		                      Collection<Configuration> movedConfigurations, Collection<Configuration> removedConfigurations);

		void onCleared();

		void onConfigurationChanged(long instanceId, long oldId);

		void onInstanceRotationChanged(long configurationId, long instanceId);

		void onCaptureUpdated(BaseCapture newCapture, boolean captureChanged);

		void onEnvironmentCleared();

		void onRoomConfigurationChanged(Optional<Configuration> roomConfig);

		void onPartsChanged();

		void onRefresh();

		void onElementStatusChanged(final ElementLoadStatus loadStatus);

		void onItemsChanged();

		void onModeChanged();

		void onArStateChanged();

		void onViewStateChanged();

		void onSelectionChanged(Optional<Configuration> configuration);
	}

	/**
	 * Analytics only fire on a real mode change, but the environment check below runs on every
	 * call, even when the mode stays the same.
	 */
	public final void setMode(final Mode3d newMode) {
		if (mode != newMode) {
			AnalyticsTracker.trackModeSwitch(mode, newMode, currentState);
		}

		// Handle user/server capture env removal
		switch (currentState.project.environment().type()) {
			case USER_CAPTURE:
			case SERVER_CAPTURE:
			case WHITEPAGE_CAPTURE:
				// Capture-based environments are dropped when going back to AR or the plain
				// viewer.
				if (newMode == Mode3d.AR || newMode == Mode3d.VIEWER) {
					removeProject(currentState.project.id());
					currentState.project.environment().setType(EnvironmentType.NONE);
				}
				break;
			case ROOM_3D:
				// A 3D room is dropped when entering any of the image-editing or freeze modes.
				if (newMode == Mode3d.MASK_EDITOR || newMode == Mode3d.LINE_EDITOR || newMode == Mode3d.ERASER
						|| newMode == Mode3d.EXPOSURE_FIX || newMode == Mode3d.FREEZE
						|| newMode == Mode3d.FREEZE_PRECOMPUTED || newMode == Mode3d.VERTICALITY) {
					removeProject(currentState.project.id());
					currentState.project.environment().setType(EnvironmentType.NONE);
				}
				break;
		}

		// The mode is stored before notifying, so onModeChanged observes the new value.
		mode = newMode;
		listener.onModeChanged();
	}

	/** Sets the current selection. */
	public final void setSelectedItems(GestureListener.GesturePhase[] selection) {
		// The list is cleared in place rather than replaced because the field is final and other
		// holders may keep the reference.
		selectedItems.clear();
		Collections.addAll(selectedItems, selection);
		listener.onItemsChanged();
	}

	/* *************************************************
	 * ************ Public configurations queries ********
	 **************************************************/

	/** Whether an instance of a configuration is opaque. */
	public final boolean isInstanceOpaque(final long configurationId, final long instanceId) {
		final Optional<Configuration> forwardConfiguration = currentState.getConfiguration(configurationId);
		// A missing configuration yields false rather than an error.
		return forwardConfiguration.isPresent() && forwardConfiguration.get().instanceState(instanceId).isOpaque();
	}

	/** Whether an instance of a configuration is rotated. */
	public final boolean isInstanceRotated(final long configurationId, final long instanceId) {
		final Optional<Configuration> rotatedConfiguration = currentState.getConfiguration(configurationId);
		return rotatedConfiguration.isPresent() && rotatedConfiguration.get().instanceState(instanceId).isRotated();
	}

	/**
	 * Gets the search values recorded for a request, recording new ones if missing.
	 *
	 * @param configurationRequest Request whose hash keys the values.
	 *
	 * @return Recorded values.
	 */
	public final SearchValueByIds getSearchValues(final ConfigurationRepository.ConfigurationRequest configurationRequest) {
		// Lookup and insertion both use hashCode() of the request, not the request itself.
		SearchValueByIds searchValues = searchValuesByHash.get(configurationRequest.hashCode());

		if (searchValues == null) {
			searchValues = new SearchValueByIds();
			searchValuesByHash.put(configurationRequest.hashCode(), searchValues);
		}
		return searchValues;
	}

	/* *************************************************
	 * ******************* Update utils ****************
	 **************************************************/

	public final void applyState(final ProjectState newState) {
		// A copy taken before any mutation, so the id comparison, the clean-load analytics and the
		// CLEAN_LOAD_CONFIG removal list all see the project as it was.
		final Project oldProject = currentState.project.copy();
		final Project newProject = newState.project;

		// Apply pending moves to the incoming project
		detachMovedConfigurations(newProject);

		// Now update the list of configurations and the current project
		final ProjectState target = currentState;
		// The incoming mode3d is cleared first, so the assignment to target.mode3d in the
		// non-clean branch always stores absent.
		newState.mode3d = Optional.absent();

		if (newState.loadMode.isClean()) {
			// A clean load copies the whole incoming state over currentState.
			newState.copyInto(target);
		} else {
			if (newState.loadMode.changesFurnitures()) {
				// When a load mode is both additive and negative, configurations are added before
				// the listed ones are removed.
				if (newState.loadMode.isAdditive()) {
					target.project.addConfigurations(newState.project.basicConfigurations());
					// The room configuration is added separately from the basic ones, and its
					// hidden flag is carried over.
					final Optional<Configuration> roomConfiguration = newState.project.roomConfiguration(true);
					if (roomConfiguration.isPresent()) {
						target.project.addConfiguration(roomConfiguration.get());
						if (newState.project.hasHiddenRoomConfiguration()) {
							target.project.hideRoomConfiguration();
						}
					}
				}

				if (newState.loadMode.isNegative()) {
					// Remove from cache and from project
					for (final Configuration removed : newState.configurations) {
						// Removal goes by instance id from both the configuration index and the
						// project, so the two stay in step.
						target.configurationIds.remove(removed.instanceId());
						target.project.removeConfiguration(removed.instanceId());
					}
				}
			} else {
				// A load that does not change furniture only updates the environment: the type is
				// copied, then the capture data matching that type is merged in.
				target.project.environment().setType(newState.project.environment().type());

				switch (newState.project.environment().type()) {
					case USER_CAPTURE:
						target.project.environment().userCaptures().merge(newState.project.environment().userCaptures().all());
						break;
					case WHITEPAGE_CAPTURE:
						target.project.environment().whitePageCaptures().merge(newState.project.environment().whitePageCaptures().capture());
						break;
					case WHITEPAGE_DRAFT:
						newState.project.environment().whitePageDraft().copyIn(target.project.environment().whitePageDraft());
						break;
				}
			}

			target.mode3d = newState.mode3d;
			target.isFresh = newState.isFresh;
		}

		if (newState.loadMode.isClean()) {
			// Search values recorded for the old project are dropped on a clean load.
			searchValuesByHash.clear();
		}
		if (newState.loadMode.changesFurnitures()) {
			// Pending part events are dropped whenever furniture changes, so findDisplayedPart
			// stops overlaying events for parts that may no longer exist.
			partEvents.clear();
		}

		final Project currentProject = currentState.project;

		// Tracking
		if (newState.loadMode.changesFurnitures()) {
			if (newState.loadMode.isClean()) {
				AnalyticsTracker.trackOptionalProject(mode, Optional.of(oldProject));
				AnalyticsTracker.trackProject(mode, currentProject);
			} else {
				if (newState.loadMode.isAdditive()) {
					AnalyticsTracker.trackProject(mode, newProject);
				}
				if (newState.loadMode.isNegative()) {
					AnalyticsTracker.trackConfigurationsChange(mode, newState.configurations, Optional.of(currentProject));
				}
			}
		}

		// Notify listener
		final boolean projectChanged = oldProject.id() != currentProject.id();

		if (newState.loadMode.changesFurnitures()) {
			// For example, REMOVE_CONFIGURATIONS reports the listed configurations as removed,
			// while CLEAN_LOAD_CONFIG reports every new configuration as added and every old one
			// as removed; load modes not listed here send no onProjectChanged but still get the
			// room notification below.
			switch (newState.loadMode) {
				case ADD_CONFIGURATIONS:
					listener.onProjectChanged(
							currentProject,
							projectChanged,
							newProject.allConfigurations(),
							Collections.emptyList(),
							Collections.emptyList()
					);
					break;
				case REMOVE_CONFIGURATIONS:
					listener.onProjectChanged(
							currentProject,
							projectChanged,
							Collections.emptyList(),
							Collections.emptyList(),
							newState.configurations
					);
					break;
				case REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS:
				case REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS:
					listener.onProjectChanged(
							currentProject,
							projectChanged,
							newProject.allConfigurations(),
							Collections.emptyList(),
							newState.configurations
					);
					break;
				case CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS:
				case CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS:
					listener.onProjectChanged(
							currentProject,
							projectChanged,
							Collections.emptyList(),
							Collections.emptyList(),
							Collections.emptyList()
					);
					break;
				case CLEAN_LOAD_CONFIG:
					listener.onProjectChanged(
							currentProject,
							projectChanged,
							newProject.allConfigurations(),
							Collections.emptyList(),
							oldProject.allConfigurations()
					);
					break;
			}

			// Sent only for furniture changes, after onProjectChanged.
			listener.onRoomConfigurationChanged(currentState.resolveSingleConfiguration());
		}
	}

	/**
	 * Tries each pending move against the given project and returns the configurations whose move
	 * result carried a true flag.
	 */
	private List<Configuration> detachMovedConfigurations(Project newProject) {
		final List<Configuration> changedByMove = Lists.newArrayList();
		final Iterator<Map.Entry<Long, Placement>> moveIterator = pendingMoves.entrySet().iterator();

		while (moveIterator.hasNext()) {
			final Map.Entry<Long, Placement> move = moveIterator.next();
			Optional<Pair<Configuration, Boolean>> movedPair = newProject.moveConfiguration(move.getKey(), move.getValue());

			if (movedPair.isPresent()) {
				// Move applied, no longer pending
				moveIterator.remove();
				if (movedPair.get().second) {
					changedByMove.add(movedPair.get().first);
				}
			}
		}

		return changedByMove;
	}

	public final void removeProject(final long projectId) {
		// Acts only on the current project and only for a non-negative id; any other id leaves
		// state untouched and sends no notification.
		if (projectId > -1 && currentState.project.id() == projectId) {
			currentState.project.removeAllIds();
			listener.onProjectChanged(
					currentState.project,
					true,
					Collections.emptyList(),
					Collections.emptyList(),
					Collections.emptyList()
			);
		} else {
			return;
		}

		// The environment is cleared only when it is one of the types isEnvironmentNotEmpty checks
		// and that environment is empty.
		if (!isEnvironmentNotEmpty()) {
			clearEnvironment();
		}
	}

	/**
	 * Only SERVER_CAPTURE, WHITEPAGE_CAPTURE and WHITEPAGE_DRAFT are tested for content; every
	 * other type, USER_CAPTURE included, counts as not empty.
	 */
	public final boolean isEnvironmentNotEmpty() {
		final EnvironmentManager env = currentState.project.environment();
		switch (env.type()) {
			case SERVER_CAPTURE:
			case WHITEPAGE_CAPTURE:
			case WHITEPAGE_DRAFT:
				return !env.isEmpty();
		}
		return true;
	}

	/**
	 * Clears the data of capture and draft environments and resets pricing to the viewer mode, but
	 * leaves the environment type as it was.
	 */
	public final void clearEnvironment() {
		switch (currentState.project.environment().type()) {
			case USER_CAPTURE:
			case SERVER_CAPTURE:
			case WHITEPAGE_CAPTURE:
			case WHITEPAGE_DRAFT:
				currentState.project.environment().clear();
				currentState.project.removeAllIds();
				AppController.getPricingService().setMode(Mode3d.VIEWER);
				break;
			default:
				break;
		}
	}

	/**
	 * Update the current project.
	 *
	 * @param replacement New project to apply.
	 */
	public final void updateProject(final Project replacement) {
		// A different id means another project; for example, current id 5 and replacement id 7
		// give clean true.
		final boolean clean = currentState.project.id() != replacement.id();
		// Pending moves are applied to the replacement on both paths, and the moved configurations
		// are reported either way.
		final List<Configuration> moved = detachMovedConfigurations(replacement);

		// Same project: only update its metadata
		if (!clean) {
			// For the same project, only metadata is copied and the tags are replaced wholesale;
			// currentState is not touched when the ids differ.
			final ProjectState target = currentState;
			target.project.setId(replacement.id());
			target.project.setName(replacement.name());
			target.project.setPhoto(replacement.photo());
			target.project.tags().clear();
			target.project.tags().addAll(replacement.tags());

			// Server ids are pushed onto the configurations that match by instance id; replacement
			// configurations with no match are skipped, not added.
			for (final Configuration propagate : replacement.allConfigurations()) {
				final Optional<Configuration> currentConfiguration = target.getConfiguration(propagate.instanceId());

				if (currentConfiguration.isPresent()) {
					currentConfiguration.get().setId(propagate.getId());
				}
			}
		}


		listener.onProjectChanged(currentState.project, clean, Collections.emptyList(), moved, Collections.emptyList());
	}

	public final void onCaptureChanged(BaseCapture capture) {
		final Optional<? extends BaseCapture> optionalCapture;

		// Only user and white-page captures are supported; any other capture type throws.
		switch (capture.type()) {
			case USER:
				optionalCapture = currentState.project.environment().userCaptures().first();
				break;
			case WHITEPAGE:
				optionalCapture = currentState.project.environment().whitePageCaptures().capture();
				break;
			default:
				throw new IllegalArgumentException("Unsupported capture type : " + capture.type());
		}
		// True only when the updated capture has the same id as the first user capture or the
		// white-page capture currently held.
		final boolean isCurrent = optionalCapture.isPresent() && optionalCapture.get().id() == capture.id();
		listener.onCaptureUpdated(capture, isCurrent);
	}

	/* *************************************************
	 * ****************** Tools parts cache ****************
	 **************************************************/

	public enum PartAction {
		// Finished ops
		ADDED, REMOVED,

		// Errors
		LOADING_FROM_CACHE_ERROR, LOADING_IN_3D_ERROR, UNLOADING_FROM_CACHE_ERROR, UNLOADING_IN_3D_ERROR,

		// Loading
		WILL_LOAD_FROM_CACHE, WILL_UNLOAD_FROM_CACHE, CANCEL_LOADING, FINISH_CACHE_LOADING, FINISH_CACHE_UNLOADING, WILL_ADD_IN_3D, WILL_REMOVE_FROM_3D
	}

	/**
	 * Equality uses step and part only, so ending an event removes one matching start; two starts
	 * of the same step for the same part need two ends.
	 */
	public static final class PartLoadEvent implements Serializable {

		private final FurniturePart part;
		private final PartLoadStep step;

		/**
		 * Static accessor findDisplayedPart uses to read the private step.
		 */
		public static PartLoadStep getEventType(PartLoadEvent t) {
			return t.step;
		}

		private PartLoadEvent(final FurniturePart part, final PartLoadStep step) {
			this.part = part;
			this.step = step;
		}

		@Override
		public final int hashCode() {
			return ObjectUtils.hash(ObjectUtils.hash(0, step), part);
		}

		@Override
		public final boolean equals(final Object obj) {
			if (obj == null || obj.getClass() != getClass()) {
				return false;
			}
			final PartLoadEvent other = (PartLoadEvent) obj;
			return ObjectUtils.equal(step, other.step) && ObjectUtils.equal(part, other.part);
		}
	}

	/**
	 * A null configuration is reported and nothing else happens; otherwise the part's type decides
	 * whether it is cast to Accessory or Shade, and the element status is updated after the part
	 * event.
	 */
	public final void onPartAction(final PartAction action, Configuration configuration, FurniturePart part, final Optional<PartChooserItem> itemRequest) {
		if (configuration == null) {
			AppController.getSettings().onReport(ReportBuilder.error(new IllegalArgumentException("Cannot find configuration for part action."))
			                    .withParts(com.google.common.collect.Lists.newArrayList(part))
			                    .report);
		} else {
			final long instanceId = configuration.instanceId();
			final boolean isAccessory = part.partType().equals(ModelType.accessory),
					isShade = part.partType().equals(ModelType.shade);
			final Accessory accessory = isAccessory ? (Accessory) part : null;
			final Shade shade = isShade ? (Shade) part : null;

			switch (action) {
				case ADDED:
					// Apply change
					if (isAccessory) {
						// Stores copies of the part as the displayed one; once the 3D load event
						// is closed on the next line, findDisplayedPart reads the part from the
						// configuration.
						configuration.storeDisplayedAccessory(accessory.copy());
					}
					if (isShade) {
						configuration.storeDisplayedShade(shade.copy());
					}
					trackLoadingIn3d(instanceId, part, false);
					break;
				case REMOVED:
					// Apply change
					if (isAccessory) {
						// Removing an accessory clears both its anchor and the theme target it was
						// attached to.
						configuration.cleanAnchorConfiguration(accessory.relationship().id());
						configuration.assemblyThemeInstance().clearTarget(accessory.relationship().compatibility().targetId);
					}
					trackUnloadingFrom3d(instanceId, part, false);
					break;
				case LOADING_FROM_CACHE_ERROR:
					trackLoadingFromCache(instanceId, part, false);
					break;
				case LOADING_IN_3D_ERROR:
					trackLoadingIn3d(instanceId, part, false);
					break;
				case UNLOADING_FROM_CACHE_ERROR:
					trackUnloadingFromCache(instanceId, part, false);
					break;
				case UNLOADING_IN_3D_ERROR:
					trackUnloadingFrom3d(instanceId, part, false);
					break;
				case WILL_LOAD_FROM_CACHE:
					// WILL_* actions open an event; error, cancel, finish and done actions close
					// the matching one, so each start should be followed by exactly one closing
					// action.
					trackLoadingFromCache(instanceId, part, true);
					break;
				case WILL_UNLOAD_FROM_CACHE:
					trackUnloadingFromCache(instanceId, part, true);
					break;
				case CANCEL_LOADING:
					trackLoadingFromCache(instanceId, part, false);
					break;
				case FINISH_CACHE_LOADING:
					trackLoadingFromCache(instanceId, part, false);
					break;
				case FINISH_CACHE_UNLOADING:
					trackUnloadingFromCache(instanceId, part, false);
					break;
				case WILL_ADD_IN_3D:
					trackLoadingIn3d(instanceId, part, true);
					break;
				case WILL_REMOVE_FROM_3D:
					trackUnloadingFrom3d(instanceId, part, true);
					break;
				default:
					AppController.getSettings().onReport(ReportBuilder.error(
							new IllegalArgumentException(
									"Cannot take action (" + action.name() +") on part"))
							.withParts(com.google.common.collect.Lists.newArrayList(part))
							.report);
			}

			updateElementStatus(action, configuration, itemRequest);
		}
	}

	/**
	 * Updates the chooser element status without recording any part event.
	 */
	public final void onElementAction(final PartAction action, Configuration configuration, final Optional<PartChooserItem> itemRequest) {
		if (configuration == null) {
			AppController.getSettings().onReport(ReportBuilder.error(new IllegalArgumentException("Cannot find configuration for element action.")).report);
		} else {
			updateElementStatus(action, configuration, itemRequest);
		}
	}

	private void updateElementStatus(PartAction action, Configuration configuration, Optional<PartChooserItem> itemRequest) {
		if (configuration == null) {
			AppController.getSettings().onReport(ReportBuilder.error(new IllegalArgumentException("Cannot find configuration for element action.")).report);
		} else {
			final long instanceId = configuration.instanceId();
			Optional<ElementLoadStatus> optionalElement = Optional.absent();

			// Without an item request, the element stays absent and setElementStatus ignores the
			// action.
			if (itemRequest.isPresent()) {
				optionalElement = Optional.fromNullable(elementStatuses.get(ElementLoadStatus.keyOf(instanceId, itemRequest.get())));

				if (!optionalElement.isPresent()) {
					// A fresh status object is created when none is stored; it enters the map only
					// if setElementStatus decides to keep it.
					optionalElement = Optional.of(new ElementLoadStatus(instanceId, itemRequest.get()));
				}
			}

			switch (action) {
				case ADDED:
					setElementStatus(optionalElement, ElementStatus.DONE);
					break;
				case REMOVED:
					setElementStatus(optionalElement, ElementStatus.DONE);
					break;
				case LOADING_FROM_CACHE_ERROR:
					setElementStatus(optionalElement, ElementStatus.ERROR);
					break;
				case LOADING_IN_3D_ERROR:
					setElementStatus(optionalElement, ElementStatus.ERROR);
					break;
				case UNLOADING_FROM_CACHE_ERROR:
				case UNLOADING_IN_3D_ERROR:
					setElementStatus(optionalElement, ElementStatus.ERROR);
					break;
				case WILL_LOAD_FROM_CACHE:
					setElementStatus(optionalElement, ElementStatus.DOWNLOADING);
					break;
				// These actions leave the element status and its counters untouched.
				case WILL_UNLOAD_FROM_CACHE:
					break;
				case CANCEL_LOADING:
					setElementStatus(optionalElement, ElementStatus.DONE);
					break;
				case FINISH_CACHE_LOADING:
					break;
				case FINISH_CACHE_UNLOADING:
					break;
				case WILL_ADD_IN_3D:
					setElementStatus(optionalElement, ElementStatus.LOADING_IN_3D);
					break;
				case WILL_REMOVE_FROM_3D:
					break;
				default:
					AppController.getSettings().onReport(ReportBuilder.error(
							new IllegalArgumentException(
									"Cannot take action (" + action.name() + ") on element"))
							.report);
			}
		}
	}

	/**
	 * Forgets every element status and pending part event at once.
	 */
	public final void clearLoadingState() {
		elementStatuses.clear();
		partEvents.clear();
	}

	public enum ElementStatus {DONE, DOWNLOADING, ERROR, LOADING_IN_3D}

	/**
	 * Counts downloads, successes and errors for one chooser item on one instance; the counts
	 * decide whether a DONE or ERROR is final.
	 */
	public static final class ElementLoadStatus {

		private final long instanceId;
		public final PartChooserItem item;
		public ElementStatus status;
		public long version;
		private int downloadingCount, doneCount, errorCount;
		private long versionHash;

		public static long keyOf(long instanceId, PartChooserItem item) {
			return computeKey(instanceId, item);
		}

		/**
		 * Always writes both values and reports whether either differed from the stored ones.
		 */
		public static boolean setVersion(ElementLoadStatus status, long newElementVersion, long newVersionHash) {
			final boolean versionChanged = status.version != newElementVersion || status.versionHash != newVersionHash;

			status.version = newElementVersion;
			status.versionHash = newVersionHash;

			return versionChanged;
		}

		public ElementLoadStatus(long instanceId, PartChooserItem item) {
			this.instanceId = instanceId;
			this.item = item;
			// A new element starts DONE with all counters at zero.
			this.status = ElementStatus.DONE;
		}

		private boolean isComplete() {
			// Complete once finished plus failed reaches started; for example, 2 downloads with 1
			// done and 0 errors is incomplete, and 0 downloads is always complete.
			return errorCount + doneCount >= downloadingCount;
		}

		/**
		 * Number of downloads started for this element.
		 */
		public int downloadingCount() {
			return downloadingCount;
		}

		private long getKey() {
			return computeKey(instanceId, item);
		}

		private static long computeKey(long instanceId, PartChooserItem item) {
			// A long hash of instance id then item; different pairs with the same hash share one
			// map slot.
			return ObjectUtils.hash(ObjectUtils.hash(0l, instanceId), item);
		}

		@Override
		public final int hashCode() {
			// Includes mutable status and version, so the hash changes with them; elementStatuses
			// is keyed by getKey(), not by this hash.
			return ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(0, getKey()),
					status), version), versionHash);
		}

		@Override
		public final boolean equals(final Object obj) {
			if (obj == null || obj.getClass() != getClass()) {
				return false;
			}
			final ElementLoadStatus other = (ElementLoadStatus) obj;
			return ObjectUtils.equal(instanceId, other.instanceId) &&
					ObjectUtils.equal(item, other.item) &&
					ObjectUtils.equal(status, other.status) &&
					ObjectUtils.equal(version, other.version) &&
					ObjectUtils.equal(versionHash, other.versionHash);
		}
	}

	/**
	 * Example: a new element gets WILL_LOAD_FROM_CACHE, so downloadingCount becomes 1, status DONE
	 * becomes DOWNLOADING, the element is stored and the listener is told; then ADDED gives
	 * doneCount 1, 1 >= 1 is complete, status goes back to DONE, the entry is removed and the
	 * listener is told again.
	 */
	private void setElementStatus(Optional<ElementLoadStatus> optionalElement, ElementStatus newStatusOption) {
		if (optionalElement.isPresent()) {
			final ElementLoadStatus element = optionalElement.get();
			ElementStatus newStatus = newStatusOption;

			switch (newStatusOption) {
				case DONE:
					element.doneCount += 1;
					// While downloads are still outstanding, a DONE or ERROR keeps the previous
					// status; for example, with 2 downloads a first DONE leaves the status at
					// DOWNLOADING.
					if (element.status != newStatus && !element.isComplete()) {
						newStatus = element.status;
					}
					break;
				case ERROR:
					element.errorCount += 1;
					if (element.status != newStatus && !element.isComplete()) {
						newStatus = element.status;
					}
					break;
				case DOWNLOADING:
					element.downloadingCount += 1;
					break;
			}

			boolean hasChanged = element.status != newStatus;
			element.status = newStatus;

			switch (newStatusOption) {
				case DONE:
				case ERROR:
					// DONE and ERROR remove the entry whatever the resulting status; the listener
					// hears about it only if the status changed and an entry was actually there.
					hasChanged = hasChanged && this.elementStatuses.remove(optionalElement.get().getKey()) != null;
					break;
				default:
					// DOWNLOADING and LOADING_IN_3D store or refresh the entry under its key.
					this.elementStatuses.put(optionalElement.get().getKey(), optionalElement.get());
					break;
			}

			if (hasChanged) {
				listener.onElementStatusChanged(optionalElement.get());
			}
		}
	}

	public final Optional<ElementLoadStatus> findElementStatus(final Configuration forwardConfiguration, final PartChooserItem item) {
		// Empty once the element has reached DONE or ERROR, since such entries are removed.
		return Optional.fromNullable(this.elementStatuses.get(ElementLoadStatus.keyOf(forwardConfiguration.instanceId(), item)));
	}

	/**
	 * Each helper maps to one load step; addAction true opens an event and false closes one.
	 */
	private void trackLoadingIn3d(final long instanceId, final FurniturePart part, final boolean addAction) {
		trackPartEvent(instanceId, part, PartLoadStep.LOADING_IN_3D, addAction);
	}

	private void trackLoadingFromCache(final long instanceId, final FurniturePart part, final boolean addAction) {
		trackPartEvent(instanceId, part, PartLoadStep.LOADING_FROM_CACHE, addAction);
	}

	private void trackUnloadingFrom3d(final long instanceId, final FurniturePart part, final boolean addAction) {
		trackPartEvent(instanceId, part, PartLoadStep.UNLOADING_FROM_3D, addAction);
	}

	private void trackUnloadingFromCache(final long instanceId, final FurniturePart part, final boolean addAction) {
		trackPartEvent(instanceId, part, PartLoadStep.UNLOADING_FROM_CACHE, addAction);
	}

	/**
	 * Tracks the state of a particular part.
	 *
	 * @param instanceId Configuration through which this part is used.
	 * @param part       Furniture part.
	 * @param step       Action on this part.
	 * @param addAction  {@code true} for action beginning, {@code false} for action end.
	 */
	private void trackPartEvent(final long instanceId, final FurniturePart part, final PartLoadStep step, final boolean addAction) {
		// Events are grouped by instance id and the part's relationship, so different parts on the
		// same relation share one list.
		final Pair<Long, PartInstance> key = new Pair<>(instanceId, part.relationship());
		final PartLoadEvent event = new PartLoadEvent(part, step);

		if (partEvents.containsKey(key)) {
			final List<PartLoadEvent> partLoadStepList = partEvents.get(key);

			if (addAction) {
				// Appends, so the end of the list is always the newest event.
				partLoadStepList.add(event);
			} else {
				partLoadStepList.remove(event);
				// Empty lists are dropped, so partEvents only holds non-empty lists.
				if (partLoadStepList.isEmpty()) {
					partEvents.remove(key);
				}
			}
		} else if (addAction) {
			partEvents.put(key, com.google.common.collect.Lists.newArrayList(event));
		}
	}

	/**
	 * Finds the current displayed part of an instance.
	 *
	 * @param forwardConfigurationInstanceId Instance id in the cache.
	 * @param relation                       Relation requested on the instance.
	 * @param partType                       Displayed relation to extract.
	 * @param enqueuedToDisplay              {@code True} if the part is going to be shown.
	 *
	 * @return Displayed part.
	 */
	public final Optional<FurniturePart> findDisplayedPart(final long forwardConfigurationInstanceId,
	                                                       final PartInstance relation, final ModelType partType,
	                                                       final boolean enqueuedToDisplay) {
		// The base answer is the part stored on the configuration for the relation; an unknown
		// part type throws only when that configuration exists.
		final Optional<Configuration> optionalConfigurationToSearch = currentState.getConfiguration(forwardConfigurationInstanceId);
		final Pair<Long, PartInstance> key = new Pair<>(forwardConfigurationInstanceId, relation);
		Optional<FurniturePart> shown = Optional.absent();
		boolean checkCache = true;
		boolean check3d = true;

		// Parts from project first
		if (optionalConfigurationToSearch.isPresent()) {
			final Configuration configurationToSearch = optionalConfigurationToSearch.get();

			switch (partType) {
				case accessory:
					shown = Optional.fromNullable(configurationToSearch.accessories().get(relation));
					break;
				case shade:
					shown = Optional.fromNullable(configurationToSearch.shades().get(relation));
					break;
				default:
					throw new IllegalArgumentException("Unknown part type");
			}
		}

		// Then change parts by considering pending load events
		final List<PartLoadEvent> partLoadSteps = partEvents.get(key);

		if (partLoadSteps != null && !partLoadSteps.isEmpty()) {
			// Walks newest first: only the newest 3D event of the requested type counts, and cache
			// events count only when enqueuedToDisplay is true, with the newest one ending the
			// walk.
			for (int i = partLoadSteps.size() - 1; i >= 0 && checkCache; --i) {
				final PartLoadEvent ple = partLoadSteps.get(i);

				if (ple.part.partType().equals(partType)) {
					switch (PartLoadEvent.getEventType(ple)) {
						case LOADING_IN_3D:
							// A later cache load still overrides this; for example, events
							// [LOADING_FROM_CACHE B, LOADING_IN_3D A] with enqueuedToDisplay true
							// give A first and then B.
							shown = check3d ? Optional.of(ple.part) : shown;
							check3d = false;
							break;
						case LOADING_FROM_CACHE:
							// With enqueuedToDisplay false, cache events are skipped; for example,
							// [LOADING_IN_3D A, LOADING_FROM_CACHE B] then yields A.
							if (enqueuedToDisplay) {
								shown = Optional.of(ple.part);
								checkCache = false;
							}
							break;
						case UNLOADING_FROM_3D:
							if (check3d) {
								shown = Optional.absent();
							}
							check3d = false;
							break;
						case UNLOADING_FROM_CACHE:
							if (enqueuedToDisplay) {
								if (checkCache) {
									shown = Optional.absent();
								}
								checkCache = false;
							}
							break;
						default:
							throw new IllegalArgumentException("Unsupported event type : " +
									PartLoadEvent.getEventType(ple));
					}
				}
			}
		}

		return shown;
	}

	/**
	 * Does not add the configuration to currentState; it only tells the listener, passing the
	 * configuration in the moved slot with projectChanged false.
	 */
	public final void addConfiguration(final Configuration configuration) {
		listener.onProjectChanged(
				currentState.project,
				false,
				Collections.emptyList(),
				com.google.common.collect.Lists.newArrayList(configuration),
				Collections.emptyList());
	}
}
