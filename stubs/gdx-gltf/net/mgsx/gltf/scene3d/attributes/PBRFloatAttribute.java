/*
 * Stand-in for gdx-gltf's PBRFloatAttribute (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;

/** Metallic and roughness factors of a material, and the environment's shadow depth-compare bias. */
public class PBRFloatAttribute extends FloatAttribute {
    public static final String MetallicAlias = "Metallic";
    public static final long Metallic = register(MetallicAlias);
    public static final String RoughnessAlias = "Roughness";
    public static final long Roughness = register(RoughnessAlias);
    public static final String ShadowBiasAlias = "ShadowBias";
    public static final long ShadowBias = register(ShadowBiasAlias);

    public static PBRFloatAttribute createMetallic(float value) {
        return new PBRFloatAttribute(Metallic, value);
    }

    public static PBRFloatAttribute createRoughness(float value) {
        return new PBRFloatAttribute(Roughness, value);
    }

    public PBRFloatAttribute(long type, float value) {
        super(type, value);
    }

    @Override
    public PBRFloatAttribute copy() {
        return new PBRFloatAttribute(type, value);
    }
}
