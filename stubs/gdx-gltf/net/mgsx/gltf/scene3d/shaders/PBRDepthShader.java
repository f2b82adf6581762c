/*
 * Stand-in for gdx-gltf's PBRDepthShader (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;

/** libGDX's DepthShader: compiles prefix + the config's sources (or libGDX's default depth sources). */
public class PBRDepthShader extends DepthShader {
    public PBRDepthShader(Renderable renderable, DepthShader.Config config, String prefix) {
        super(renderable, config, prefix);
    }
}
