/*
 * Holds one capture's state: photo paths as optionals, an original camera pose with a field of
 * view, a current camera pose that can move away from it and be reset, a mask, and a serialized
 * lines string. Subclasses fix the type and 3D mode at construction and implement copy(). For
 * that, copyIn duplicates the in-memory state and copyFiles then gives the copy its own photo and
 * mask files. Photo getters go through Model.files().fileIfExist, so the paths they return depend
 * on what that helper reports. Captures sort by date, then by id, and corrected or temporary photo
 * paths are derived from the original photo name.
 */
package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.FileUtils;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.geometry.CaptureData;
import com.talrerel.osmose.core.geometry.FloatVector3;

import java.io.Serializable;
import java.util.Date;

/**
 * Generic capture. Can be extended to be a user defined capture or a white page capture.
 */
public abstract class BaseCapture implements Capture, Comparable<BaseCapture>, Serializable {
    /**
     * getFileName inserts these suffixes before the extension to derive the corrected and
     * temporary photo paths from the original photo path.
     */
    private static final String TEMP_SUFFIX = "_temp";
    private static final String CORRECTED_SUFFIX = "_corrected";
    private final Mode3d associated3dMode;
    private final CaptureType type;
    private long id;
    /**
     * Every path starts absent rather than null, so getters, equals and hashCode can call Optional
     * methods on the fields directly.
     */
    private Optional<String> photoToDelete = Optional.absent();
    private Optional<String> originalCapturePhoto = Optional.absent();
    private Optional<String> capturePhoto = Optional.absent();
    private Optional<Date> captureDate = Optional.absent();
    /**
     * This is the pose recorded with the photo. The current pose below starts as separate zero
     * vectors and is set from this one by fillFromConverter or resetToOriginalCamera.
     */
    private FloatVector3 originalCameraPosition = new FloatVector3();
    private FloatVector3 originalCameraDirection = new FloatVector3();
    private FloatVector3 originalCameraUp = new FloatVector3();
    private float fov;
    private FloatVector3 cameraPosition = new FloatVector3();
    private FloatVector3 cameraDirection = new FloatVector3();
    private FloatVector3 cameraUp = new FloatVector3();
    /**
     * The mask is final and owned by this capture, so copyIn writes into the target's existing
     * mask instead of replacing it.
     */
    private final Mask mask = new Mask();
    private Optional<String> linesAsString = Optional.absent();

    /**
     * The two-argument constructor delegates here with id -1 and an absent date; fillFromConverter
     * also sets the id back to -1.
     */
    public BaseCapture(
            final CaptureType type,
            final Mode3d associated3dMode,
            final long id,
            final Optional<Date> date) {
        this.type = type;
        this.associated3dMode = associated3dMode;
        this.id = id;
        captureDate = date;
    }

    public BaseCapture(final CaptureType type, final Mode3d associated3dMode) {
        this(type, associated3dMode, -1L, Optional.absent());
    }

    /**
     * The name is the current time in units of 10 ms plus ".jpg"; for example, 1234567 ms gives
     * "123456.jpg". Two calls within the same 10 ms window return the same name.
     */
    public static String captureFileName() {
        return Long.toString(System.currentTimeMillis() / 10) + ".jpg";
    }

    public final CaptureType type() {
        return type;
    }

    public final Mode3d associated3dMode() {
        return associated3dMode;
    }

    /**
     * Copies every field except type and 3D mode, which are final and come from the target's own
     * constructor. Camera vectors are cloned, so in-place edits on either capture do not reach the
     * other; optionals and mask values are passed as they are. Photo paths are read from the
     * fields, not through the filtering getters, so a path is copied even if fileIfExist would
     * drop it.
     */
    public void copyIn(BaseCapture other) {
        other.setId(id);
        other.setDate(captureDate);
        other.setOriginalPhoto(originalCapturePhoto);
        other.setPhoto(capturePhoto);
        other.setPhotoToDelete(photoToDelete);
        other.setFov(fov);
        other.setOriginalCameraPosition(new FloatVector3(originalCameraPosition));
        other.setOriginalCameraDirection(new FloatVector3(originalCameraDirection));
        other.setOriginalCameraUp(new FloatVector3(originalCameraUp));
        other.setCameraPosition(new FloatVector3(cameraPosition));
        other.setCameraDirection(new FloatVector3(cameraDirection));
        other.setCameraUp(new FloatVector3(cameraUp));
        // The mask is copied field by field because other.mask() returns a final object that
        // cannot be swapped.
        other.mask().setId(mask.id);
        other.mask().setMask(mask.maskAsImage, mask.maskAsString);
        other.setLines(linesAsString);
    }

    /**
     * When this runs, other still points at the source files, as it does right after copyIn. Each
     * present file is copied to a new path and other is repointed to it, so the two captures stop
     * sharing files. The original photo is copied first because the corrected photo's destination
     * is derived from other's new original name.
     */
    public void copyFiles(BaseCapture other) {
        // getOriginalPhoto falls back to the corrected photo when fileIfExist does not report the
        // original. In that case the corrected file is what gets copied into the user capture
        // directory.
        if (other.getOriginalPhoto().isPresent()) {
            other.setOriginalPhoto(Optional.of(
                    Model.files().copyFile(
                            other.getOriginalPhoto().get(),
                            Model.files().fileFor(DirectoryType.USER_CAPTURE, captureFileName()))));
        }
        // The "mask_" prefix keeps this copy from colliding with the photo copied just before,
        // even when both names come from the same 10 ms window.
        if (other.mask().maskAsImage.isPresent()) {
            other.mask().maskAsImage = Optional.of(
                    Model.files().copyFile(
                            other.mask().maskAsImage.get(),
                            Model.files().fileFor(DirectoryType.USER_CAPTURE, "mask_" + captureFileName())));
        }
        // If the new original path ends in "123456.jpg", the corrected copy is written to the same
        // path ending in "123456_corrected.jpg".
        if (other.getPhoto().isPresent()) {
            other.setPhoto(Optional.fromNullable(
                    Model.files().copyFile(
                            other.capturePhoto.get(),
                            correctedCapturePath(other.getOriginalPhoto().get()))));
        }
    }

    public abstract BaseCapture copy();

    @Override
    public final long id() {
        return id;
    }

    public final void setId(final long id) {
        this.id = id;
    }

    public final Optional<Date> date() {
        return captureDate;
    }

    public final void setDate(final Optional<Date> date) {
        captureDate = date;
    }

    /**
     * The corrected photo is preferred; the result is absent only when getOriginalPhoto is also
     * absent.
     */
    @Override
    public final Optional<String> photoToDisplay() {
        final Optional<String> photo = getPhoto();
        return photo.isPresent() ? photo : getOriginalPhoto();
    }

    /**
     * When fileIfExist does not report the original, this returns getPhoto instead, so callers can
     * receive the corrected photo under this name.
     */
    public final Optional<String> getOriginalPhoto() {
        final Optional<String> result = Model.files().fileIfExist(originalCapturePhoto);
        return result.isPresent() ? result : getPhoto();
    }

    public final void setOriginalPhoto(final Optional<String> originalPhoto) {
        originalCapturePhoto = originalPhoto;
    }

    /**
     * The filtered value is written back into the field, so once fileIfExist reports absent, the
     * stored path is dropped for good. A getter call can therefore change the results of equals
     * and hashCode.
     */
    public final Optional<String> getPhoto() {
        capturePhoto = Model.files().fileIfExist(capturePhoto);
        return capturePhoto;
    }

    public final void setPhoto(final Optional<String> photo) {
        capturePhoto = photo;
    }

    public final Optional<String> photoToDelete() {
        return photoToDelete;
    }

    public final void setPhotoToDelete(final Optional<String> photoToDelete) {
        this.photoToDelete = photoToDelete;
    }

    public final FloatVector3 getOriginalCameraPosition() {
        return originalCameraPosition;
    }

    public final void setOriginalCameraPosition(final FloatVector3 originalCameraPosition) {
        this.originalCameraPosition = originalCameraPosition;
    }

    public final FloatVector3 getOriginalCameraDirection() {
        return originalCameraDirection;
    }

    public final void setOriginalCameraDirection(final FloatVector3 originalCameraDirection) {
        this.originalCameraDirection = originalCameraDirection;
    }

    public final FloatVector3 getOriginalCameraUp() {
        return originalCameraUp;
    }

    public final void setOriginalCameraUp(final FloatVector3 originalCameraUp) {
        this.originalCameraUp = originalCameraUp;
    }

    public final float getFov() {
        return fov;
    }

    public final void setFov(final float fov) {
        this.fov = fov;
    }

    public final FloatVector3 getCameraPosition() {
        return cameraPosition;
    }

    public final void setCameraPosition(final FloatVector3 cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public final FloatVector3 getCameraDirection() {
        return cameraDirection;
    }

    public final void setCameraDirection(final FloatVector3 cameraDirection) {
        this.cameraDirection = cameraDirection;
    }

    public final FloatVector3 getCameraUp() {
        return cameraUp;
    }

    public final void setCameraUp(final FloatVector3 cameraUp) {
        this.cameraUp = cameraUp;
    }

    /**
     * Assigns the original vector objects themselves, not copies. Afterwards, an in-place change
     * to the current camera also changes the original camera.
     */
    public final void resetToOriginalCamera() {
        setCameraPosition(getOriginalCameraPosition());
        setCameraDirection(getOriginalCameraDirection());
        setCameraUp(getOriginalCameraUp());
    }

    public final Optional<String> lines() {
        return linesAsString;
    }

    public final void setLines(final Optional<String> mLines) {
        linesAsString = mLines;
    }

    public Mask mask() {
        return mask;
    }

    /**
     * Equality ignores id, type, 3D mode, mask and lines, and requires the exact same class. fov
     * uses Float.compare, so NaN equals NaN and 0.0f differs from -0.0f.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final BaseCapture that = (BaseCapture) o;
        return ObjectUtils.equal(originalCapturePhoto, that.originalCapturePhoto)
                && ObjectUtils.equal(captureDate, that.captureDate)
                && ObjectUtils.equal(originalCameraPosition, that.originalCameraPosition)
                && ObjectUtils.equal(originalCameraDirection, that.originalCameraDirection)
                && ObjectUtils.equal(originalCameraUp, that.originalCameraUp)
                && Float.compare(fov, that.fov) == 0
                && ObjectUtils.equal(capturePhoto, that.capturePhoto)
                && ObjectUtils.equal(photoToDelete, that.photoToDelete)
                && ObjectUtils.equal(cameraPosition, that.cameraPosition)
                && ObjectUtils.equal(cameraDirection, that.cameraDirection)
                && ObjectUtils.equal(cameraUp, that.cameraUp);
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        int code = 0;
        code = ObjectUtils.hash(code, originalCapturePhoto);
        code = ObjectUtils.hash(code, capturePhoto);
        code = ObjectUtils.hash(code, photoToDelete);
        code = ObjectUtils.hash(code, captureDate);
        code = ObjectUtils.hash(code, originalCameraPosition);
        code = ObjectUtils.hash(code, originalCameraDirection);
        code = ObjectUtils.hash(code, originalCameraUp);
        code = ObjectUtils.hash(code, Float.valueOf(fov));
        code = ObjectUtils.hash(code, cameraPosition);
        code = ObjectUtils.hash(code, cameraDirection);
        code = ObjectUtils.hash(code, cameraUp);
        return code;
    }

    /**
     * Dates are passed as (o, this), which reverses the order compareOptionals gives; ids are
     * compared as (this, o) and only break ties between equal dates.
     */
    @Override
    public int compareTo(BaseCapture o) {
        int comparison = ObjectUtils.compareOptionals(o.captureDate, this.captureDate);
        return comparison == 0 ? ObjectUtils.compare(Long.valueOf(this.id), Long.valueOf(o.id())) : comparison;
    }

    /**
     * Holds the mask image path and string form, with its own id. The id defaults to -1 and is
     * separate from the capture id.
     */
    public static class Mask implements Serializable {
        public Optional<String> maskAsString = Optional.absent();
        public Optional<String> maskAsImage = Optional.absent();
        private long id = -1L;

        public long id() {
            return id;
        }

        public void setId(final long id) {
            this.id = id;
        }

        public void setMask(final Optional<String> maskAsImage, final Optional<String> maskAsString) {
            this.maskAsImage = maskAsImage;
            this.maskAsString = maskAsString;
        }

        /**
         * Deletes the image file before dropping both paths; the id is kept.
         */
        public void cleanMask() {
            Model.files().deleteIfExist(maskAsImage);
            maskAsImage = Optional.absent();
            maskAsString = Optional.absent();
        }

        /**
         * A mask is valid only with a non-empty string and an image path that fileIfExist reports,
         * so an empty string counts as invalid.
         */
        public boolean isValid() {
            return maskAsString.isPresent()
                    && !maskAsString.get().isEmpty()
                    && Model.files().fileIfExist(maskAsImage).isPresent();
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final Mask mask = (Mask) o;
            return id == mask.id
                    && ObjectUtils.equal(maskAsString, mask.maskAsString)
                    && ObjectUtils.equal(maskAsImage, mask.maskAsImage);
        }

        @Override
        public int hashCode() {
            int code = 0;
            code = ObjectUtils.hash(code, Long.valueOf(id));
            code = ObjectUtils.hash(code, maskAsString);
            code = ObjectUtils.hash(code, maskAsImage);
            return code;
        }
    }

    /**
     * Lets the factory create capture data under a fresh file name. It then resets base to id -1,
     * stamps it with the current date, and loads the data's camera into the original pose. The
     * data is returned so the caller can read subclass-specific values.
     */
    protected static <T extends CaptureData> T fillFromConverter(
            BaseCapture base, CaptureData.CaptureDataFactory<T> generic) {
        final String capturePhotoFileName = captureFileName();
        final T data = generic.create(capturePhotoFileName);
        base.setId(-1L);
        base.setOriginalPhoto(Optional.of(data.photo));
        base.setDate(Optional.of(new Date()));
        base.setOriginalCameraDirection(data.direction);
        base.setOriginalCameraPosition(data.position);
        base.setOriginalCameraUp(data.up);
        base.setFov(data.fov);
        // The current pose gets the very same vector objects as the original pose, as in
        // resetToOriginalCamera.
        base.setCameraDirection(base.getOriginalCameraDirection());
        base.setCameraPosition(base.getOriginalCameraPosition());
        base.setCameraUp(base.getOriginalCameraUp());
        return data;
    }

    public static String correctedCapturePath(final String originalPhoto) {
        return getFileName(originalPhoto, CORRECTED_SUFFIX);
    }

    public static String temporaryCapturePath(final String originalPhoto) {
        return getFileName(originalPhoto, TEMP_SUFFIX);
    }

    /**
     * Inserts the suffix before the extension. If extensionIndex gives the dot position, 3 for
     * "abc.jpg", the result is "abc_corrected.jpg". For "abc" it gives -1, and the result is
     * "abc_corrected." because the dot is always appended.
     */
    private static String getFileName(final String originalPhoto, final String suffix) {
        final int fileExtensionIndex = FileUtils.extensionIndex(originalPhoto);
        return new StringBuilder(
                        fileExtensionIndex == -1
                                ? originalPhoto
                                : originalPhoto.substring(0, fileExtensionIndex))
                .append(suffix)
                .append(".")
                .append(
                        FileUtils.extensionIndex(originalPhoto) == -1
                                ? ""
                                : originalPhoto.substring(FileUtils.extensionIndex(originalPhoto) + 1))
                .toString();
    }

    public enum CaptureType {
        USER,
        WHITEPAGE,
    }
}
