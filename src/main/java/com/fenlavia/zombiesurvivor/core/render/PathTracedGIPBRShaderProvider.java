/*
 * Supplies PBR shaders that add path-traced GI to the ambient term. injectFragmentShader patches
 * gdx-gltf fragment source by text replacement. After the v_position declaration it adds the seven
 * GI uniforms. Before the final colour sum it adds code that maps world x and -z to texture UV,
 * decodes the signed coefficients, evaluates L1 SH irradiance along the normal n, and adds it to
 * ambientColor weighted by the diffuse colour. createShader returns PathTracedGIPBRShader so that
 * these uniforms get bound.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.g3d.Renderable;

import net.mgsx.gltf.scene3d.shaders.PBRShader;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

public final class PathTracedGIPBRShaderProvider extends PBRShaderProvider {
  private static final String DECLARATION_MARKER = "varying vec3 v_position;";
  private static final String LIGHTING_MARKER =
      "vec3 color = ambientColor + f_diffuse + f_specular;";

  public PathTracedGIPBRShaderProvider(final PBRShaderConfig config) {
    super(config);
  }

  public static String injectFragmentShader(final String fragmentShader) {
    // Both markers must be present; otherwise the method throws rather than return unpatched
    // source.
    if (!fragmentShader.contains(DECLARATION_MARKER) || !fragmentShader.contains(LIGHTING_MARKER)) {
      throw new IllegalStateException("Unsupported gdx-gltf fragment shader layout");
    }
    final String declarations = DECLARATION_MARKER + "\n"
        + "uniform sampler2D u_pathGIRed;\n"
        + "uniform sampler2D u_pathGIGreen;\n"
        + "uniform sampler2D u_pathGIBlue;\n"
        + "uniform vec4 u_pathGIBounds;\n"
        + "uniform vec4 u_pathGIScaleR;\n"
        + "uniform vec4 u_pathGIScaleG;\n"
        + "uniform vec4 u_pathGIScaleB;";
    // At world x=0, z=0 with bounds -16.5..16.5 and -11.5..11.5, UV is (16.5/33, 11.5/23) = (0.5,
    // 0.5). Outside 0..1, pathGIInside is 0 and cancels the GI, while clamp keeps sampling at the
    // edge. The basis holds the real SH band 0 and 1 factors, and pathGICosine holds the
    // clamped-cosine weights π and 2π/3. Dividing by π turns the irradiance into Lambertian
    // radiance.
    final String lighting = "vec2 pathGIMapPosition = vec2(v_position.x, -v_position.z);\n"
        + "    vec2 pathGIUV = (pathGIMapPosition - u_pathGIBounds.xy) * u_pathGIBounds.zw;\n"
        + "    float pathGIInside = step(0.0, pathGIUV.x) * step(pathGIUV.x, 1.0)"
        + " * step(0.0, pathGIUV.y) * step(pathGIUV.y, 1.0);\n"
        + "    vec4 pathGICoeffR = (texture2D(u_pathGIRed, clamp(pathGIUV, 0.0, 1.0)) * 2.0 - 1.0) * u_pathGIScaleR;\n"
        + "    vec4 pathGICoeffG = (texture2D(u_pathGIGreen, clamp(pathGIUV, 0.0, 1.0)) * 2.0 - 1.0) * u_pathGIScaleG;\n"
        + "    vec4 pathGICoeffB = (texture2D(u_pathGIBlue, clamp(pathGIUV, 0.0, 1.0)) * 2.0 - 1.0) * u_pathGIScaleB;\n"
        + "    vec4 pathGIBasis = vec4(0.2820947918, 0.4886025119 * n.x,"
        + " 0.4886025119 * n.y, 0.4886025119 * n.z);\n"
        + "    vec4 pathGICosine = vec4(3.1415926536, 2.0943951024, 2.0943951024, 2.0943951024);\n"
        + "    vec3 pathGIIrradiance = max(vec3(dot(pathGICoeffR * pathGICosine, pathGIBasis),"
        + " dot(pathGICoeffG * pathGICosine, pathGIBasis),"
        + " dot(pathGICoeffB * pathGICosine, pathGIBasis)), vec3(0.0));\n"
        + "    ambientColor += pathGIIrradiance * pbrSurface.diffuseColor"
        + " * (pathGIInside / 3.1415926536);\n\n"
        + "    " + LIGHTING_MARKER;
    // String.replace handles all occurrences in one pass and does not rescan its output, so the
    // markers copied into the replacements are not expanded again.
    return fragmentShader.replace(DECLARATION_MARKER, declarations).replace(LIGHTING_MARKER, lighting);
  }

  @Override
  protected PBRShader createShader(
      final Renderable renderable, final PBRShaderConfig config, final String prefix) {
    return new PathTracedGIPBRShader(renderable, config, prefix);
  }
}
