/*
 * Patches PBR fragment shader source text by inserting small screen-space noise into out_FragColor
 * just ahead of the blending and alpha-test block. The noise therefore changes the colour before
 * blending and alpha testing see it.
 */
package com.fenlavia.zombiesurvivor.core.render;

/** Injects FragColor dither before gdx-gltf's alpha tests can discard pixels. */
public final class SceneDitherShader {
    private static final String MARKER = "\n    // Blending and Alpha Test\n#ifdef blendedFlag";
    private static final String REPLACEMENT = """

    // Break up point-light bands before an RGBA8 fallback target quantizes them.
    // The half-LSB, channel-correlated noise is screen-stable and cannot tint materials.
    float sceneNoise = fract(52.9829189 * fract(dot(floor(gl_FragCoord.xy), vec2(0.06711056, 0.00583715)))) - 0.5;
    out_FragColor.rgb = max(vec3(0.0), out_FragColor.rgb + vec3(sceneNoise * (1.0 / 255.0)));

    // Blending and Alpha Test
#ifdef blendedFlag""";

    private SceneDitherShader() {}

    /**
     * Throws instead of returning the source unchanged, so a changed gdx-gltf shader fails loudly.
     * replace rewrites every occurrence of the marker.
     */
    public static String apply(String pbrFragmentShader) {
        if (pbrFragmentShader == null || !pbrFragmentShader.contains(MARKER)) {
            throw new IllegalStateException(
                    "gdx-gltf PBR output marker changed; scene dither not applied");
        }
        return pbrFragmentShader.replace(MARKER, REPLACEMENT);
    }
}
