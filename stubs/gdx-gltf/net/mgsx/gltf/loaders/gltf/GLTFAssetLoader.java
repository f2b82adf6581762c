/*
 * Stand-in for gdx-gltf's GLTFAssetLoader (net.mgsx.gltf), which no registry reachable here serves.
 * The project registers it for ".gltf" but loads only .glb files, so it reads nothing: loading a
 * .gltf file fails.
 */
package net.mgsx.gltf.loaders.gltf;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import net.mgsx.gltf.scene3d.scene.SceneAsset;

public class GLTFAssetLoader extends AsynchronousAssetLoader<SceneAsset, AssetLoaderParameters<SceneAsset>> {
    public GLTFAssetLoader() {
        super(new InternalFileHandleResolver());
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        throw new GdxRuntimeException("The gdx-gltf stand-in reads .glb files only: " + fileName);
    }

    @Override
    public SceneAsset loadSync(AssetManager manager, String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        throw new GdxRuntimeException("The gdx-gltf stand-in reads .glb files only: " + fileName);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        return null;
    }
}
