package com.talrerel.osmose.core.model.objects.runtime.environments.captures;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.geometry.CaptureData;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;

import java.util.Date;

/**
 * A photo taken by the user, shown frozen with the room over it.
 */
public class UserCapture extends BaseCapture {

    public UserCapture() {
        super(CaptureType.USER, Mode3d.FREEZE);
    }

    public UserCapture(final long id, final Optional<Date> date) {
        super(CaptureType.USER, Mode3d.FREEZE, id, date);
    }

    /**
     * A new capture filled from the data the factory gives for a new photo file name.
     */
    public static UserCapture from(final CaptureData.CaptureDataFactory<? extends CaptureData> factory) {
        final UserCapture capture = new UserCapture();
        fillFromConverter(capture, factory);
        return capture;
    }

    @Override
    public UserCapture copy() {
        final UserCapture copy = new UserCapture();
        copyIn(copy);
        return copy;
    }

    /**
     * Copies this capture into other, then gives other its own copies of the files.
     */
    public void copyInWithNewFiles(final UserCapture other) {
        copyIn(other);
        copyFiles(other);
    }
}
