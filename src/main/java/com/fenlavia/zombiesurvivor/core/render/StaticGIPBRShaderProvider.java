package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.g3d.Renderable;

import net.mgsx.gltf.scene3d.shaders.PBRShader;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/** Produces PBR shaders with a static irradiance lookup injected into the surface lighting term. */
public final class StaticGIPBRShaderProvider extends PBRShaderProvider {
    private static final String DECLARATION_MARKER = "varying vec3 v_position;";
    private static final String LIGHTING_MARKER = "vec3 color = ambientColor + f_diffuse + f_specular;";

    public StaticGIPBRShaderProvider(PBRShaderConfig config) {
        super(config);
    }

    /**
     * Throws if either marker is missing, so an unrecognised shader layout fails loudly instead of
     * compiling without GI. Each marker is replaced everywhere it occurs.
     */
    public static String injectFragmentShader(String base) {
        if (!base.contains(DECLARATION_MARKER) || !base.contains(LIGHTING_MARKER)) {
            throw new IllegalStateException("Unsupported gdx-gltf fragment shader layout");
        }
        // The declaration marker is kept first, so the new uniforms land right after the
        // v_position declaration.
        String uniforms = DECLARATION_MARKER
                + "\nuniform sampler2D u_staticGITexture;"
                + "\nuniform vec4 u_staticGIBounds;"
                + "\nuniform vec2 u_staticGIStrength;";
        // World z is negated to get map y. The zw components hold reciprocal extents. With xy
        // (-12,-8) and zw (1/24,1/16), world (0,0) maps to uv (0.5,0.5). Outside [0,1] both AO and
        // GI drop to zero. The normal weight runs from 0.35 on walls to 1.0 on up-facing surfaces.
        // GI samples are decoded from 0..1 to 0..RGB_ENCODING_SCALE.
        // The lighting line is re-emitted last so it sees the adjusted ambient.
        String lookup = ""
                + "vec2 staticGIMapPosition = vec2(v_position.x, -v_position.z);\n"
                + "    vec2 staticGIUV = (staticGIMapPosition - u_staticGIBounds.xy) * u_staticGIBounds.zw;\n"
                + "    float staticGIInside = step(0.0, staticGIUV.x) * step(staticGIUV.x, 1.0) * "
                + "step(0.0, staticGIUV.y) * step(staticGIUV.y, 1.0);\n"
                + "    vec4 staticGISample = texture2D(u_staticGITexture, clamp(staticGIUV, 0.0, 1.0));\n"
                + "    float staticGIAO = mix(1.0, staticGISample.a, u_staticGIStrength.y * staticGIInside);\n"
                + "    float staticGINormalWeight = 0.35 + 0.65 * max(n.y, 0.0);\n"
                + "    ambientColor *= staticGIAO;\n"
                + "    ambientColor += staticGISample.rgb * " + StaticGIContract.RGB_ENCODING_SCALE
                + " * pbrSurface.diffuseColor * u_staticGIStrength.x "
                + "* staticGINormalWeight * staticGIAO * staticGIInside;\n\n"
                + "    " + LIGHTING_MARKER;
        return base.replace(DECLARATION_MARKER, uniforms).replace(LIGHTING_MARKER, lookup);
    }

    @Override
    protected PBRShader createShader(Renderable renderable, PBRShaderConfig config, String prefix) {
        return new StaticGIPBRShader(renderable, config, prefix);
    }
}
