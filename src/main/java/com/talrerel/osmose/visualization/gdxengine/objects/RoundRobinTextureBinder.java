package com.talrerel.osmose.visualization.gdxengine.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureBinder;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;

/**
 * Texture binder that binds each texture to the next of 8 texture units in round robin order,
 * without tracking which textures are already bound. Bind and reuse counts are not kept.
 *
 */
public final class RoundRobinTextureBinder implements TextureBinder {

  /**
   * Reused by bind(GLTexture) to avoid an allocation per call; its contents are overwritten on
   * each call.
   */
  private final TextureDescriptor cachedDescriptor = new TextureDescriptor();

  /** The binding position to increase when a new textures needs to be bound. */
  private int nextUnit = 0;

  @Override
  public final void begin() {}

  @Override
  public final void end() {
    // Leaves texture unit 0 active after a batch.
    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
  }

  @Override
  public final int bind(final TextureDescriptor textureDesc) {
    return bindDescriptor(textureDesc);
  }

  @Override
  public final int bind(GLTexture texture) {
    cachedDescriptor.set(texture, null, null, null, null);
    return bindDescriptor(cachedDescriptor);
  }

  private int bindDescriptor(final TextureDescriptor textureDesc) {
    final GLTexture texture = textureDesc.texture;
    final int unit = nextUnit;
    // Cycles through units 0 to 7, so the ninth bind reuses unit 0. A returned unit stays valid
    // only until eight more binds.
    nextUnit = (nextUnit + 1) % 8;

    texture.bind(unit);
    // bind(GLTexture) passes null wrap and filter values, which libGDX skips, so the texture keeps
    // its current settings.
    texture.unsafeSetWrap(textureDesc.uWrap, textureDesc.vWrap);
    texture.unsafeSetFilter(textureDesc.minFilter, textureDesc.magFilter);

    return unit;
  }

  @Override
  public final int getBindCount() {
    return 0;
  }

  @Override
  public final int getReuseCount() {
    return 0;
  }

  @Override
  public final void resetCounts() {}
}
