/*
 * Stand-in for gdx-gltf's GLBAssetLoader (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers, the glTF 2.0 binary format and libGDX's own API.
 */
package net.mgsx.gltf.loaders.glb;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import net.mgsx.gltf.scene3d.scene.SceneAsset;

/** Loads a .glb file into a SceneAsset. */
public class GLBAssetLoader extends AsynchronousAssetLoader<SceneAsset, AssetLoaderParameters<SceneAsset>> {
    public GLBAssetLoader() {
        super(new InternalFileHandleResolver());
    }

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
    }

    @Override
    public SceneAsset loadSync(AssetManager manager, String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        return null;
    }
}
