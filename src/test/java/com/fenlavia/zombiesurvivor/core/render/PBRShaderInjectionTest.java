/*
 * Runs the game's fragment chain on the gdx-gltf default PBR fragment source. It checks that each
 * step left its edit, that the lighting line appears once, and that the static and path-traced
 * variants declare only their own GI uniforms. Small textual changes to the input must make the
 * chain throw IllegalStateException instead of producing a partly patched shader.
 */
package com.fenlavia.zombiesurvivor.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.function.UnaryOperator;

import org.junit.Test;

import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/** The game's fragment-shader chain: soft shadow, dither, then one GI injection. */
public class PBRShaderInjectionTest {
    /**
     * Taken from the library at run time, so these tests follow the library's current default
     * source.
     */
    private static final String DEFAULT_FRAGMENT = PBRShaderProvider.createDefaultConfig().fragmentShader;

    private static String chain(String fragment, boolean pathShader) {
        String soft = SceneDitherShader.apply(SoftShadowShader.apply(fragment));
        return pathShader
                ? PathTracedGIPBRShaderProvider.injectFragmentShader(soft)
                : StaticGIPBRShaderProvider.injectFragmentShader(soft);
    }

    @Test
    public void chainPatchesEveryMarkerOfTheDefaultShader() {
        String statik = chain(DEFAULT_FRAGMENT, false);
        String path = chain(DEFAULT_FRAGMENT, true);
        for (String shader : new String[] {statik, path}) {
            assertTrue(shader.contains("float radius = u_shadowPCFOffset * 4.0;"));
            // The four-sample PCF average must be gone, replaced by the radius-based sampling.
            assertFalse(shader.contains("getShadowness(vec2(-u_shadowPCFOffset, -u_shadowPCFOffset))) * 0.25;"));
            assertTrue(shader.contains("float sceneNoise = "));
            // The lighting line is kept once, after the GI term.
            assertEquals(1, shader.split("vec3 color = ambientColor \\+ f_diffuse \\+ f_specular;", -1).length - 1);
        }
        assertTrue(statik.contains("varying vec3 v_position;\nuniform sampler2D u_staticGITexture;"));
        // The static AO factor must scale ambientColor before the lighting sum reads it.
        assertTrue(statik.indexOf("ambientColor *= staticGIAO;") < statik.indexOf("vec3 color = ambientColor"));
        assertFalse(statik.contains("u_pathGI"));
        assertTrue(path.contains("u_pathGIRed"));
        assertFalse(path.contains("u_staticGI"));
    }

    @Test
    public void eachStepFailsLoudlyWithoutItsMarker() {
        // A null source is reported as IllegalStateException, the same as a missing marker.
        assertThrows(IllegalStateException.class, () -> SoftShadowShader.apply(null));
        assertThrows(IllegalStateException.class, () -> SceneDitherShader.apply(null));
        // Each mutation alters one marker's whitespace, indentation, qualifier or term order; the
        // steps must refuse these rather than skip the patch.
        UnaryOperator<String> tabsToSpaces = s -> s.replace("\t", "    ");
        UnaryOperator<String> ditherIndent = s -> s.replace("    // Blending and Alpha Test", "  // Blending and Alpha Test");
        UnaryOperator<String> qualifiedPosition = s -> s.replace("varying vec3 v_position;", "varying highp vec3 v_position;");
        UnaryOperator<String> renamedLighting = s -> s.replace("vec3 color = ambientColor + f_diffuse", "vec3 color = f_diffuse + ambientColor");
        for (UnaryOperator<String> mutation : java.util.List.of(tabsToSpaces, ditherIndent, qualifiedPosition, renamedLighting)) {
            String broken = mutation.apply(DEFAULT_FRAGMENT);
            // Both GI variants must fail on every mutation, because the shared soft-shadow and
            // dither steps run first.
            assertThrows(IllegalStateException.class, () -> chain(broken, false));
            assertThrows(IllegalStateException.class, () -> chain(broken, true));
        }
    }
}
