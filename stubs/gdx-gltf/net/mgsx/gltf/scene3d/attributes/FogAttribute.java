/*
 * Stand-in for gdx-gltf's FogAttribute (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.math.Vector3;

/**
 * Environment fog equation: x is the distance where fog starts, y where it is full, z the exponent
 * of the ramp between them. The fog colour is libGDX's ColorAttribute.Fog.
 */
public class FogAttribute extends Attribute {
    public static final String FogEquationAlias = "fogEquation";
    public static final long FogEquation = register(FogEquationAlias);

    public static FogAttribute createFog(float near, float far, float exponent) {
        return new FogAttribute(FogEquation).set(near, far, exponent);
    }

    public final Vector3 value = new Vector3();

    public FogAttribute(long type) {
        super(type);
    }

    public FogAttribute set(float near, float far, float exponent) {
        value.set(near, far, exponent);
        return this;
    }

    @Override
    public Attribute copy() {
        return new FogAttribute(type).set(value.x, value.y, value.z);
    }

    @Override
    public int hashCode() {
        return 991 * super.hashCode() + value.hashCode();
    }

    @Override
    public int compareTo(Attribute o) {
        if (type != o.type) return (int) (type - o.type);
        FogAttribute other = (FogAttribute) o;
        return value.equals(other.value) ? 0 : value.len2() < other.value.len2() ? -1 : 1;
    }
}
