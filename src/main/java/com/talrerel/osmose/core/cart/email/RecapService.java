/*
 * Declares how recaps of projects are grouped by project, exported to files and sent, and how a
 * project is loaded for them. The send and load methods return nothing. Each takes a DisposableMap
 * of dependencies and reports back through RxJava Action and Consumer callbacks. RecapOptions and
 * RecapExport are the serializable values that go into and come out of an export.
 */
package com.talrerel.osmose.core.cart.email;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Builds, exports and sends recaps of projects.
 */
public interface RecapService {
  /**
   * Possible places of the user info in the recap.
   */
  enum CourtesyMode {
    CLASSIC,
    USER_INFO_AFTER_COURTESY,
    USER_INFO_BEFORE_COURTESY,
    USER_INFO_AFTER_INTRO
  }

  /**
   * Possible project types to recap.
   */
  enum ProjectKind {
    CLASSIC, PART_FAMILY
  }

  /**
   * Layout and kind are fixed when the options are built. withIntro and withCourtesy start false
   * and the sender form result starts absent, until a caller sets them.
   */
  final class RecapOptions implements Serializable {
    public final CourtesyMode layout;
    public final ProjectKind kind;
    public boolean withIntro;
    public boolean withCourtesy;
    /**
     * Form result of the sender, if any.
     */
    public Optional<SenderFormResult> senderFormResult = Optional.absent();

    public RecapOptions(final CourtesyMode layout, final ProjectKind kind) {
      this.layout = layout;
      this.kind = kind;
    }
  }


  /**
   * Returns nothing: the result arrives through onSent, or through onError if sending fails.
   */
  void sendRecapViews(
      final DisposableMap dependencies,
      final Action onSent,
      final Consumer<Throwable> onError,
      final List<ProjectRecapView> views,
      final Optional<Project> parent,
      final boolean sendThumbnails
  );

  /**
   * Groups the recap views by project.
   */
  List<RecapViewsByProject> groupByProject(final Collection<ProjectRecapView> recap);

  /**
   * Exports the recap views as named files.
   */
  RecapExport exportRecap(
      final Collection<ProjectRecapView> recapViews,
      final RecapOptions options
  );

  void sendRecapView(
      final DisposableMap dependencies,
      final Action onSent,
      final Consumer<Throwable> onError,
      final ProjectRecapView recapView
  );

  void loadProject(
      final DisposableMap dependencies,
      final long projectId,
      final Optional<ParametricInformation> parametricInformation,
      final Action callback
  );

  /**
   * Pairs an export name with its files, storing both references exactly as they are passed in.
   */
  final class RecapExport implements Serializable {

    public final String name;
    public final Collection<File> files;

    public RecapExport(final String name, final Collection<File> files) {
      this.name = name;
      this.files = files;
    }
  }
}
