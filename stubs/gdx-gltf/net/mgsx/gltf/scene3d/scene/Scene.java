/*
 * Stand-in for gdx-gltf's Scene (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.environment.BaseLight;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.utils.ObjectMap;

/** One drawable instance of a scene, with the lights it carries (none from the stand-in's loader). */
public class Scene {
    public final ModelInstance modelInstance;
    public final ObjectMap<Node, BaseLight> lights = new ObjectMap<>();

    /** A new, independent instance of the model. */
    public Scene(Model model) {
        this(new ModelInstance(model));
    }

    /** Wraps the given instance as it is. */
    public Scene(ModelInstance modelInstance) {
        this.modelInstance = modelInstance;
    }
}
