/*
 * Extends the gdx-gltf PBR shader with seven uniforms filled from the PathTracedGIAttribute in
 * each renderable's combined attributes: three coefficient samplers, one bounds vector and one
 * four-float scale vector per colour channel. The constructor registers each uniform with a
 * setter. The setters are all local, so they run for every renderable, and each one looks up the
 * attribute again. The uniform names match the declarations that PathTracedGIPBRShaderProvider
 * injects into the fragment source.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

import net.mgsx.gltf.scene3d.shaders.PBRShader;

/** PBR shader that binds the path-GI textures, map bounds and SH decode scales to uniforms. */
public final class PathTracedGIPBRShader extends PBRShader {
  public PathTracedGIPBRShader(
      final Renderable renderable, final DefaultShader.Config config, final String prefix) {
    super(renderable, config, prefix);
    register(RED, texture(0));
    register(GREEN, texture(1));
    register(BLUE, texture(2));
    // xy carries the minimum corner and zw the reciprocal size, matching the shader's (position -
    // xy) * zw UV mapping.
    register(BOUNDS, new LocalSetter() {
      @Override public void set(final BaseShader shader, final int location, final Renderable instance, final Attributes combined) {
        final PathTracedGIAttribute value = value(combined);
        shader.set(location, value.minX, value.minMapY, value.inverseWidth, value.inverseHeight);
      }
    });
    // The offsets pick four consecutive scales per channel out of the twelve.
    register(SCALE_R, scale(0));
    register(SCALE_G, scale(4));
    register(SCALE_B, scale(8));
  }

  /**
   * Each uniform is tied to the attribute's registered Type.
   */
  private static final Uniform RED = new Uniform("u_pathGIRed", PathTracedGIAttribute.Type);
  private static final Uniform GREEN = new Uniform("u_pathGIGreen", PathTracedGIAttribute.Type);
  private static final Uniform BLUE = new Uniform("u_pathGIBlue", PathTracedGIAttribute.Type);
  private static final Uniform BOUNDS = new Uniform("u_pathGIBounds", PathTracedGIAttribute.Type);
  private static final Uniform SCALE_R = new Uniform("u_pathGIScaleR", PathTracedGIAttribute.Type);
  private static final Uniform SCALE_G = new Uniform("u_pathGIScaleG", PathTracedGIAttribute.Type);
  private static final Uniform SCALE_B = new Uniform("u_pathGIScaleB", PathTracedGIAttribute.Type);

  private static Setter texture(final int channel) {
    return new LocalSetter() {
      @Override public void set(final BaseShader shader, final int location, final Renderable instance, final Attributes combined) {
        final PathTracedGIAttribute value = value(combined);
        // Channel 0 selects red, 1 selects green, and any other value selects blue.
        shader.set(location, channel == 0 ? value.red : channel == 1 ? value.green : value.blue);
      }
    };
  }

  private static Setter scale(final int offset) {
    return new LocalSetter() {
      @Override public void set(final BaseShader shader, final int location, final Renderable instance, final Attributes combined) {
        final float[] scales = value(combined).scales;
        // For offset 4, the uniform receives scales[4] through scales[7], the green coefficients.
        shader.set(location, scales[offset], scales[offset + 1], scales[offset + 2], scales[offset + 3]);
      }
    };
  }

  private static PathTracedGIAttribute value(final Attributes attributes) {
    return (PathTracedGIAttribute) attributes.get(PathTracedGIAttribute.Type);
  }

  private abstract static class LocalSetter implements Setter {
    /**
     * Returning false makes BaseShader call the setter for each renderable instead of once in
     * begin, so per-renderable attributes are bound.
     */
    @Override public boolean isGlobal(final BaseShader shader, final int inputID) {
      return false;
    }
  }
}
