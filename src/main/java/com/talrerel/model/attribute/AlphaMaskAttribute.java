/*
 * Holds a material attribute for an alpha mask: a texture descriptor, a UV offset and scale, an
 * alpha range and a blend mode. The private constructors chain into each other, so every instance
 * starts with a UV scale of 1 and a zero offset before any given values are applied. Copying goes
 * through the public eight-argument constructor. Ordering compares the attribute type, then the
 * texture descriptor, then the two scales and the two offsets.
 */
package com.talrerel.model.attribute;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.MathUtils;

public final class AlphaMaskAttribute extends Attribute
{
	/**
	 * Registers the alias once, when the class loads, and keeps the returned type bit; every
	 * instance passes this bit to the base class.
	 */
	public static final long ALPHA_MASK = register("alphaMask");
	
	public static final long alphaMaskType = ALPHA_MASK;

	public float offsetU = 0.f;
	public float offsetV = 0.f;
	public float scaleU;
	public float scaleV;
	public final TextureDescriptor<Texture> textureDescription = new TextureDescriptor<Texture>();
	public float alphaMin;
	public float alphaMax;
	public int blendMode;

	private AlphaMaskAttribute() {
		super(ALPHA_MASK);
		// Sets the default UV scale to 1, so a mask built without explicit values maps the texture
		// unscaled.
		scaleU = scaleV = 1f;
	}

	private AlphaMaskAttribute (final TextureDescriptor<Texture> texture) {
		this();
		// Copies the given descriptor's fields into the descriptor this attribute owns, instead of
		// keeping the caller's object.
		textureDescription.set(texture);
	}

	private AlphaMaskAttribute (final TextureDescriptor<Texture> texture, final float offsetU, final float offsetV, final float scaleU, final float scaleV) {
		this(texture);
		this.offsetU = offsetU;
		this.offsetV = offsetV;
		this.scaleU = scaleU;
		this.scaleV = scaleV;
	}
	
	public AlphaMaskAttribute (final TextureDescriptor<Texture> texture, final float offsetU, final float offsetV, final float scaleU, final float scaleV, final float alphaMin, final float alphaMax, final int blendMode) {
		this(texture, offsetU, offsetV, scaleU, scaleV);
		this.alphaMin = alphaMin;
		this.alphaMax = alphaMax;
		this.blendMode = blendMode;
	}

	private AlphaMaskAttribute (final AlphaMaskAttribute copy) {
		// Passes every field of the source through the full constructor, so the copy gets its own
		// descriptor filled from the source's descriptor.
		this(copy.textureDescription, copy.offsetU, copy.offsetV, copy.scaleU, copy.scaleV, copy.alphaMin, copy.alphaMax, copy.blendMode);
	}

	@Override
	public Attribute copy () {
		return new AlphaMaskAttribute(this);
	}

	@Override
	public int compareTo (Attribute o) {
		// Attributes of different types are ordered by their type bit alone.
		if (type != o.type) return type < o.type ? -1 : 1;
		final AlphaMaskAttribute other = (AlphaMaskAttribute)o;
		int c = textureDescription.compareTo(other.textureDescription);
		if (c != 0) return c;
		// Float fields are compared with MathUtils.isEqual's tolerance, so scaleU values of 1.0
		// and 1.0000001 count as equal and the comparison falls through to scaleV. alphaMin,
		// alphaMax and blendMode take no part, so two masks differing only in those compare as 0.
		return MathUtils.isEqual(scaleU, other.scaleU) == false ? (scaleU > other.scaleU ? 1 : -1) : MathUtils.isEqual(scaleV, other.scaleV) == false ? (scaleV > other.scaleV ? 1 : -1)
			: MathUtils.isEqual(offsetU, other.offsetU) == false ? (offsetU > other.offsetU ? 1 : -1) : MathUtils.isEqual(offsetV, other.offsetV) == false ? (offsetV > other.offsetV ? 1 : -1)
				: 0;
	}
}
