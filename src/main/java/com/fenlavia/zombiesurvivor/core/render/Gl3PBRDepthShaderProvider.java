/*
 * Builds depth-only PBR shaders whose source prefix starts with the caller's GLSL version header,
 * then the libGDX depth defines, then the morph-target defines for each renderable.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;

import net.mgsx.gltf.scene3d.shaders.PBRCommon;
import net.mgsx.gltf.scene3d.shaders.PBRDepthShader;
import net.mgsx.gltf.scene3d.shaders.PBRDepthShaderProvider;

/**
 * Depth-only PBR shader provider that prefixes the given GLSL version header
 * to the generated depth shader prefix.
 */
public final class Gl3PBRDepthShaderProvider extends PBRDepthShaderProvider {
    private final String versionHeader;

    public Gl3PBRDepthShaderProvider(DepthShader.Config config, String versionHeader) {
        super(config);
        this.versionHeader = versionHeader;
    }

    @Override
    protected Shader createShader(Renderable renderable) {
        PBRCommon.checkVertexAttributes(renderable);
        // The header goes first because GLSL only accepts a #version directive before any other
        // directive in the source.
        String prefix = versionHeader
                + DepthShader.createPrefix(renderable, config)
                + morphTargetsPrefix(renderable);
        return new PBRDepthShader(renderable, config, prefix);
    }
}
