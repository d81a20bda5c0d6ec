package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers a call to VisualizationControls.showControls(owner, entry, tasks) until the runnable is run. The array is stored as
 * passed, so later changes to it are seen at run time.
 */
final class BackPressedRunnable implements Runnable {

  private final VisualizationControls owner;
  private final VisualizationControls.LayoutGroup entry;
  private final VisualizationControls.OnComplete[] tasks;

  private BackPressedRunnable(
      VisualizationControls owner,
      VisualizationControls.LayoutGroup entry,
      VisualizationControls.OnComplete[] tasks
  ) {
    this.owner = owner;
    this.entry = entry;
    this.tasks = tasks;
  }

  public static Runnable create(
      VisualizationControls owner,
      VisualizationControls.LayoutGroup entry,
      VisualizationControls.OnComplete[] tasks
  ) {
    return new BackPressedRunnable(owner, entry, tasks);
  }

  @Override
  public final void run() {
    VisualizationControls.showControls(owner, entry, tasks);
  }
}
