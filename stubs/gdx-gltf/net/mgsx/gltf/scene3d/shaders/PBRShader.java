/*
 * Stand-in for gdx-gltf's PBRShader (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

/**
 * libGDX's DefaultShader (camera, transforms, bones, lights, shadow map, fog colour) compiling
 * prefix + config sources, plus the PBR material and environment uniforms. It does not call init():
 * subclasses register more uniforms after this constructor, and the provider initialises it.
 */
public class PBRShader extends DefaultShader {
    public PBRShader(Renderable renderable, DefaultShader.Config config, String prefix) {
        super(renderable, config, prefix);
    }
}
