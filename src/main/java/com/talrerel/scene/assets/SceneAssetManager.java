/*
 * Asset manager that registers assets which already exist. addTexture sets repeat wrapping,
 * mipmapped minification and linear magnification, then registers the texture under its file name.
 */
package com.talrerel.scene.assets;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.graphics.Texture;

public final class SceneAssetManager extends AssetManager
{
    public SceneAssetManager() {}

    public SceneAssetManager(FileHandleResolver resolver)
    {
        super(resolver);
    }

    @Override
    public final <T> void addAsset(final String filename, final Class<T> type, final T asset)
    {
        super.addAsset(filename, type, asset);
    }

    public final <T> void addTexture(final String filename, final Texture texture)
    {
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        // The mipmap minification filter only has an effect if the texture was created with
        // mipmaps.
        texture.setFilter(
                Texture.TextureFilter.MipMapLinearLinear,
                Texture.TextureFilter.Linear);
        super.addAsset(filename, Texture.class, texture);
    }
}
