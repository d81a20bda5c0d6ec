/*
 * Builds a cupboard door item whose meshes come from a Profile: the structure mesh is handed to
 * the Item superclass, then buildGeometry sets the layout from one male anchor, orients and places
 * the model, and adds the horizontal rail and the front and back door-rail groups as children. The
 * file-based constructor first loads a StructureModel and an AnchorSet JSON, checks both, and
 * takes the structure type from the model; the deprecated constructor takes these values directly.
 * Every piece of geometry is sized from the profile's width, height and depth and its derived
 * vertex arrays, so the Profile must be fully constructed first.
 */
package com.talrerel.osmose.visualization.gdxengine.b.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.core.outline.geometry.Symmetry;
import com.talrerel.outline.io.Outline;
import com.talrerel.outline.io.StructureModel;
import com.talrerel.anchor.serialization.AnchorLocation;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ModelLoader;
import com.talrerel.osmose.visualization.gdxengine.furniture.Item;
import com.talrerel.osmose.visualization.gdxengine.collision.Group;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Cupboard door built from a {@link Profile}: structure, horizontal rail and door rails.
 */
public final class CupboardDoor extends Item {

    /**
     * @see StructureType
     */
    private final StructureType structure;
    private final Profile profile;

    /**
     * @param p the profile.
     * @param op the structure type.
     * @param sequence id.
     * @param parts the structure points.
     * @param cupboardAnchor the male anchor location.
     * @param profileName the item name.
     */
    @Deprecated
    public CupboardDoor(final Profile p, final StructureType op, final long sequence, final Array<Vector3> parts, final String cupboardAnchor, final String profileName) {
        // The structure outline and its mirror across the X axis form the two faces of the mesh; a
        // parent id of -1 is passed because this constructor takes none.
        super(new AoTexturedMesh(p.height, p.width, parts, Outline.mirror(parts, Symmetry.Axis.X), p.materials.structureMaterial, null), sequence, profileName, -1L);
        this.structure = op;
        this.profile = p;

        // The raw anchor string is wrapped into an AnchorSet so both constructors share one
        // geometry path.
        buildGeometry(singleAnchor(cupboardAnchor));
        selected2 = true;
    }
    
    /**
     * @param p the profile.
     * @param kitDoor structure file
     * @param destination anchor file
     * @param sequence also id
     * @param name the item name
     * @param parentId parent item id
     */
    public CupboardDoor(final Profile p, final File kitDoor, final File destination, final long sequence, final String name, final long parentId) {
        // Unlike the deprecated constructor, this one builds the mesh from the profile's own
        // structure vertices, already offset by its anchor.
        super(new AoTexturedMesh(p.height, p.width, p.structureVertices, Outline.mirror(p.structureVertices, Symmetry.Axis.X), p.materials.structureMaterial, null), sequence, name, parentId);

        profile = p;

        // Matcher.quoteReplacement escapes a backslash separator so replaceAll matches it
        // literally; on Windows C:\kit\door becomes C:/kit/door, and on Unix the path is
        // unchanged.
        final String structureFileName = kitDoor.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String anchorFileName = destination.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");

        if ((null == structureFileName) ||structureFileName.isEmpty()) {
            throw new Profile.ProfileException("Cupboard door sturcture file empty or null");
        }
        if ((null == anchorFileName) || anchorFileName.isEmpty()) {
            throw new Profile.ProfileException("Cupboard door anchor file empty or null");
        }

        // finishLoading blocks until the queued model is loaded, so get on the next line returns
        // it at once.
        AssetCleanup.secondaryAssets.load(structureFileName, StructureModel.class);
        AssetCleanup.secondaryAssets.finishLoading();
        final StructureModel data = AssetCleanup.secondaryAssets.get(structureFileName);

        // A model with no type or with zero vertices is rejected before any geometry is built.
        if ((data == null) || (data.type == null) ||(data.vertices.size == 0)) {
            throw new Profile.ProfileException("Cupboard door structure file not confrom");
        }

        // Exactly one male location is required, because buildGeometry reads only the first one.
        final AnchorSet singleAnchor = ModelLoader.createJson().fromJson(AnchorSet.class, Gdx.files.absolute(anchorFileName));

        if ((singleAnchor == null) || (singleAnchor.maleLocation == null) || (singleAnchor.maleLocation.locations.size != 1)) {
            throw new Profile.ProfileException("Cupboard door anchor file not confrom : no male anchor");
        }

        // The type text is upper-cased with the ROOT locale before valueOf, so struct_2h gives
        // STRUCT_2H; text that names no constant makes valueOf throw IllegalArgumentException.
        structure = StructureType.valueOf(data.type.toUpperCase(Locale.ROOT));

        // This writes the loaded vertices into the passed profile's materials object, so it
        // changes shared profile state before the geometry is built.
        profile.materials.setVertices(data.vertices);

        buildGeometry(singleAnchor);
        selected2 = true;
    }

    /**
     * @param singleAnchor anchor set holding the male location.
     */
    private void buildGeometry(final AnchorSet singleAnchor) {
        // The layout always gets a fresh set holding only the first male location, whatever else
        // the given set holds.
        setLayout(singleAnchor(singleAnchor.maleLocation.locations.first()));

        // The model is reset to the origin, then turned 90 degrees about Y and -90 about X; the
        // two rotations do not commute, so their order matters.
        getModel().translate(Vector3.Zero.cpy(), false);
        getModel().rotate(Vector3.Y, 90, true);
        getModel().rotate(Vector3.X, -90, true);

        // Shifts the item by half the profile width and minus half its height, and then by the
        // profile's own offset.
        final Vector3 topLeft = new Vector3(profile.width * 0.5F, -(profile.height * 0.5F), 0);

        translate(topLeft, false);
        translate(profile.offset, true);

        final float profileHeight = Outline.measureSize(profile.structureVertices).y;
        // For example, with a measured structure height of 40 and a profile whose table entry is
        // (0, -10), anchorOffset gives y = 10 and modelHeight = 20 + 10 = 30.
        final float modelHeight = profileHeight * 0.5F + Profile.anchorOffset(profile.profileName).y;

        // This is the same full measured height as profileHeight; with a depth of 600 and a height
        // of 40, the rail length is 600 - 80 = 520.
        final float halfHeight = Outline.measureSize(profile.structureVertices).y;
        // The horizontal rail is shortened by the structure height on each side
        final AoTexturedMesh frontRail = new AoTexturedMesh(profile.depth - (2 * halfHeight), profile.height,
                        profile.horizontalRailVertices, Outline.mirror(profile.horizontalRailVertices, Symmetry.Axis.X),
                        profile.materials.structureMaterial, null);
        // The rail is moved back by the item's half-width and half-height shift and then turned
        // -90 degrees about Y, so it runs along the depth.
        frontRail.translate(new Vector3(-profile.width * 0.5F, profile.height * 0.5F, 0), true);
        frontRail.rotate(Vector3.Y.cpy(), -90, true);
        addChild(frontRail);

        // ProfileLayout cuts the door rails for the chosen structure type; modelHeight sets their
        // vertical placement.
        final ProfileLayout laminas = new ProfileLayout(profile, profile.width, profile.height, structure,
                        profile.doorRailVertices, modelHeight);

        // Front and back groups get the same shift as the front rail, so every child shares one
        // origin.
        for (final Group structureFront : laminas.frontParts) {
            structureFront.translate(new Vector3(-profile.width * 0.5F, profile.height * 0.5F, 0), true);
            addChild(structureFront);
        }
        for (final Group structureBack : laminas.backParts) {
            structureBack.translate(new Vector3(-profile.width * 0.5F, profile.height * 0.5F, 0), true);
            addChild(structureBack);
        }
    }

    /**
     * @param location the male anchor location.
     * @return an anchor set with only the male location set.
     */
    private static AnchorSet singleAnchor(final String location) {
        // Only maleLocation is set; every other field of the set keeps its default value.
        final AnchorSet oneAnchor = new AnchorSet();
        final AnchorLocation male = new AnchorLocation();
        male.locations = new Array<String>();
        male.locations.add(location);
        oneAnchor.maleLocation = male;
        return oneAnchor;
    }

    public enum DoorOrientation {
        SINGLE,
        DOUBLE
    }

    /**
     * Door structure types.
     */
    public enum StructureType {
        /**
         * These constant names are matched by valueOf against the upper-cased type text of a
         * structure file.
         */
        STRUCT_PLEIN, STRUCT_2H, STRUCT_3H, STRUCT_TEMPO, STRUCT_PIANO, STRUCT_MEZZO;
    }
}
