package com.talrerel.osmose.visualization.gdxengine.background;

import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;

/**
 * Attribute types of the background planes: the face culling of a plane, and the texture unit a
 * plane samples its diffuse texture from (the camera frame is bound there outside the batch).
 */
public final class AttributeKeys {

    public static final long cullFaceAttribute = IntAttribute.CullFace;

    public static final long TEXTURE_INDEX = Key.TEXTURE_INDEX;

    private AttributeKeys() {
    }

    /** Registers the texture index type; register is only reachable from an attribute class. */
    private static final class Key extends IntAttribute {
        static final long TEXTURE_INDEX = register("textureIndex");

        private Key() {
            super(TEXTURE_INDEX);
        }
    }
}
