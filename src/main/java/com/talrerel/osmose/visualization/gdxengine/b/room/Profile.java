/*
 * Gathers everything a cupboard door needs from one profile. The brand (ACI or ALU) is read from
 * characters 6 to 8 of the profile file name and fixes the rail model names and the rail material.
 * The constructor builds the niche and floor materials, finds the four rail files in the given
 * list, loads the five outline models and the anchor JSON, and derives vertex arrays moved by
 * offsets from a static name table. Every texture the constructor creates is tracked, so dispose
 * can release them together with the models.
 */
package com.talrerel.osmose.visualization.gdxengine.b.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.talrerel.outline.io.Outline;
import com.talrerel.anchor.serialization.AnchorSet;
import com.talrerel.osmose.visualization.gdxengine.commands.actions.ModelLoader;
import com.talrerel.osmose.visualization.gdxengine.scene2.AssetCleanup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Gathers the five profile models (structure, bottom rail, top rail, horizontal rail
 * and door rail) together with the materials used to render them.
 * Only profiles designated as "P_OPM_Aci_" or "P_OPM_Alu_" are accepted.
 */
public final class Profile implements Disposable {

    /**
	 * Materials of the profile parts.
	 */
	public ProfileMaterials materials;
	/**
	 * These three dimensions and count are stored straight from the constructor arguments.
	 */
	public float profileWidth;
	public float profileHeight;
	public float profileDepth;
	public int count;
	/**
	 * Set at the end of the constructor, with nextSequence one higher.
	 */
	public long sequence;
	/**
	 * Sequence following {@link #sequence}.
	 */
	public long nextSequence;
	/**
	 * These fields are not assigned in this class; CupboardDoor reads them when it builds
	 * geometry.
	 */
	public float width;
	public float height;
	public float depth;
	public Vector3 offset;
	/**
	 * ACI or ALU.
	 */
	public ProfileBrand brand;
	/**
	 * Profile name, without extension.
	 */
	public String profileName;
	/**
	 * Name of the bottom rail model.
	 */
	public String bottomRailName;
	/**
	 * Name of the top rail model.
	 */
	public String topRailName;
	/**
	 * Name of the horizontal rail model.
	 */
	public String horizontalRailName;
	/**
	 * Name of the door rail model.
	 */
	public String doorRailName;
	/**
	 * Bottom rail model.
	 */
	public Outline bottomRailModel;
	/**
	 * Top rail model.
	 */
	public Outline topRailModel;
	/**
     * Structure profile model.
     */
	public Outline structureModel;
	/**
	 * Horizontal rail model.
	 */
	public Outline horizontalRailModel;
	/**
	 * Door rail model.
	 */
	public Outline doorRailModel;
	/**
	 * Anchors read from the cupboard anchor file.
	 */
	public AnchorSet anchorData;
	/**
	 * Bottom rail points, shifted up.
	 */
	public Array<Vector3> bottomRailVertices;
	/**
	 * Top rail points, shifted down.
	 */
	public Array<Vector3> topRailVertices;
	/**
	 * Structure points, moved by the profile's anchor offset.
	 */
	public Array<Vector3> structureVertices;
	/**
	 * Horizontal rail points, moved by their anchor offset.
	 */
	public Array<Vector3> horizontalRailVertices;
	/**
	 * Door rail points, moved by their anchor offset.
	 */
	public Array<Vector3> doorRailVertices;
	/**
	 * A static table shared by every instance, built when the class loads; keys are lower-case
	 * model names without extension, and each value is the offset that anchorOffset negates.
	 */
	private static Map<String, Vector2> anchorOffsets = buildAnchorOffsets();
	/**
	 * Textures created for the materials, released by {@link #dispose()}.
	 */
	private final Array<Texture> textures = new Array<Texture>();

	/**
	 * Initialize profile and fill data.
	 * @param profileWidth Width.
	 * @param profileHeight Height.
	 * @param profileDepth Depth.
	 * @param count count.
	 * @param sequence on stage.
	 * @param profile the structure model file.
	 * @param parts the available part files.
	 * @param an the cupboard anchor file.
	 * @throws ProfileException if the profile or one of its parts does not match the expected names.
	 */
	public Profile(final float profileWidth, final float profileHeight, final float profileDepth, final int count, final long sequence, final File profile, final Array<File> parts, final File an) {

		// Created first because the niche, floor, structure and rail materials are all written
		// into it.
		materials = new ProfileMaterials();
		// For example, P_OPM_Alu_eden.json becomes P_OPM_Alu_eden.
		profileName = stripExtension(profile.getName());
		
		  // Compares characters 6 to 8 ignoring case, which is Aci in P_OPM_Aci_P2000; a name
		  // shorter than nine characters makes substring throw StringIndexOutOfBoundsException.
		  if (profileName.substring(6, 9).equalsIgnoreCase("aci")) {
	            profileName = profileName;
	            // Each rail name must equal, ignoring case and extension, a file in parts; the
	            // horizontal and door rail names must also be keys in the offset table.
	            bottomRailName = "P_OPM_Aci_railbas_V02";
	            topRailName = "P_OPM_Aci_railhaut";
	            horizontalRailName = "P_OPM_Aci_traverse10mm_V01";
	            doorRailName = "P_OPM_Aci_H_PVC";
	            brand = ProfileBrand.ACI;
	        } else if (profileName.substring(6, 9).equalsIgnoreCase("alu")) {
	            profileName = profileName;
	            bottomRailName = "P_OPM_Alu_railbas_v01l1530";
	            topRailName = "P_OPM_Alu_railhaut";
	            horizontalRailName = "P_OPM_Alu_traverse10mm_V01";
	            doorRailName = "P_OPM_Alu_H_V01";
	            brand = ProfileBrand.ALU;
	        } else {
	            // The brand is rejected before any texture is created, so nothing is left to
	            // dispose.
	            throw new ProfileException("Profile name does not match the expected pattern : " + "no ACI or ALU in name");
	        }
        // Niche material
        materials.nicheMaterial = new Material("Material_Niche");
        materials.nicheMaterial.set(ColorAttribute.createDiffuse(1.0f, 1.0f, 1.0f, 1.0f));
        materials.nicheMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
        materials.nicheMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
        materials.nicheMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
        materials.nicheMaterial.set(ColorAttribute.createReflection(0.5f, 0.5f, 0.5f, 1.0f));
        materials.nicheMaterial.set(FloatAttribute.createShininess(0.1f));
        
        
        // The true argument makes the Texture generate mipmaps, which the MipMapLinearLinear min
        // filter needs; Repeat wrapping lets UV scales above 1 tile the image.
        final TextureDescriptor diffusePass = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/diffuse.jpg"), true)));
        	diffusePass.minFilter = Texture.TextureFilter.MipMapLinearLinear;
            diffusePass.magFilter = Texture.TextureFilter.Linear;
            diffusePass.uWrap = Texture.TextureWrap.Repeat;
            diffusePass.vWrap = Texture.TextureWrap.Repeat;
        final TextureDescriptor normalPass = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/normal.jpg"), true)));
            normalPass.minFilter = Texture.TextureFilter.MipMapLinearLinear;
            normalPass.magFilter = Texture.TextureFilter.Linear;
            normalPass.uWrap = Texture.TextureWrap.Repeat;
            normalPass.vWrap = Texture.TextureWrap.Repeat;
        final TextureDescriptor mirrorPass = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/mirror.jpg"), true)));
            mirrorPass.minFilter = Texture.TextureFilter.MipMapLinearLinear;
            mirrorPass.magFilter = Texture.TextureFilter.Linear;
            mirrorPass.uWrap = Texture.TextureWrap.Repeat;
            mirrorPass.vWrap = Texture.TextureWrap.Repeat;
        final TextureDescriptor specPass = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/spec.jpg"), true)));
            specPass.minFilter = Texture.TextureFilter.MipMapLinearLinear;
            specPass.magFilter = Texture.TextureFilter.Linear;
            specPass.uWrap = Texture.TextureWrap.Repeat;
            specPass.vWrap = Texture.TextureWrap.Repeat;
       
        // The arguments after the descriptor are U offset, V offset, U scale and V scale, so the
        // image tiles 1.5 times across and 3 times down; reflection keeps its default mapping.
        materials.nicheMaterial.set(new TextureAttribute(TextureAttribute.Diffuse, diffusePass, 0, 0, 1.5F, 3.0F));
        materials.nicheMaterial.set(new TextureAttribute(TextureAttribute.Normal, normalPass, 0, 0, 1.5F, 3.0F));
        materials.nicheMaterial.set(new TextureAttribute(TextureAttribute.Reflection, mirrorPass));
        materials.nicheMaterial.set(new TextureAttribute(TextureAttribute.Specular, specPass, 0, 0, 1.5F, 3.0F));

        // floorMaterial
        final float coef = 0.851939F;
        materials.floorMaterial = new Material("Material_Floor");
        // The floor diffuse is a uniform grey, with coef on each of the three colour channels.
        materials.floorMaterial.set(ColorAttribute.createDiffuse(coef, coef, coef, 1.0f));
        materials.floorMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
        materials.floorMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
        materials.floorMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
        materials.floorMaterial.set(ColorAttribute.createReflection(0.5f, 0.5f, 0.5f, 1.0f));
        materials.floorMaterial.set(FloatAttribute.createShininess(0.1f));

        final TextureDescriptor dPass = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/carrelage_d.jpg"), true)));
        dPass.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        dPass.magFilter = Texture.TextureFilter.Linear;
        dPass.uWrap = Texture.TextureWrap.Repeat;
        dPass.vWrap = Texture.TextureWrap.Repeat;
        final TextureDescriptor nPass = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/carrelage_n.jpg"), true)));
        nPass.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        nPass.magFilter = Texture.TextureFilter.Linear;
        nPass.uWrap = Texture.TextureWrap.Repeat;
        nPass.vWrap = Texture.TextureWrap.Repeat;
        final TextureDescriptor refPass = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/bureau01_blur.jpg"), true)));
        refPass.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        refPass.magFilter = Texture.TextureFilter.Linear;
        refPass.uWrap = Texture.TextureWrap.Repeat;
        refPass.vWrap = Texture.TextureWrap.Repeat;
        final TextureDescriptor specFinal = new TextureDescriptor<Texture>(track(new Texture(Gdx.files.internal("3d/profiles/materials/miroir_dirt_03.jpg"), true)));
        specFinal.minFilter = Texture.TextureFilter.MipMapLinearLinear;
        specFinal.magFilter = Texture.TextureFilter.Linear;
        specFinal.uWrap = Texture.TextureWrap.Repeat;
        specFinal.vWrap = Texture.TextureWrap.Repeat;

        materials.floorMaterial.set(new TextureAttribute(TextureAttribute.Diffuse, dPass, 0, 0, 3.0F, 3.0F));
        materials.floorMaterial.set(new TextureAttribute(TextureAttribute.Normal, nPass, 0, 0, 3.0F, 3.0F));
        materials.floorMaterial.set(new TextureAttribute(TextureAttribute.Reflection, refPass));
        // The specular map uses its own scale of 1.3 by 2.9 instead of the 3 by 3 used for diffuse
        // and normal.
        materials.floorMaterial.set(new TextureAttribute(TextureAttribute.Specular, specFinal, 0, 0, 1.3F, 2.9F));

        // Locate the part files
        final String structureName = profile.getAbsolutePath();
        // These locals hide the same-named fields, so the fields are read through this; findFile
        // returns null when no file matches.
        final String bottomRailName = findFile(this.bottomRailName, parts);
        final String topRailName = findFile(this.topRailName, parts);
        final String horizontalRailName = findFile(this.horizontalRailName, parts);
        final String doorRailName = findFile(this.doorRailName, parts);
        final String cupboardAnchorFileName = an.getAbsolutePath();

        // quoteReplacement escapes a backslash separator so the regex matches it literally,
        // turning Windows paths into forward-slash paths.
        final String structureFileName = structureName.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String bottomRailFileName = (null == bottomRailName) ? null : bottomRailName.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String topRailFileName = (null == topRailName) ? null : topRailName.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String horizontalRailFileName = (null == horizontalRailName) ? null : horizontalRailName.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String doorRailFileName = (null == doorRailName) ? null : doorRailName.replaceAll(Matcher.quoteReplacement(File.separator), "/");
        final String anchorFileName = cupboardAnchorFileName.replaceAll(Matcher.quoteReplacement(File.separator), "/");

        // A missing rail file aborts construction with a message naming that part.
        if (null == bottomRailFileName) {
            throw new ProfileException("Bottom rail profile name is not correspondig to the expected pattern");
        }
        if (null == topRailFileName) {
            throw new ProfileException("Top rail profile name is not correspondig to the expected pattern");
        }
        if (null == horizontalRailFileName) {
            throw new ProfileException("Horizontal door rail profile name is not correspondig to the expected pattern");
        }
        if (null == doorRailFileName) {
            throw new ProfileException("Traverse door rail profile name is not correspondig to the expected pattern");
        }
        if ((null == anchorFileName) || anchorFileName.isEmpty()) {
            throw new ProfileException("Cupboard anchor file empty or null");
        }

        // Rebuilds the table if it is null or empty.
        if ((null == anchorOffsets) || anchorOffsets.isEmpty()) {
            anchorOffsets = buildAnchorOffsets();
        }

        this.profileWidth = profileWidth;
		this.profileHeight = profileHeight;
		this.profileDepth = profileDepth;
		this.count = count;
		
		// preload meshes
		AssetCleanup.secondaryAssets.load(bottomRailFileName, Outline.class);
		AssetCleanup.secondaryAssets.load(topRailFileName, Outline.class);
		AssetCleanup.secondaryAssets.load(structureFileName, Outline.class);
		AssetCleanup.secondaryAssets.load(horizontalRailFileName, Outline.class);
		AssetCleanup.secondaryAssets.load(doorRailFileName, Outline.class);
		AssetCleanup.secondaryAssets.finishLoading();
		bottomRailModel = AssetCleanup.secondaryAssets.get(bottomRailFileName);
		topRailModel = AssetCleanup.secondaryAssets.get(topRailFileName);
		structureModel = AssetCleanup.secondaryAssets.get(structureFileName);
		horizontalRailModel = AssetCleanup.secondaryAssets.get(horizontalRailFileName);
		doorRailModel = AssetCleanup.secondaryAssets.get(doorRailFileName);
        
        // The anchor JSON is parsed from the absolute path into an AnchorSet, using the same Json
        // setup as CupboardDoor.
        anchorData = ModelLoader.createJson().fromJson(AnchorSet.class, Gdx.files.absolute(anchorFileName));

        bottomRailVertices = Outline.shiftUp(bottomRailModel.centeredPoints3d);
        topRailVertices = Outline.shiftDown(topRailModel.centeredPoints3d);

        // Structure and rails are moved by the anchor offset of their model name
        structureVertices = Outline.translate(structureModel.centeredPoints3d, anchorOffset(profileName));

        // For example, the ACI horizontal rail entry (0, -5) moves its points by (0, 5, 0), and
        // the ALU entry (0, -6) moves them by (0, 6, 0).
        horizontalRailVertices = Outline.translate(horizontalRailModel.centeredPoints3d, anchorOffset(this.horizontalRailName));
        doorRailVertices = Outline.translate(doorRailModel.centeredPoints3d, anchorOffset(this.doorRailName));

        this.sequence = sequence;
        nextSequence = sequence + 1;

        // Materials
        materials.structureMaterial = new Material(structureModel.materialId);
        materials.structureMaterial.set(ColorAttribute.createDiffuse(0.4f, 0.4f, 0.4f, 1.0f));
        materials.structureMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
        materials.structureMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
        materials.structureMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
        materials.structureMaterial.set(ColorAttribute.createReflection(0.8f, 0.8f, 0.8f, 1.0f));
        materials.structureMaterial.set(FloatAttribute.createShininess(0.8f));

        // railMaterials
        materials.railMaterial = new Material(structureModel.materialId);
        switch (brand) {
            case ACI:
                materials.railMaterial.set(ColorAttribute.createDiffuse(0.12F, 0.12F, 0.12F, 1.0f));
                materials.railMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
                materials.railMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
                materials.railMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
                materials.railMaterial.set(ColorAttribute.createReflection(0.0f, 0.0f, 0.0f, 1.0f));
                materials.railMaterial.set(FloatAttribute.createShininess(0.1f));
                break;
            case ALU:
                materials.railMaterial.set(ColorAttribute.createDiffuse(0.534551f, 0.519526f, 0.523228f, 1.0f));
                materials.railMaterial.set(ColorAttribute.createAmbient(1.0f, 1.0f, 1.0f, 1.0f));
                materials.railMaterial.set(new ColorAttribute(ColorAttribute.Emissive, 0.0f, 0.0f, 0.0f, 1.0f));
                materials.railMaterial.set(ColorAttribute.createSpecular(0.5f, 0.5f, 0.5f, 1.0f));
                materials.railMaterial.set(ColorAttribute.createReflection(0.0f, 0.0f, 0.0f, 1.0f));
                materials.railMaterial.set(FloatAttribute.createShininess(0.1f));
                break;
            default:
                throw new ProfileException("Rails material not able to be created : wrong name");
        }
	}

	/**
	 * @param texture a texture owned by this profile.
	 * @return the same texture.
	 */
	private Texture track(final Texture texture) {
		// Returning the same texture lets the constructor wrap each new Texture inline and still
		// record it for dispose.
		textures.add(texture);
		return texture;
	}

	/**
	 * @param name the name to clean.
	 * @return a name without extension, can create an NPE.
	 */
	private static String stripExtension(final String name) {
		// A dot at index 0 is ignored, so .hidden stays whole, and only the last dot counts, so
		// a.b.c becomes a.b; a null name throws NullPointerException.
		final int suffixPos = name.lastIndexOf(".");
		if (suffixPos > 0) {
			return name.substring(0, suffixPos);
		}
		return name;
	}

	/**
	 * Anchor offsets of the known models, keyed by lower-case model name.
	 */
	private static Map<String, Vector2> buildAnchorOffsets() {
		// Each key is lower case with no extension, because anchorOffset lower-cases the name
		// before the lookup.
		final Map<String, Vector2> newOffsets = new HashMap<String, Vector2>();
		
		newOffsets.put("p_opm_aci_p7000_v01", new Vector2(0, -13));
		newOffsets.put("p_opm_aci_p2000", new Vector2(0, -10));
		newOffsets.put("p_opm_aci_p8000", new Vector2(-5, -9));
		newOffsets.put("p_opm_aci_railbas_v02", new Vector2(0, 0));
		newOffsets.put("p_opm_aci_railhaut", new Vector2(0, 0));
		newOffsets.put("p_opm_aci_traverse10mm_v01", new Vector2(0, -5));
		newOffsets.put("p_opm_aci_h_pvc", new Vector2(0, 0));
		
		newOffsets.put("p_opm_alu_h_v01", new Vector2(0, 0));
		
		newOffsets.put("p_opm_alu_bahia", new Vector2(1, -5));
		newOffsets.put("p_opm_alu_eden", new Vector2(3, -9));
		newOffsets.put("p_opm_alu_montant_shaker", new Vector2(-1, 13));
		newOffsets.put("p_opm_alu_profil_fin", new Vector2(-8, -12));
		newOffsets.put("p_opm_alu_railbas_v01l1530", new Vector2(0, 0));
		newOffsets.put("p_opm_alu_railhaut", new Vector2(0, 0));
		newOffsets.put("p_opm_alu_rio_v01", new Vector2(1, 0));
		newOffsets.put("p_opm_alu_s13000_v01", new Vector2(-4, 3));
		newOffsets.put("p_opm_alu_s9000_v01", new Vector2(-5, 8));
		newOffsets.put("p_opm_alu_sileo", new Vector2(1, -5));
		newOffsets.put("p_opm_alu_smart_v01", new Vector2(-4, -1));
		newOffsets.put("p_opm_alu_traverse10mm_v01", new Vector2(0, -6));

		return newOffsets;
	}
	
	/**
	 * @param name the model name, with or without extension.
	 * @return the negated anchor offset of the model, with a zero z.
	 */
	public static Vector3 anchorOffset(final String name) {
		final String cleanName = stripExtension(name);
		// The lookup ignores case; for example, P_OPM_Aci_P8000.obj maps to the entry (-5, -9).
		final Vector2 entry = anchorOffsets.get(cleanName.toLowerCase());
		if (null == entry) {
			throw new ProfileException("No anchor offset for model : " + cleanName);
		}
		// The entry is copied because scl changes its vector in place, so the shared table stays
		// unchanged; (-5, -9) is returned as (5, 9, 0).
		final Vector2 flat = entry.cpy();
		return new Vector3(flat.scl(-1), 0);
	}
	
	/**
	 * @param reference the model name we are looking for.
	 * @param files where to look for.
	 * @return the file name found, or null.
	 */
	private static String findFile(final String reference, final Array<File> files) {

		// The first file whose extension-free name equals the reference, ignoring case, wins; its
		// path is returned in the form toString gives.
		for (final File file : files) {
			final String match = Profile.stripExtension(file.getName());
			if (reference.equalsIgnoreCase(match)) {
				return file.toString();
			}
		}
		return null;
	}

	/**
	 * Dispose underlying models.
	 */
	@Override
	public final void dispose() {
		// The texture list is cleared so textures are not disposed twice; the five models are
		// released after the textures.
		for (final Texture texture : textures) {
			texture.dispose();
		}
		textures.clear();
		this.horizontalRailModel.dispose();
		this.structureModel.dispose();
		this.doorRailModel.dispose();
		this.topRailModel.dispose();
		this.bottomRailModel.dispose();
	}

	/**
	 * Unique exception for Profile class.
	 */
	public static final class ProfileException extends GdxRuntimeException {
		/**
		 * ProfileException extends GdxRuntimeException, an unchecked exception, so callers of the
		 * constructors are not forced to catch it.
		 */
		public ProfileException(final String description) {
			super(description);
		}
	}

	/**
	 * Brand of the profile, which selects its rails and rail material.
	 */
	public enum ProfileBrand {
		/**
		 * The constructor sets the brand from the profile name, and the brand chooses the rail
		 * names and the rail material attributes.
		 */
		ACI, ALU
	}

}
