/*
 * Stand-in for gdx-gltf's PBRDepthShaderProvider (net.mgsx.gltf), which no registry reachable here
 * serves. Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;

/** Builds PBRDepthShaders for the shadow pass. */
public class PBRDepthShaderProvider extends DepthShaderProvider {
    /** libGDX's own depth sources: GLSL 100 style, as the project's GLSL3 rewrite expects. */
    public static String getDefaultVertexShader() {
        return DepthShader.getDefaultVertexShader();
    }

    public static String getDefaultFragmentShader() {
        return DepthShader.getDefaultFragmentShader();
    }

    public PBRDepthShaderProvider(DepthShader.Config config) {
        super(config);
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        PBRCommon.checkVertexAttributes(renderable);
        return new PBRDepthShader(renderable, config, DepthShader.createPrefix(renderable, config) + morphTargetsPrefix(renderable));
    }

    /** The stand-in supports no morph targets, so it adds no defines. */
    protected String morphTargetsPrefix(Renderable renderable) {
        return "";
    }
}
