package com.talrerel.outline.io;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * The structure of a cupboard door profile: its type name (for example "struct_2h") and the
 * vertices of its frame.
 */
public final class StructureModel {
	public String type;
	public final Array<Vector3> vertices = new Array<Vector3>();
}
