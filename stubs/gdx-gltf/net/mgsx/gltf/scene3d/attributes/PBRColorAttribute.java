/*
 * Stand-in for gdx-gltf's PBRColorAttribute (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

/** A material's base colour factor (linear RGBA), read by the stand-in's PBR shader. */
public class PBRColorAttribute extends ColorAttribute {
    public static final String BaseColorFactorAlias = "BaseColorFactor";
    public static final long BaseColorFactor = register(BaseColorFactorAlias);

    static {
        // ColorAttribute's constructor rejects types outside its mask.
        Mask |= BaseColorFactor;
    }

    public static PBRColorAttribute createBaseColorFactor(Color color) {
        return new PBRColorAttribute(BaseColorFactor, color);
    }

    public PBRColorAttribute(long type, Color color) {
        super(type, color);
    }

    @Override
    public PBRColorAttribute copy() {
        return new PBRColorAttribute(type, color);
    }
}
