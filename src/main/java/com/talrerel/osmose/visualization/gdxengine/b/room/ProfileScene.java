/*
 * Builds the scene object for a profile. It holds a main mesh along the bottom and top rail
 * outlines and writes derived door sizes back into the profile. It adds one female anchor and one
 * configuration entry per door, a RoomBoundary child and, when profileDepth is positive, side,
 * roof and floor panels. Order matters: setLayout precedes buildConfig, which reads getLayout, and
 * moveAll runs before any door is attached on desktop. applyTo passes material changes to door
 * children when the side material matches.
 */
package com.talrerel.osmose.visualization.gdxengine.b.room;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.anchor.serialization.AnchorLocation;
import com.talrerel.anchor.serialization.AnchorPlacement;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.model.material.MaterialSet;
import com.talrerel.outline.io.Outline;
import com.talrerel.poi.serialization.Poi;
import com.talrerel.poi.serialization.PoiConfiguration;
import com.talrerel.osmose.visualization.gdxengine.collision.AbstractNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.PanelItem;
import com.talrerel.osmose.visualization.gdxengine.geometry.placement.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.util.ArrayList;
import java.util.Iterator;

public final class ProfileScene extends Furniture2 {
    public final Profile profile;
    public RoomBoundary boundary;

    public ProfileScene(Profile profile) {
        super(new AoTexturedMesh(profile.profileWidth, profile.profileHeight, profile.bottomRailVertices, profile.topRailVertices, profile.materials.frontMaterial, new Vector3(18, 0, 0)), profile.sequence);
        this.profile = profile;
        getModel().translate(Vector3.Y.cpy().scl(profile.profileHeight * 0.5f), true);
        getModel().rotate(Vector3.Y.cpy(), -90f, true);
        super.sceneIndex = 5;
        this.orient(Model3D.Orientation.floor);
        float bottomRailDepth = Outline.measureSize(profile.bottomRailVertices).y;

        // Door height is the profile height minus the bottom rail depth and a 10-unit allowance.
        profile.height = profile.profileHeight - bottomRailDepth - 10;
        // Each door takes an equal share of the width, plus one structure-outline overlap per
        // inner joint. Width 2000, outline depth 40 and two doors give (2000 + 40) / 2 = 1020.
        profile.depth = (this.profile.profileWidth + (Outline.measureSize(this.profile.structureVertices).y) * (this.profile.count - 1)) / this.profile.count;
        // Trims each side by half the outline depth less the anchor offset. With 1020, 40 and an
        // offset y of 5, the result is 1020 - 2 × 15 = 990.
        profile.width = profile.depth - 2 * (Outline.measureSize(profile.structureVertices).y / 2 - Profile.anchorOffset(profile.profileName).y);
        // width here is the per-door span stored in profile.depth, not profile.width.
        float width = profile.depth, height = profile.height;
        AnchorSet tmp = new AnchorSet();
        float doorSpacing = Outline.measureSize(this.profile.structureVertices).y;
        Array<AnchorPlacement> femaleItems = new Array<>();
        for (int i = 0; i < this.profile.count; i++) {
            String index = String.valueOf(i);
            AnchorPlacement anchor = new AnchorPlacement();
            // Names and ids are the profile's first female anchor with the index appended, after a
            // space for names and an underscore for ids. Each copy reuses that anchor's first
            // location.
            anchor.name = new StringBuilder(100).append(this.profile.anchorData.femaleItems.first().name).append(" ").append(index).toString();
            anchor.id = new StringBuilder(100).append(this.profile.anchorData.femaleItems.first().id).append("_").append(index).toString();
            AnchorLocation anchorLocation = new AnchorLocation();
            anchorLocation.locations = new Array<>();
            anchorLocation.locations.add(this.profile.anchorData.femaleItems.first().location.locations.first());
            anchor.location = anchorLocation;
            // x steps door by door from the +x edge, with doors overlapping by doorSpacing. In the
            // 2000/40/1020 example, door 0 sits at 1000 - 510 = 490 and door 1 at 40 + 1000 - 1530
            // = -490. y is the door's middle above the bottom rail, plus 5. Even indices get z
            // -3.6499996 and odd ones get 39.65.
            anchor.position = new Vector3(i * doorSpacing + ((this.profile.profileWidth) * 0.5f - (i + 0.5f) * width), 5 + (0.5f * height + bottomRailDepth), (i % 2 == 0 ? CupboardDoor.DoorOrientation.DOUBLE : CupboardDoor.DoorOrientation.SINGLE) == CupboardDoor.DoorOrientation.SINGLE ? 39.65f : -3.6499996f);
            anchor.rotation = new Quaternion();
            femaleItems.add(anchor);
        }
        tmp.femaleItems = femaleItems;
        tmp.maleLocation = null;
        // Must come before buildConfig, which reads the layout back through getLayout.
        setLayout(tmp);
        this.config = this.buildConfig(profile.profileWidth, getLayout());
        boundary = new RoomBoundary(this.profile);
        this.addChild(boundary);
        // With no positive depth, no enclosure panels are made and the children shift by -18 on z.
        if (this.profile.profileDepth <= 0) {
            this.profile.offset = new Vector3(0, 0, -18);
            moveAll(this.profile.offset);
        } else {
            float topRailDepth = Outline.measureSize(this.profile.topRailVertices).x / 2;

            // Side panels stand 5 beyond each end of the profile width, centred on the height, and
            // are 10 deeper than profileDepth.
            PanelItem rightPanel = new PanelItem(this.profile.profileHeight, this.profile.profileDepth + 10, this.profile.materials.panelMaterial);
            rightPanel.rotate(Vector3.Z, -90.f, true);
            rightPanel.translate(new Vector3(this.profile.profileWidth * 0.5f + 5, this.profile.profileHeight * 0.5f, -this.profile.profileDepth * 0.5f + 18 + topRailDepth), true);
            PanelItem leftPanel = new PanelItem(this.profile.profileHeight, this.profile.profileDepth + 10, this.profile.materials.panelMaterial);
            leftPanel.rotate(Vector3.Z, -90.f, true);
            leftPanel.translate(new Vector3(-(this.profile.profileWidth * 0.5f) - 5, this.profile.profileHeight * 0.5f, -this.profile.profileDepth * 0.5f + 18 + topRailDepth), true);

            // The roof is 20 wider than the profile, sits 5 above its height, and lies 5 further
            // along z than the sides.
            PanelItem roof = new PanelItem(this.profile.profileWidth + 20, this.profile.profileDepth, this.profile.materials.panelMaterial);
            roof.translate(new Vector3(0, this.profile.profileHeight + 5, -this.profile.profileDepth * 0.5f + 18 + topRailDepth + 5), true);
            PanelItem floor = new PanelItem(this.profile.profileWidth + 20, this.profile.profileHeight + 10, this.profile.materials.panelMaterial);
            floor.rotate(Vector3.X, -90.f, true);
            floor.translate(new Vector3(0, this.profile.profileHeight * 0.5f + 5, 0 + topRailDepth + (-this.profile.profileDepth + 18)), true);

            this.addChild(rightPanel);
            this.addChild(leftPanel);
            this.addChild(roof);
            this.addChild(floor);
            // Stored in profile.offset and applied to each current child. profileDepth 600 with a
            // top rail 30 wide gives z = 600 - 105 - 15 = 480.
            this.profile.offset = new Vector3(0, 0, this.profile.profileDepth - 105 - Outline.measureSize(this.profile.topRailVertices).x / 2);
            moveAll(this.profile.offset);
        }
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            addEditableEntries();
        }
    }

    /**
     * Attaches one CupboardDoor per layout anchor, in order. Door i gets the structure type at i
     * modulo the number of types, and a sequence number taken from profile.nextSequence, which
     * advances on each pass.
     */
    private void addEditableEntries() {
        Array<String> materialIds = new Array<>();
        materialIds.add("Material_A");
        materialIds.add("Material_B");
        materialIds.add("Material_C");
        materialIds.add("Material_D");

        for (int i = 0; i < this.profile.count; i++) {
            this.profile.materials.setMaterialNames(materialIds);
            Profile profile_ = this.profile;
            CupboardDoor.StructureType structureType_ = CupboardDoor.StructureType.values()[i % CupboardDoor.StructureType.values().length];
            long sequence_ = this.profile.nextSequence++;
            Array<Vector3> structureVertices_ = this.profile.structureVertices;
            Array<Vector3> horizontalOuterPath_ = this.profile.horizontalRailVertices;
            Array<Vector3> verticalOuterPath_ = this.profile.doorRailVertices;
            // The door's male id is the template anchor's first location and its female id is the
            // generated id for index i, which ties each door to its own anchor.
            String anchorMaleId_ = this.profile.anchorData.femaleItems.first().location.locations.first();
            String anchorFemaleId_ = getLayout().femaleItems.get(i).id;
            CupboardDoor curDoor = new CupboardDoor(profile_, structureType_, sequence_, structureVertices_, anchorMaleId_, anchorFemaleId_);
            try {
                this.attachAccessory(curDoor, null, null, true, null);
            } catch (AccessoryException accessoryException) {
                accessoryException.printStackTrace();
            }
        }
    }

    private void moveAll(Vector3 offset) {
        for (AbstractNode node : children) {
            node.translate(offset, true);
        }
    }

    @Override
    public final void applyTo(final MaterialSet materialSet, final long nodeId, final boolean fullyAvailable) {
        final String materialId = profile.materials.sideMaterial.id;
        Material material = null;
        Iterator<MaterialSet.MaterialWithIds> itr = materialSet.materials.iterator();
        while (itr.hasNext() && material == null) {
            MaterialSet.MaterialWithIds tmpMat = itr.next();
            if (tmpMat.id.equalsIgnoreCase(materialId)) {
                material = tmpMat;
                break;
            } else if (tmpMat.ids != null && tmpMat.ids.size > 0) {
                for (String alias : tmpMat.ids) {
                    if (alias.equalsIgnoreCase(materialId)) {
                        material = tmpMat;
                        // This break leaves only the alias loop; the material check in the while
                        // condition ends the outer search.
                        break;
                    }
                }
            }
        }
        if (material != null) {
            for (AbstractNode child_ : children) {
                if (child_ instanceof CupboardDoor) {
                    ((CupboardDoor) child_).applyTo(materialSet, ((CupboardDoor) child_).getSerialId(), fullyAvailable);
                }
            }
            super.applyTo(materialSet, nodeId, false);
            ProfileMaterials profileMaterials = this.profile.materials;
            String oldMaterialId = profileMaterials.sideMaterial.id;
            profileMaterials.sideMaterial = material.copy();
            profileMaterials.sideMaterial.id = oldMaterialId;
        } else {
            super.applyTo(materialSet, nodeId, fullyAvailable);
        }
    }

    /**
     * Makes one rails entry with no anchors, then one active entry per door linked to that door's
     * anchor id. Each door entry sits at the anchor's x, at half the profile height, and 20 past
     * the anchor's z. The layout must hold at least profile.count female items.
     */
    private Poi buildConfig(float profileWidth, final AnchorSet layout) {
        final Poi config = new Poi();
        final Array<PoiConfiguration> configurations = new Array<>();

        final PoiConfiguration railsConf = new PoiConfiguration();
        railsConf.anchorIds = new ArrayList<>(0);
        railsConf.position = new Vector3(-profileWidth * 0.5f, this.profile.profileHeight / 3, Outline.measureSize(profile.bottomRailVertices).x * 0.5f);
        railsConf.rotation = new Quaternion();
        railsConf.id = "POI_config_rails";
        railsConf.name = "Montants";
        configurations.add(railsConf);

        for (int i = 0; i < this.profile.count; i++) {
            final PoiConfiguration conf = new PoiConfiguration();
            final AnchorPlacement door = layout.femaleItems.get(i);
            conf.id = "POI_door_" + String.valueOf(i);
            conf.name = "Personnalisez votre porte";
            conf.rotation = new Quaternion();
            conf.position = new Vector3(door.position.x, this.profile.profileHeight * 0.5f, door.position.z + 20);
            conf.anchorIds = new ArrayList<>();
            conf.anchorIds.add(door.id);
            conf.active = true;
            configurations.add(conf);
        }
        config.configurations = configurations;
        return config;
    }
}
