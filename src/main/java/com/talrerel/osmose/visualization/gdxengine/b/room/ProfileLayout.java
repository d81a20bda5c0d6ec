/*
 * Builds the parts of one door structure from a profile, a size and a structure type. The
 * constructor picks a panel arrangement and stacks panels along Y with 10-unit gaps, placing rail
 * meshes in those gaps; these go into frontParts. It then adds two copies of one model near the
 * bottom corners as backParts. Panels are built flat and turned -90° about X, and rails are turned
 * -90° about Y. addHighLayout holds the arrangement that the TEMPO and PIANO types share, and
 * partPositions keeps copies of panel positions for the types that record them.
 */
package com.talrerel.osmose.visualization.gdxengine.b.room;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.model.loader.BoundedModel;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.furniture.ModelLabel;
import com.talrerel.osmose.visualization.gdxengine.furniture.PanelItem;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;

public final class ProfileLayout {
    private final Profile profile;
    private final CupboardDoor.StructureType type;
    private final float width;
    private final float height;
    private final float margin;

    private final Array<Vector3> rails;
    /**
     * Copies of panel positions, taken after translate and rotate. PLEIN records one, 2H and MEZZO
     * record three from top to bottom, 3H records four from bottom to top, and TEMPO and PIANO
     * record none.
     */
    private Array<Vector3> partPositions;
    /**
     * Panels come first, then rails, in the order each case adds them.
     */
    Array<Group> frontParts;
    /**
     * Holds exactly the two bottom models added at the end of the constructor.
     */
    Array<Group> backParts;

    public ProfileLayout(Profile profile, float width, float height, CupboardDoor.StructureType type, Array<Vector3> absoluteRails, float margin) {
        this.profile = profile;
        this.type = type;
        this.width = width;
        this.height = height;
        // Stored doubled: a margin of 10 becomes 20, so rails are width - 20 long.
        this.margin = 2 * margin;
        rails = absoluteRails;
        partPositions = new Array<>();

        Array<Group> tmpParts = new Array<>();
        float ratio_B;
        float ratio_C;
        float ratio_D;

        switch (this.type) {
            // A single panel covering the full width and height, with no rails.
            case STRUCT_PLEIN: {
                PanelItem p_A;
                p_A = new PanelItem(width, height, profile.materials.panelMaterials.get(0));
                p_A.rotate(Vector3.X, -90f, true);
                tmpParts.add(p_A);
                partPositions.add(p_A.position.cpy());
                break;
            }
            case STRUCT_2H: {
                // Three equal panels and two 10-unit gaps fill the height. At 620 each panel is
                // 200; the top moves up 210, the bottom moves down 210 and the middle stays
                // centred.
                ratio_B = (height - 20) / 3;
                ratio_C = (height - 20) / 3;
                PanelItem p_A, p_B;
                p_A = new PanelItem(width, ratio_B, profile.materials.panelMaterials.get(0));
                p_B = new PanelItem(width, ratio_C, profile.materials.panelMaterials.get(1));
                PanelItem p_C = new PanelItem(width, ratio_C, profile.materials.panelMaterials.get(2));
                p_C.translate(new Vector3(0, -ratio_C - 10, 0), true);
                p_A.translate(new Vector3(0, 10.f + ratio_B, 0), true);
                tmpParts.add(p_A);
                tmpParts.add(p_B);
                tmpParts.add(p_C);
                p_A.rotate(Vector3.X, -90f, true);
                p_B.rotate(Vector3.X, -90f, true);
                p_C.rotate(Vector3.X, -90f, true);

                // The rails sit halfway between adjacent panel centres, at ±(10 + ratio)/2, which
                // is ±105 for a height of 620, so each falls inside a gap.
                Group r1 = new AoTexturedMesh(width - this.margin, 0, rails, null, profile.materials.sideMaterial, null);
                Group r2 = new AoTexturedMesh(width - this.margin, 0, rails, null, profile.materials.sideMaterial, null);
                r2.translate(new Vector3(0, -(10.f + ratio_C) / 2, 0), true);
                r1.translate(new Vector3(0, (10.f + ratio_C) / 2, 0), true);
                r2.rotate(Vector3.Y.cpy(), -90.f, true);
                r1.rotate(Vector3.Y.cpy(), -90.f, true);

                tmpParts.add(r1);
                tmpParts.add(r2);
                partPositions.add(p_A.position.cpy());
                partPositions.add(p_B.position.cpy());
                partPositions.add(p_C.position.cpy());
                break;
            }
            case STRUCT_3H: {

                // Four equal panels and three gaps. At 830 each panel is 200, centred at +315,
                // +105, -105 and -315, from 1.5 × 200 + 15 and 200 / 2 + 5.
                ratio_C = (height - 30) / 4;
                ratio_B = (height - 30) / 4;
                ratio_D = (height - 30) / 4;

                PanelItem p_A, p_B, p_C, p_D;
                p_A = new PanelItem(width, ratio_B, profile.materials.panelMaterials.get(0));
                p_B = new PanelItem(width, ratio_C, profile.materials.panelMaterials.get(1));
                p_C = new PanelItem(width, ratio_D, profile.materials.panelMaterials.get(2));
                p_D = new PanelItem(width, ratio_D, profile.materials.panelMaterials.get(3));

                p_D.translate(new Vector3(0, -1.5f * ratio_D - 15, 0), true);
                p_C.translate(new Vector3(0, -ratio_D / 2 - 5, 0), true);
                p_B.translate(new Vector3(0, ratio_B / 2 + 5, 0), true);
                p_A.translate(new Vector3(0, 1.5f * ratio_B + 15, 0), true);

                tmpParts.add(p_A);
                tmpParts.add(p_B);
                tmpParts.add(p_C);
                tmpParts.add(p_D);

                p_A.rotate(Vector3.X, -90f, true);
                p_B.rotate(Vector3.X, -90f, true);
                p_C.rotate(Vector3.X, -90f, true);
                p_D.rotate(Vector3.X, -90f, true);

                Group r1 = new AoTexturedMesh(width - this.margin, 0, rails, null, profile.materials.sideMaterial, null);
                Group r2 = new AoTexturedMesh(width - this.margin, 0, rails, null, profile.materials.sideMaterial, null);
                Group r3 = new AoTexturedMesh(width - this.margin, 0, rails, null, profile.materials.sideMaterial, null);

                // For that height the outer rails go to +210 and -210, halfway between the outer
                // pairs of panels; r2 keeps the centred position, in the gap between the two
                // middle panels.
                r3.translate(new Vector3(0, -(10.f + ratio_D), 0), true);
                r1.translate(new Vector3(0, 10.f + ratio_D, 0), true);

                r3.rotate(Vector3.Y.cpy(), -90.f, true);
                r2.rotate(Vector3.Y.cpy(), -90.f, true);
                r1.rotate(Vector3.Y.cpy(), -90.f, true);

                tmpParts.add(r1);
                tmpParts.add(r2);
                tmpParts.add(r3);

                // Recorded bottom panel first, the reverse of the other multi-panel cases.
                partPositions.add(p_D.position.cpy());
                partPositions.add(p_C.position.cpy());
                partPositions.add(p_B.position.cpy());
                partPositions.add(p_A.position.cpy());
                break;
            }
            case STRUCT_TEMPO: {
                // The middle panel is fixed at 170 and the bottom at 1033. Heights up to 1223
                // (their sum plus the two 10-unit gaps) produce no front parts at all. This case
                // and STRUCT_PIANO add nothing to partPositions.
                if (height <= 1223) {
                    break;
                }
                addHighLayout(tmpParts, 170, 1033);
                break;
            }
            case STRUCT_PIANO: {
                // The bottom panel takes 36% of the height and the middle is fixed at 300. Front
                // parts are skipped when height is at most (300 + 20) / 0.64 = 500.
                ratio_B = height * 0.36f;
                if (height <= (320 + ratio_B)) {
                    break;
                }
                // ratio_B here is the bottom height, passed as addHighLayout's ratio_C. At height
                // 1000 the bottom is 360, the middle 300 and the top 320.
                addHighLayout(tmpParts, 300, ratio_B);
                break;
            }
            case STRUCT_MEZZO: {
                // A double-height middle panel between two single ones, in quarter units. At 820
                // the unit is 200, giving 200 + 400 + 200 plus two gaps; the outer panels are
                // centred at ±310 and both use material 0.
                ratio_B = (height - 20) / 4;
                PanelItem p_A, p_B;
                p_A = new PanelItem(width, ratio_B, profile.materials.panelMaterials.get(0));
                p_B = new PanelItem(width, 2 * ratio_B, profile.materials.panelMaterials.get(1));
                PanelItem p_C = new PanelItem(width, ratio_B, profile.materials.panelMaterials.get(0));
                p_C.translate(new Vector3(0, -ratio_B * 1.5f - 10, 0), true);
                p_A.translate(new Vector3(0, 1.5f * ratio_B + 10, 0), true);
                tmpParts.add(p_A);
                tmpParts.add(p_B);
                tmpParts.add(p_C);
                p_A.rotate(Vector3.X, -90f, true);
                p_B.rotate(Vector3.X, -90f, true);
                p_C.rotate(Vector3.X, -90f, true);

                Group r1 = new AoTexturedMesh(width - this.margin, 0, rails, null, profile.materials.sideMaterial, null);
                Group r2 = new AoTexturedMesh(width - this.margin, 0, rails, null, profile.materials.sideMaterial, null);
                // In that example the rails sit at ±(400 + 10)/2 = ±205, just past the middle
                // panel's 200 half-height and inside each gap.
                r2.translate(new Vector3(0, -(2 * ratio_B + 10) / 2, 0), true);
                r1.translate(new Vector3(0, (2 * ratio_B + 10) / 2, 0), true);
                r2.rotate(Vector3.Y.cpy(), -90.f, true);
                r1.rotate(Vector3.Y.cpy(), -90.f, true);

                tmpParts.add(r1);
                tmpParts.add(r2);

                partPositions.add(p_A.position.cpy());
                partPositions.add(p_B.position.cpy());
                partPositions.add(p_C.position.cpy());
                break;
            }
        }
        frontParts = tmpParts;
        tmpParts = new Array<>();
        // The same model path is queued, and finishLoading is called before the two labels are
        // created from that path.
        AssetCleanup.primaryAssets.load("3d/profiles/parts/roulettes.g3dj", BoundedModel.class);
        AssetCleanup.primaryAssets.load("3d/profiles/parts/roulettes.g3dj", BoundedModel.class);
        AssetCleanup.primaryAssets.finishLoading();
        ModelLabel l1 = new ModelLabel("3d/profiles/parts/roulettes.g3dj");
        ModelLabel l2 = new ModelLabel("3d/profiles/parts/roulettes.g3dj");
        l1.rotate(Vector3.Y, 180f, true);
        l2.rotate(Vector3.Y, 180f, true);
        // Both models are turned 180° about Y and set on the bottom edge at z -5, inset by 50 plus
        // the original margin from each side. Width 800 and margin 10 give x = -340 and +340.
        l1.translate(new Vector3(-width * 0.5f + 50 + this.margin * 0.5f, -height * 0.5f, -5), true);
        l2.translate(new Vector3(width * 0.5f - 50 - this.margin * 0.5f, -height * 0.5f, -5), true);
        tmpParts.add(l1);
        tmpParts.add(l2);
        backParts = tmpParts;
    }

    /**
     * Stacks three panels upward from the bottom edge: a bottom of height ratio_C, a middle of
     * ratio_B, and a top that takes what is left after two 10-unit gaps. With height 1500 and
     * TEMPO's 170 and 1033, the top is 277. The bottom spans -750 to 283, the middle 293 to 463
     * and the top 473 to 750.
     */
    private void addHighLayout(Array<Group> tmpParts, float ratio_B, float ratio_C) {
        float ratio_D;
        ratio_D = height - ratio_B - 20 - ratio_C;
        PanelItem p_A = new PanelItem(width, ratio_D, profile.materials.panelMaterials.get(0));
        PanelItem p_B = new PanelItem(width, ratio_B, profile.materials.panelMaterials.get(1));
        // The bottom and top panels share material 0; the middle uses material 1.
        PanelItem p_C = new PanelItem(width, ratio_C, profile.materials.panelMaterials.get(0));
        p_C.translate(new Vector3(0, (ratio_C - height) / 2, 0), true);
        p_B.translate(new Vector3(0, -height / 2 + ratio_C + ratio_B / 2 + 10, 0), true);
        p_A.translate(new Vector3(0, ratio_D / 2 + (-height / 2 + ratio_C + ratio_B + 20), 0), true);
        tmpParts.add(p_A);
        tmpParts.add(p_B);
        tmpParts.add(p_C);
        p_A.rotate(Vector3.X, -90f, true);
        p_B.rotate(Vector3.X, -90f, true);
        p_C.rotate(Vector3.X, -90f, true);

        Group r1 = new AoTexturedMesh(width - margin, 0, rails, null, profile.materials.sideMaterial, null);
        Group r2 = new AoTexturedMesh(width - margin, 0, rails, null, profile.materials.sideMaterial, null);
        // Each rail is centred 5 above the panel below it, in the middle of its gap: 288 and 468
        // in the 1500 example.
        r2.translate(new Vector3(0, -height / 2 + ratio_C + 5, 0), true);
        r1.translate(new Vector3(0, -height / 2 + ratio_C + (10) + 5 + ratio_B, 0), true);
        r2.rotate(Vector3.Y.cpy(), -90.f, true);
        r1.rotate(Vector3.Y.cpy(), -90.f, true);
        tmpParts.add(r1);
        tmpParts.add(r2);
    }
}
