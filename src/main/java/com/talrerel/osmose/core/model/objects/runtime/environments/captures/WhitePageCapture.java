package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.geometry.CaptureData;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.IntVector2;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.geometry.CaptureParameters;

import java.util.Date;

/**
 * A photo of a room with a white page on the floor, whose camera pose comes from the detected
 * page and the sensors.
 */
public class WhitePageCapture extends BaseCapture {
    private String detectedPage;
    private Optional<FloatVector3> gravity = Optional.absent();
    private Optional<FloatVector3> gyroscope = Optional.absent();
    private final IntVector2 maxCameraResolution = new IntVector2();
    private final FloatVector2 focalLength = new FloatVector2();
    private final FloatVector2 sensorSize = new FloatVector2();

    public WhitePageCapture() {
        super(CaptureType.WHITEPAGE, Mode3d.FREEZE_WHITE_PAGE);
    }

    public WhitePageCapture(final long id, final Optional<Date> date) {
        super(CaptureType.WHITEPAGE, Mode3d.FREEZE_WHITE_PAGE, id, date);
    }

    /**
     * A new capture filled from the parameters the factory gives for a new photo file name.
     */
    public static WhitePageCapture from(final CaptureData.CaptureDataFactory<CaptureParameters> factory) {
        final WhitePageCapture capture = new WhitePageCapture();
        final CaptureParameters parameters = fillFromConverter(capture, factory);
        capture.setDetectedPage(parameters.detectedPage);
        capture.setGravity(parameters.gravity);
        capture.setGyroscope(parameters.gyroscope);
        capture.setCameraInfo(parameters.maxResolution, parameters.focalLength, parameters.sensorSize);
        return capture;
    }

    public final String detectedPage() {
        return detectedPage;
    }

    public final void setDetectedPage(final String detectedPage) {
        this.detectedPage = detectedPage;
    }

    public final Optional<FloatVector3> gravity() {
        return gravity;
    }

    public final void setGravity(final Optional<FloatVector3> gravity) {
        this.gravity = gravity;
    }

    public final Optional<FloatVector3> gyroscope() {
        return gyroscope;
    }

    public final void setGyroscope(final Optional<FloatVector3> gyroscope) {
        this.gyroscope = gyroscope;
    }

    public final IntVector2 maxCameraResolution() {
        return maxCameraResolution;
    }

    public final FloatVector2 focalLength() {
        return focalLength;
    }

    public final FloatVector2 sensorSize() {
        return sensorSize;
    }

    /**
     * Values are copied into this capture's own vectors.
     */
    public final void setCameraInfo(
            final IntVector2 maxCameraResolution,
            final FloatVector2 focalLength,
            final FloatVector2 sensorSize) {
        this.maxCameraResolution.copyFrom(maxCameraResolution);
        this.focalLength.copyFrom(focalLength);
        this.sensorSize.copyFrom(sensorSize);
    }

    /**
     * Also copies the page, sensors and camera characteristics when other is a white page capture.
     */
    @Override
    public void copyIn(final BaseCapture other) {
        super.copyIn(other);
        if (other instanceof WhitePageCapture) {
            final WhitePageCapture whitePage = (WhitePageCapture) other;
            whitePage.setDetectedPage(detectedPage);
            whitePage.setGravity(gravity);
            whitePage.setGyroscope(gyroscope);
            whitePage.setCameraInfo(maxCameraResolution, focalLength, sensorSize);
        }
    }

    @Override
    public WhitePageCapture copy() {
        final WhitePageCapture copy = new WhitePageCapture();
        copyIn(copy);
        return copy;
    }

    /**
     * Copies this capture into other, then gives other its own copies of the files.
     */
    public void copyInWithNewFiles(final WhitePageCapture other) {
        copyIn(other);
        copyFiles(other);
    }
}
