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
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds PBRShaders from its config, whose default sources are pbr.vs.glsl and pbr.fs.glsl beside
 * this class. createShader(Renderable, PBRShaderConfig, String) is the factory hook; the prefix
 * starts with the config's glslVersion.
 */
public class PBRShaderProvider extends DefaultShaderProvider {
    public static PBRShaderConfig createDefaultConfig() {
        PBRShaderConfig config = new PBRShaderConfig();
        config.vertexShader = readSource("pbr.vs.glsl");
        config.fragmentShader = readSource("pbr.fs.glsl");
        return config;
    }

    public static DepthShader.Config createDefaultDepthConfig() {
        return new DepthShader.Config();
    }

    /** Reads a shader source that ships beside this class; Gdx.files is not needed. */
    private static String readSource(String name) {
        InputStream in = PBRShaderProvider.class.getResourceAsStream(name);
        if (in == null) throw new GdxRuntimeException("Missing shader source " + name);
        try {
            return new String(StreamUtils.copyStreamToByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GdxRuntimeException("Cannot read shader source " + name, e);
        } finally {
            StreamUtils.closeQuietly(in);
        }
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

    /** libGDX's defines for the renderable, plus the stand-in's own. */
    private static String createPrefix(Renderable renderable, PBRShaderConfig config) {
        String prefix = DefaultShader.createPrefix(renderable, config);
        if (config.manualGammaCorrection) prefix += "#define manualGammaCorrectionFlag\n";
        return prefix;
    }

    protected PBRShader createShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        return new PBRShader(renderable, config, prefix);
    }
}
