/*
 * Shared workflow for corrections that rewrite a capture photo into a new file. setCapture stores
 * the capture to edit, applyCorrection runs the subclass's nativeCorrect on the io scheduler under
 * a processing dialog and keeps its output as a temporary file, reset switches back to the
 * original photo, and saveCorrection writes the chosen file into the capture and model; cancel and
 * release drop everything. The three fields are the editing state, which saveState and
 * restoreState move to and from a map under subclass keys, and refreshDisplay shows
 * currentPhotoFile only while the subclass mode is active.
 */
package com.talrerel.osmose.core.capture.correction;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.chooser.config.EditorPresenter;
import com.talrerel.osmose.core.exception.DetailedException;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.visualization.gdxengine.commands.EngineCommands;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

/**
 * Photo correction computed in the background while a progress dialog is shown.
 *
 * Each implementation manages its own mode change.
 */
public abstract class PhotoCorrection extends BaseCorrectionHandler {
    /**
     * Temporary output of the last successful apply; reset and clearCapture delete it unless
     * saveCorrection has handed it to the model first.
     */
    private Optional<File> correctedFile = Optional.absent();
    /**
     * Set by setCapture from baseCapture.copy(); edits stay here until saveCorrection passes it to
     * onCaptureChanged.
     */
    protected Optional<? extends BaseCapture> capture = Optional.absent();
    /**
     * Set by reset, cleared by a successful apply and by clearCapture; while true, the original
     * photo is shown and saved.
     */
    private boolean useOriginalPhoto;

    public final void saveState(final Map<Enum, Serializable> savedState) {
        // The temp file and capture are written only when present but the flag always, so
        // restoreState reads missing keys back as absent.
        if (correctedFile.isPresent()) {
            savedState.put(tempFileKey(), correctedFile.get());
        }
        savedState.put(resetCaptureKey(), useOriginalPhoto);
        if (capture.isPresent()) {
            savedState.put(captureKey(), capture.get());
        }
    }

    public final void restoreState(final Optional<Map<Enum, Serializable>> savedState) {
        if (savedState.isPresent()) {
            correctedFile = Optional.fromNullable((File) savedState.get().get(tempFileKey()));
            // The flag is unboxed, so the map must hold resetCaptureKey, which saveState always
            // writes; an absent map leaves all fields unchanged.
            useOriginalPhoto = (Boolean) savedState.get().get(resetCaptureKey());
            capture = Optional.fromNullable((BaseCapture) savedState.get().get(captureKey()));
        }
    }

    /**
     * Clear currently edited capture.
     */
    @Override
    protected final void onRelease() {
        clearCapture();
    }

    /**
     * Refresh display if the correction panel is currently visible.
     */
    public final void refreshIfCurrentMode() {
        if (context.state.mode == getMode3d()) {
            refreshDisplay();
        }
    }

    /**
     * Driver method for setting the capture to edit.
     * @param baseCapture Capture to correct.
     */
    protected final void setCapture(final BaseCapture baseCapture) {
        // Clearing first deletes the previous temp file and resets the flag, so no correction
        // carries over from one capture to the next.
        clearCapture();
        capture = Optional.of(baseCapture.copy());
        if (context.state.mode == getMode3d()) {
            refreshDisplay();
        }
    }

    /**
     * The user edited the current modification, apply it on the display to see the result.
     */
    protected final void applyCorrection() {
        // The source is the photo shown now, so a second apply works on the previous corrected
        // file rather than the original; the destination is a temporary path built from the
        // original photo when known.
        final Optional<File> currentFile = currentPhotoFile();
        if (context != null && currentFile.isPresent()) {
            final String sourcePath = currentFile.get().getAbsolutePath();
            final Optional<String> destinationPath = Optional.of(
                UserCapture.temporaryCapturePath(
                    capture.isPresent() && capture.get().getOriginalPhoto().isPresent()
                        ? capture.get().getOriginalPhoto().get()
                        : currentFile.get().getAbsolutePath()
                ));
            // When a dialog is already active or the engine is unavailable, the request is dropped
            // without a report.
            if (!context.dialogs.isActive() && EngineCommands.isAvailable()) {
                context.dialogs.startProcessing(false);
                // The work is subscribed on Schedulers.io() and observed on the UI scheduler, where
                // the display refresh and dialog dismissal run.
                context.subscriptions.replace(Phase.NATIVE_PROCESSING, Completable.fromAction(() -> {
                    // Runs on the io thread; a false result throws, so the error handler reports
                    // the subclass's error text and the fields keep their earlier values.
                    if (!nativeCorrect(sourcePath, destinationPath.get(), capture.get())) {
                        throw new DetailedException("Native implementation returned false");
                    }
                    // On success the reset choice is left, and the new file becomes what
                    // currentPhotoFile returns.
                    useOriginalPhoto = false;
                    correctedFile = Optional.of(new File(destinationPath.get()));
                }).subscribeOn(Schedulers.io()).observeOn(AppController.getSettings().getScheduler()).subscribe(() -> {
                    refreshDisplay();
                    context.dialogs.endAllStates();
                }, e -> {
                    AppController.getSettings().onReport(ReportBuilder.warning(new DetailedException(Model.instance()
                        .text(getErrorString()), e)).withProject(context.state.currentState.project).report);
                    context.dialogs.endAllStates();
                }));
            }
        }
    }

    /**
     * Close editor, leaving current capture as is.
     */
    protected final void cancel() {
        // restore3dMode reads the capture, so it must run before clearCapture; the refresh then
        // acts only if the mode is still this correction's.
        restore3dMode();
        clearCapture();
        refreshDisplay();
    }

    /**
     * Reset photo to the captured photo without modification.
     */
    protected final void reset() {
        // The capture is kept and only the corrected file is deleted, so a later save passes no
        // corrected path to the model.
        useOriginalPhoto = true;
        if (correctedFile.isPresent()) {
            correctedFile.get().delete();
            correctedFile = Optional.absent();
        }
        if (context != null) {
            refreshDisplay();
        }
    }

    /**
     * Validate current correction and save it in model.
     */
    protected final void saveCorrection() {
        if (context != null && capture.isPresent()) {
            // A correction is written only when the original was requested or a corrected file
            // still exists on disk; otherwise only the mode is restored and the edit is dropped.
            if (useOriginalPhoto || (correctedFile.isPresent() && correctedFile.get().exists())) {
                final Optional<String> oldPath;
                if (useOriginalPhoto) {
                    oldPath = Optional.absent();
                } else {
                    oldPath = correctedFile.isPresent() ? Optional.of(correctedFile.get().getAbsolutePath()) : Optional.absent();
                    // Cleared here so clearCapture below does not delete the file just handed to
                    // updateUniqueFile.
                    correctedFile = Optional.absent();
                }
                final String newModelPath = UserCapture.correctedCapturePath(
                    capture.isPresent() && capture.get().getOriginalPhoto().isPresent()
                        ? capture.get().getOriginalPhoto().get()
                        : currentPhotoFile().get().getAbsolutePath()
                );
                capture.get().setPhoto(Model.files().updateUniqueFile(capture.get().getPhoto(), oldPath, newModelPath));
                context.state.onCaptureChanged(capture.get());
            }
            restore3dMode();
        }
        clearCapture();
        refreshDisplay();
    }

    abstract EditorPresenter.StateKey tempFileKey();

    abstract EditorPresenter.StateKey resetCaptureKey();

    abstract EditorPresenter.StateKey captureKey();

    protected abstract Mode3d getMode3d();

    protected abstract Strings getErrorString();

    protected abstract boolean nativeCorrect(final String sourcePath, final String destinationPath, final BaseCapture capture);

    /**
     * Make sure capture is loaded in the display if it is currently open.
     */
    private void refreshDisplay() {
        if (context.state.mode.equals(getMode3d())) {
            context.toolbox.setFile(currentPhotoFile());
        }
    }

    protected abstract void restore3dMode();

    /**
     * @return The photo that should currently be displayed with the correction panel.
     */
    private Optional<File> currentPhotoFile() {
        final Optional<File> currentFile;
        // Order: the original when reset, then an existing corrected file, then the capture's
        // photo, then its original, else absent; with the flag false and the temp file deleted on
        // disk, the capture's own photo is returned.
        if (useOriginalPhoto && capture.isPresent() && capture.get().getOriginalPhoto().isPresent()) {
            currentFile = FileCache.existingFile(capture.get().getOriginalPhoto());
        } else if (correctedFile.isPresent() && correctedFile.get().exists()) {
            currentFile = correctedFile;
        } else {
            if (capture.isPresent() && capture.get().getPhoto().isPresent()) {
                return FileCache.existingFile(capture.get().getPhoto());
            }
            if (capture.isPresent() && capture.get().getOriginalPhoto().isPresent()) {
                return FileCache.existingFile(capture.get().getOriginalPhoto());
            }
            currentFile = Optional.absent();
        }
        return currentFile;
    }

    private void clearCapture() {
        capture = Optional.absent();
        if (correctedFile.isPresent()) {
            correctedFile.get().delete();
        }
        correctedFile = Optional.absent();
        useOriginalPhoto = false;
    }

    private enum Phase {
        NATIVE_PROCESSING
    }
}
