/*
 * Stand-in for gdx-gltf's PBRShaderProvider (net.mgsx.gltf), which no registry reachable here
 * serves. Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;

/** Builds PBRShaders from its config; createShader(Renderable, PBRShaderConfig, String) is the factory hook. */
public class PBRShaderProvider extends DefaultShaderProvider {
    private static final String DEFAULT_VERTEX_SHADER = "";
    private static final String DEFAULT_FRAGMENT_SHADER = "";

    public static PBRShaderConfig createDefaultConfig() {
        PBRShaderConfig config = new PBRShaderConfig();
        config.vertexShader = DEFAULT_VERTEX_SHADER;
        config.fragmentShader = DEFAULT_FRAGMENT_SHADER;
        return config;
    }

    public static DepthShader.Config createDefaultDepthConfig() {
        return new DepthShader.Config();
    }

    public PBRShaderProvider(PBRShaderConfig config) {
        super(config);
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        PBRShaderConfig pbrConfig = (PBRShaderConfig) config;
        String version = pbrConfig.glslVersion == null ? "" : pbrConfig.glslVersion;
        return createShader(renderable, pbrConfig, version + createPrefix(renderable, pbrConfig));
    }

    protected String createPrefix(Renderable renderable, PBRShaderConfig config) {
        String prefix = DefaultShader.createPrefix(renderable, config);
        if (config.manualGammaCorrection) prefix += "#define manualGammaCorrectionFlag\n";
        return prefix;
    }

    protected PBRShader createShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        return new PBRShader(renderable, config, prefix);
    }
}
