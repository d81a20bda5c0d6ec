package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/**
 * Recorded state of a sub three-D part instance : various settings that can be
 * customized : * is shade opaque ? * is shade rotated ?
 */
public class InstanceState implements Serializable, Comparable<InstanceState> {

    /** Is shade Opaque. */
    private boolean isOpaque;

    /** Is shade Rotated. */
    private boolean isRotated;

    public boolean isOpaque() {
        return isOpaque;
    }

    public void setOpaque(boolean isOpaque) {
        this.isOpaque = isOpaque;
    }

    public boolean isRotated() {
        return isRotated;
    }

    public void setRotated(boolean isRotated) {
        this.isRotated = isRotated;
    }

    /**
     * Load only user-modifiable infos, from a given InstanceState object.
     *
     * @param instanceState instance state to reuse.
     * @param opacityStyle opacity style; the opacity is kept only when activable.
     * @param rotationStyle rotation style; the rotation is kept only when activable.
     */
    public void loadUserModifications(
            InstanceState instanceState,
            ShadeOpacityStyle opacityStyle,
            ShadeRotationStyle rotationStyle) {
        // A flag survives only when the source has it set and its style is ACTIVABLE. Any other
        // style clears it. A null style throws.
        this.setOpaque(
                instanceState.isOpaque()
                        && opacityStyle.equals(ShadeOpacityStyle.ACTIVABLE));
        this.setRotated(
                instanceState.isRotated()
                        && rotationStyle.equals(ShadeRotationStyle.ACTIVABLE));
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Exact class match, so subclasses are never equal to an InstanceState.
        if (obj != null && obj.getClass() == InstanceState.class) {
            InstanceState other = (InstanceState) obj;

            result =
                    ObjectUtils.equal(isOpaque, other.isOpaque)
                            && ObjectUtils.equal(isRotated, other.isRotated);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same two flags that equals compares, opacity first.
        return com.talrerel.osmose.core.util
                .ObjectUtils.hash(
                                com.talrerel.osmose.core.util.ObjectUtils.hash(
                                                0, isOpaque),
                                isRotated);
    }

    @Override
    public int compareTo(InstanceState instanceState) {
        int cmp;

        // Orders by opacity, then by rotation. Zero happens exactly when equals is true.
        cmp = ObjectUtils.compare(isOpaque, instanceState.isOpaque);
        if (cmp == 0) {
            cmp = ObjectUtils.compare(isRotated, instanceState.isRotated);
        }
        return cmp;
    }
}
