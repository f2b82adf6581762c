/*
 * A libGDX material attribute carrying one lightmap texture, the rectangle it covers and two
 * strengths. The rectangle is stored as an origin plus reciprocal width and height. Type is
 * registered once under the alias when the class loads.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;

/** Material data for one baked lightmap and the area it covers. */
public final class StaticGIAttribute extends Attribute {
    public static final String Alias = "staticGI";
    public static final long Type = register(Alias);

    public final TextureDescriptor<Texture> texture = new TextureDescriptor<>();
    public float minX;
    public float minMapY;
    public float inverseWidth;
    public float inverseHeight;
    public float indirectStrength;
    public float aoStrength;

    public StaticGIAttribute(Texture baked, float minX, float minMapY, float maxX, float maxMapY,
            float indirectStrength, float aoStrength) {
        super(Type);
        set(baked, minX, minMapY, maxX, maxMapY, indirectStrength, aoStrength);
    }

    /**
     * Requires maxX ≠ minX and maxMapY ≠ minMapY, otherwise the reciprocals become infinite. With
     * the contract bounds, a width of 33 gives inverseWidth ≈ 0.0303 and a height of 23 gives
     * inverseHeight ≈ 0.0435. Returns this so calls can be chained.
     */
    public StaticGIAttribute set(Texture baked, float minX, float minMapY, float maxX,
            float maxMapY, float indirectStrength, float aoStrength) {
        texture.set(baked, Texture.TextureFilter.Linear, Texture.TextureFilter.Linear,
                Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        this.minX = minX;
        this.minMapY = minMapY;
        inverseWidth = 1f / (maxX - minX);
        inverseHeight = 1f / (maxMapY - minMapY);
        this.indirectStrength = indirectStrength;
        this.aoStrength = aoStrength;
        return this;
    }

    /**
     * Rebuilds each max from its reciprocal, so float rounding can shift it slightly. The new
     * descriptor refers to the same Texture object.
     */
    @Override public Attribute copy() {
        return new StaticGIAttribute(texture.texture, minX, minMapY,
                minX + 1f / inverseWidth, minMapY + 1f / inverseHeight,
                indirectStrength, aoStrength);
    }

    /**
     * Orders by type, then by GL texture handle (null counts as 0), then by the strengths. The
     * bounds are ignored, so attributes that differ only in bounds compare as 0.
     */
    @Override public int compareTo(Attribute other) {
        if (this.type != other.type) return this.type < other.type ? -1 : 1;
        StaticGIAttribute rhs = (StaticGIAttribute) other;
        int textureCompare = Integer.compare(
                texture.texture == null ? 0 : texture.texture.getTextureObjectHandle(),
                rhs.texture.texture == null ? 0 : rhs.texture.texture.getTextureObjectHandle());
        if (textureCompare != 0) return textureCompare;
        int strengthCompare = Float.compare(indirectStrength, rhs.indirectStrength);
        return strengthCompare != 0 ? strengthCompare
                : Float.compare(aoStrength, rhs.aoStrength);
    }
}
