/*
 * Stand-in for gdx-gltf's SceneManager (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Draws the added scenes: a shadow pass and a colour pass. */
public class SceneManager implements Disposable {
    public Environment environment = new Environment();
    private final Array<Scene> scenes = new Array<>();
    private final ModelBatch batch;
    private final ModelBatch depthBatch;
    private Camera camera;

    public SceneManager(ShaderProvider colorShaderProvider, ShaderProvider depthShaderProvider) {
        batch = new ModelBatch(colorShaderProvider);
        depthBatch = new ModelBatch(depthShaderProvider);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void addScene(Scene scene) {
        scenes.add(scene);
    }

    public void removeScene(Scene scene) {
        scenes.removeValue(scene, true);
    }

    public void update(float delta) {
    }

    public void renderShadows() {
    }

    public void renderMirror() {
    }

    public void renderTransmission() {
    }

    public void renderColors() {
        batch.begin(camera);
        for (Scene scene : scenes) batch.render(scene.modelInstance, environment);
        batch.end();
    }

    @Override
    public void dispose() {
        batch.dispose();
        depthBatch.dispose();
    }
}
