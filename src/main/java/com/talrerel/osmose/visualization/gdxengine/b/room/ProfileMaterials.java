package com.talrerel.osmose.visualization.gdxengine.b.room;

import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * The materials of a {@link Profile}'s parts. Profile sets up the niche, floor, structure and rail
 * materials; the others start as plain named materials, which a material set may replace by id.
 */
public final class ProfileMaterials {
    public Material nicheMaterial;
    public Material floorMaterial;
    public Material structureMaterial;
    public Material railMaterial;
    public Material frontMaterial = new Material("Material_Front");
    public Material sideMaterial = new Material("Material_Side");
    public Material panelMaterial = new Material("Material_Panel");
    public Material wallMaterial = new Material("Material_Wall");
    /** One material per door panel, named by setMaterialNames. */
    public final Array<Material> panelMaterials = new Array<>();
    /** Structure points of the last door file read. */
    public Array<Vector3> vertices;

    /** The door layouts use up to four panel materials, A to D. */
    public ProfileMaterials() {
        setMaterialNames(Array.with("Material_A", "Material_B", "Material_C", "Material_D"));
    }

    /**
     * Gives the door panels one material per name, in order.
     */
    public void setMaterialNames(final Array<String> names) {
        panelMaterials.clear();
        for (final String name : names) {
            panelMaterials.add(new Material(name));
        }
    }

    public void setVertices(final Array<Vector3> vertices) {
        this.vertices = vertices;
    }
}
