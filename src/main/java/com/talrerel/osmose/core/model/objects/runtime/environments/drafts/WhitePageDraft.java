/*
 * Collects a white page photo path, camera resolution, focal length, sensor size, optional gravity
 * and gyroscope readings, and a set of points before they become a white page capture. A draft can
 * be filled from an existing capture, copied into another draft, cleared back to zeros, and
 * ordered by its photo path. Building a project from it is refused.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.drafts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentInterface;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.IntVector2;

/**
 * Temporary holder for capture data before it is converted to a white page capture.
 */
public class WhitePageDraft implements EnvironmentInterface<WhitePageDraft> {
    /**
     * These vectors are final and only changed in place, so the setters copy values into them and
     * never keep the caller's objects.
     */
    private final WhitePagePoints points = new WhitePagePoints();
    private final IntVector2 maxCameraResolution = new IntVector2();
    private final FloatVector2 focalLength = new FloatVector2();
    private final FloatVector2 sensorSize = new FloatVector2();
    private Optional<String> capturePhoto = Optional.absent();
    private Optional<FloatVector3> gravity = Optional.absent();
    private Optional<FloatVector3> gyroscope = Optional.absent();

    /**
     * The capture must have a photo to display, because Guava's get throws IllegalStateException
     * on an absent value. The points are left untouched.
     */
    public final void overrideWithCaptureData(final WhitePageCapture capture) {
        setPhoto(capture.photoToDisplay().get());
        setCameraInfo(capture.maxCameraResolution(), capture.focalLength(), capture.sensorSize());
        setSensorInfo(capture.gravity(), capture.gyroscope());
    }

    public final void setPhoto(final String photo) {
        capturePhoto = Optional.of(photo);
    }

    public final void setCameraInfo(
            final IntVector2 maxCameraResolution,
            final FloatVector2 focalLength,
            final FloatVector2 sensorSize) {
        this.maxCameraResolution.copyFrom(maxCameraResolution);
        this.focalLength.copyFrom(focalLength);
        this.sensorSize.copyFrom(sensorSize);
    }

    /**
     * Unlike the camera vectors, these optionals are stored by reference.
     */
    public final void setSensorInfo(
            final Optional<FloatVector3> gravity, final Optional<FloatVector3> gyroscope) {
        this.gravity = gravity;
        this.gyroscope = gyroscope;
    }

    public IntVector2 maxCameraResolution() {
        return maxCameraResolution;
    }

    public FloatVector2 focalLength() {
        return focalLength;
    }

    public FloatVector2 sensorSize() {
        return sensorSize;
    }

    public Optional<FloatVector3> gravity() {
        return gravity;
    }

    public Optional<FloatVector3> gyroscope() {
        return gyroscope;
    }

    /**
     * Resets the photo, camera vectors and sensor readings to absent or zero, then clears the
     * points.
     */
    @Override
    public void clear() {
        capturePhoto = Optional.absent();
        maxCameraResolution.set(0, 0);
        focalLength.set(0.0F, 0.0F);
        sensorSize.set(0.0F, 0.0F);
        setSensorInfo(Optional.absent(), Optional.absent());
        points.clear();
    }

    @Override
    public void removeAllIds() {
        // Nothing to do: a draft holds no ids.
    }

    /**
     * Throws for either value of makeFullCopy.
     */
    @Override
    public void prepareForCreation(final boolean makeFullCopy) {
        throw new UnsupportedOperationException(
                "This is a white page draft and should not be used to create a project. "
                        + "Convert it to a white "
                        + "page capture before saving it.");
    }

    /**
     * Photo and sensor optionals are shared with other. Camera values are copied into other's own
     * vectors, and the points go through points.copyIn.
     */
    @Override
    public void copyIn(final WhitePageDraft other) {
        other.capturePhoto = capturePhoto;
        points.copyIn(other.points);
        other.setCameraInfo(maxCameraResolution, focalLength, sensorSize);
        other.setSensorInfo(gravity, gyroscope);
    }

    /**
     * A draft is empty whenever fileIfExist does not report the photo, so a draft with a path set
     * can still count as empty.
     */
    @Override
    public boolean isEmpty() {
        return !Model.files().fileIfExist(capturePhoto).isPresent();
    }

    @Override
    public Optional<String> mainPhoto() {
        return capturePhoto;
    }

    /**
     * Gravity and gyroscope take no part in equality or hashing, so drafts that differ only in
     * sensor readings are equal.
     */
    @Override
    public boolean environmentEquals(final WhitePageDraft other) {
        return ObjectUtils.equal(capturePhoto, other.capturePhoto)
                && ObjectUtils.equal(maxCameraResolution, other.maxCameraResolution)
                && ObjectUtils.equal(focalLength, other.focalLength)
                && ObjectUtils.equal(sensorSize, other.sensorSize)
                && ObjectUtils.equal(points, other.points);
    }

    @Override
    public int environmentHashCode() {
        int code = 0;
        code = ObjectUtils.hash(code, capturePhoto);
        code = ObjectUtils.hash(code, maxCameraResolution);
        code = ObjectUtils.hash(code, focalLength);
        code = ObjectUtils.hash(code, sensorSize);
        code = ObjectUtils.hash(code, points);
        return code;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final WhitePageDraft whitePageDraft = (WhitePageDraft) o;
        return this.environmentEquals(whitePageDraft);
    }

    @Override
    public int hashCode() {
        return this.environmentHashCode();
    }

    /**
     * Orders by photo path alone, so drafts that are not equal can still compare as 0.
     */
    @Override
    public int compareTo(WhitePageDraft o) {
        return ObjectUtils.compareOptionals(capturePhoto, o.capturePhoto);
    }
}
