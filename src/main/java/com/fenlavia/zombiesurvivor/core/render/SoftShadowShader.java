/*
 * Rewrites PBR fragment shader source by swapping the stock four-tap getShadow for an eight-tap
 * version that rotates per pixel. The match is exact text, tabs and line breaks included, so any
 * change to the stock function makes apply throw.
 */
package com.fenlavia.zombiesurvivor.core.render;

/** Replaces gdx-gltf's lock-step 2x2 shadow average with a rotated Poisson disk. */
public final class SoftShadowShader {
    /**
     * Must equal the gdx-gltf function character for character, including the commented-out centre
     * tap and the tab indentation.
     */
    private static final String STOCK_SHADOW_FUNCTION = """
float getShadow()
{
\treturn (//getShadowness(vec2(0,0)) +
\t\t\tgetShadowness(vec2(u_shadowPCFOffset, u_shadowPCFOffset)) +
\t\t\tgetShadowness(vec2(-u_shadowPCFOffset, u_shadowPCFOffset)) +
\t\t\tgetShadowness(vec2(u_shadowPCFOffset, -u_shadowPCFOffset)) +
\t\t\tgetShadowness(vec2(-u_shadowPCFOffset, -u_shadowPCFOffset))) * 0.25;
}
""";

    /**
     * The radius is four half-texels, which is two texels. The angle steps by a quarter turn with
     * pixel parity: pixel (1,1) gives 3 × π/2, and pixel (0,0) gives no rotation. Eight taps times
     * 0.125 makes an average.
     */
    private static final String SOFT_SHADOW_FUNCTION = """
float getShadow()
{
    // gdx-gltf supplies half a shadow texel in u_shadowPCFOffset.
    // A two-texel Poisson disk hides staircase edges. Rotating that
    // disk in a stable 2x2 screen pattern prevents the taps from
    // forming visible parallel contour bands on characters and props.
    float radius = u_shadowPCFOffset * 4.0;
    vec2 pixel = mod(floor(gl_FragCoord.xy), 2.0);
    float angle = (pixel.x + pixel.y * 2.0) * 1.57079632679;
    float cs = cos(angle);
    float sn = sin(angle);
    mat2 rotation = mat2(cs, -sn, sn, cs);
    float shadow = 0.0;
    shadow += getShadowness(rotation * vec2(-0.6134,  0.6175) * radius);
    shadow += getShadowness(rotation * vec2( 0.1700, -0.0403) * radius);
    shadow += getShadowness(rotation * vec2(-0.2994, -0.7919) * radius);
    shadow += getShadowness(rotation * vec2( 0.6457,  0.4932) * radius);
    shadow += getShadowness(rotation * vec2(-0.6518, -0.7178) * radius);
    shadow += getShadowness(rotation * vec2( 0.4210, -0.6442) * radius);
    shadow += getShadowness(rotation * vec2( 0.9130, -0.2298) * radius);
    shadow += getShadowness(rotation * vec2( 0.1115,  0.8751) * radius);
    return shadow * 0.125;
}
""";

    private SoftShadowShader() {}

    /**
     * Throws IllegalStateException on null input or when the stock function is absent. Otherwise
     * every occurrence of the stock function is replaced.
     */
    public static String apply(String pbrFragmentShader) {
        if (pbrFragmentShader == null || !pbrFragmentShader.contains(STOCK_SHADOW_FUNCTION)) {
            throw new IllegalStateException(
                    "Unsupported gdx-gltf shadow shader; stock PCF function was not found");
        }
        return pbrFragmentShader.replace(STOCK_SHADOW_FUNCTION, SOFT_SHADOW_FUNCTION);
    }
}
