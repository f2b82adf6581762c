/*
 * Stand-in for gdx-gltf's PBRShader (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

import net.mgsx.gltf.scene3d.attributes.FogAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute;

/**
 * libGDX's DefaultShader (camera, transforms, bones, lights, shadow map, fog colour) compiling
 * prefix + config sources, plus the PBR material and environment uniforms. It does not call init():
 * subclasses register more uniforms after this constructor, and the provider initialises it.
 */
public class PBRShader extends DefaultShader {
    /** Set per renderable from the combined (material and environment) attributes. */
    private abstract static class LocalSetter implements Setter {
        @Override
        public boolean isGlobal(BaseShader shader, int inputID) {
            return false;
        }
    }

    /** Without a base colour factor the material is white. */
    private static final Setter BASE_COLOR_SETTER = new LocalSetter() {
        @Override
        public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
            ColorAttribute attribute = (ColorAttribute) combinedAttributes.get(PBRColorAttribute.BaseColorFactor);
            shader.set(inputID, attribute == null ? Color.WHITE : attribute.color);
        }
    };

    /** Without factors the material is dielectric (metallic 0) and fully rough. */
    private static final Setter METALLIC_ROUGHNESS_SETTER = new LocalSetter() {
        @Override
        public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
            shader.set(inputID, value(combinedAttributes, PBRFloatAttribute.Metallic, 0f),
                    value(combinedAttributes, PBRFloatAttribute.Roughness, 1f));
        }
    };

    private static final Setter SHADOW_BIAS_SETTER = new LocalSetter() {
        @Override
        public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
            shader.set(inputID, value(combinedAttributes, PBRFloatAttribute.ShadowBias, 0f));
        }
    };

    /** Without a fog equation the fog reaches full strength at the camera's far plane. */
    private static final Setter FOG_EQUATION_SETTER = new LocalSetter() {
        @Override
        public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
            FogAttribute fog = (FogAttribute) combinedAttributes.get(FogAttribute.FogEquation);
            if (fog == null) {
                shader.set(inputID, shader.camera.near, shader.camera.far, 1f);
            } else {
                shader.set(inputID, fog.value);
            }
        }
    };

    private static float value(Attributes attributes, long type, float fallback) {
        FloatAttribute attribute = (FloatAttribute) attributes.get(type);
        return attribute == null ? fallback : attribute.value;
    }

    public PBRShader(Renderable renderable, DefaultShader.Config config, String prefix) {
        super(renderable, config, prefix);
        register(new Uniform("u_BaseColorFactor"), BASE_COLOR_SETTER);
        register(new Uniform("u_MetallicRoughness"), METALLIC_ROUGHNESS_SETTER);
        register(new Uniform("u_shadowBias"), SHADOW_BIAS_SETTER);
        register(new Uniform("u_fogEquation"), FOG_EQUATION_SETTER);
    }
}
