/*
 * Stand-in for gdx-gltf's SceneManager (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.scene3d.lights.DirectionalShadowLight;

/**
 * Draws the added scenes with libGDX ModelBatches: a shadow pass into the environment's
 * DirectionalShadowLight with the depth provider, and a colour pass into the bound frame buffer
 * with the colour provider. It owns the two batches and providers, not the models.
 */
public class SceneManager implements Disposable {
    /** Read at render time, so it may be replaced at any point. */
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

    /** Nothing to advance: scenes carry no animation of their own, the caller drives its controllers. */
    public void update(float delta) {
    }

    /**
     * Renders every scene's depth into the first DirectionalShadowLight of the environment, aimed
     * from its center along its current direction, and makes it the environment's shadow map.
     * Ends on the default frame buffer.
     */
    public void renderShadows() {
        DirectionalShadowLight light = findShadowLight();
        if (light == null) return;
        light.begin(light.center, light.direction);
        depthBatch.begin(light.getCamera());
        for (Scene scene : scenes) depthBatch.render(scene.modelInstance);
        depthBatch.end();
        light.end();
        environment.shadowMap = light;
    }

    private DirectionalShadowLight findShadowLight() {
        DirectionalLightsAttribute lights = environment.get(DirectionalLightsAttribute.class, DirectionalLightsAttribute.Type);
        if (lights == null) return null;
        for (DirectionalLight light : lights.lights) {
            if (light instanceof DirectionalShadowLight) return (DirectionalShadowLight) light;
        }
        return null;
    }

    /** No mirrors in this stand-in. */
    public void renderMirror() {
    }

    /** No transmission in this stand-in. */
    public void renderTransmission() {
    }

    /** Draws every scene into the currently bound frame buffer; it neither clears nor rebinds. */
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
