/*
 * A PBRShader subclass that adds three uniforms for the baked GI: the texture, the bounds packed
 * as a vec4 and the strengths as a vec2. Each uniform is filled per renderable from the
 * StaticGIAttribute found in the combined attributes. Every setter is local, because libgdx calls
 * global setters in begin without a renderable or attributes, and these setters need the
 * attributes.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

import net.mgsx.gltf.scene3d.shaders.PBRShader;

/** Supplies the baked lightmap to each dynamic PBR batch. */
public final class StaticGIPBRShader extends PBRShader {
    /**
     * The Type mask makes BaseShader bind the uniform only when the combined attributes contain a
     * StaticGIAttribute, which is why the setters cast without a null check.
     */
    private static final Uniform TEXTURE_UNIFORM = new Uniform("u_staticGITexture", StaticGIAttribute.Type);
    private static final Uniform BOUNDS_UNIFORM = new Uniform("u_staticGIBounds", StaticGIAttribute.Type);
    private static final Uniform STRENGTH_UNIFORM = new Uniform("u_staticGIStrength", StaticGIAttribute.Type);

    private abstract static class LocalSetter implements Setter {
        @Override public boolean isGlobal(BaseShader shader, int inputID) { return false; }
    }

    private static final Setter TEXTURE_SETTER = new LocalSetter() {
        @Override public void set(BaseShader shader, int inputID, Renderable renderable,
                Attributes combinedAttributes) {
            // Passing the descriptor lets the shader's texture binder apply the descriptor's
            // linear filtering and clamp wrapping.
            shader.set(inputID, ((StaticGIAttribute) combinedAttributes.get(StaticGIAttribute.Type)).texture);
        }
    };
    private static final Setter BOUNDS_SETTER = new LocalSetter() {
        @Override public void set(BaseShader shader, int inputID, Renderable renderable,
                Attributes combinedAttributes) {
            StaticGIAttribute gi = (StaticGIAttribute) combinedAttributes.get(StaticGIAttribute.Type);
            // Packs origin and reciprocal size into one vec4 in the order minX, minMapY,
            // inverseWidth, inverseHeight.
            shader.set(inputID, gi.minX, gi.minMapY, gi.inverseWidth, gi.inverseHeight);
        }
    };
    private static final Setter STRENGTH_SETTER = new LocalSetter() {
        @Override public void set(BaseShader shader, int inputID, Renderable renderable,
                Attributes combinedAttributes) {
            StaticGIAttribute gi = (StaticGIAttribute) combinedAttributes.get(StaticGIAttribute.Type);
            // Sends the strengths as a vec2: x is the indirect strength and y is the AO strength.
            shader.set(inputID, gi.indirectStrength, gi.aoStrength);
        }
    };

    /**
     * Runs PBRShader's own setup first and then adds the three GI uniforms to its uniform list.
     */
    public StaticGIPBRShader(Renderable renderable, DefaultShader.Config config, String prefix) {
        super(renderable, config, prefix);
        register(TEXTURE_UNIFORM, TEXTURE_SETTER);
        register(BOUNDS_UNIFORM, BOUNDS_SETTER);
        register(STRENGTH_UNIFORM, STRENGTH_SETTER);
    }
}
