package com.talrerel.osmose.core.capture.correction;

import com.badlogic.gdx.math.Vector2;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.IntVector2;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;

import java.io.File;
import java.util.List;

/**
 * Display side of capture correction. It is also a CorrectionHandler, so it gets the same validate
 * and event calls as the fixes; its context is the ProjectPresenter.
 */
public interface CaptureDisplay extends CorrectionHandler {
    void showPhoto(final File file, final IntVector2 maxResolution, final FloatVector2 focalLength, final FloatVector2 sensorSize);
    void showWhitePage(final WhitePageCapture capture);
    void showOverlay(final ProjectState state);
    void setContext(final ProjectPresenter context);
    void hide();
    void clear();
    void showLines(final List<Vector2> corners);
    void detectPoints(final Vector2 photoSize);
}
