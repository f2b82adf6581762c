/*
 * Stand-in for gdx-gltf's SceneAsset (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** A loaded glTF file: its default scene as a libGDX Model, every scene, and what they hold. */
public class SceneAsset implements Disposable {
    public Model scene;
    public final Array<Model> scenes = new Array<>();
    public final Array<Animation> animations = new Array<>();
    public final Array<Texture> textures = new Array<>();
    public final Array<Mesh> meshes = new Array<>();

    @Override
    public void dispose() {
        for (Model model : scenes) model.dispose();
        scenes.clear();
    }
}
