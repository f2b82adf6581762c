/*
 * Stand-in for gdx-gltf's PBRShaderConfig (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

/** libGDX's DefaultShader.Config plus the PBR settings the project sets. */
public class PBRShaderConfig extends DefaultShader.Config {
    /** When true, the colour shader encodes its output with gamma 2.2; when false it writes linear colour. */
    public boolean manualGammaCorrection = true;
    /** Written first in both stages, before the generated prefix; null means no #version line. */
    public String glslVersion = null;
}
