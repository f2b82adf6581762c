/*
 * Stand-in for gdx-gltf's DirectionalShadowLight (net.mgsx.gltf), which no registry reachable here
 * serves. Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.lights;

import com.badlogic.gdx.math.Vector3;

/**
 * libGDX's shadow-casting directional light with a settable shadow volume: setViewport and
 * setCenter keep their values, and the SceneManager aims the light's camera from the current
 * direction at shadow-render time.
 */
public class DirectionalShadowLight extends com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight {
    public final Vector3 center = new Vector3();

    public DirectionalShadowLight(int shadowMapWidth, int shadowMapHeight, float shadowViewportWidth,
            float shadowViewportHeight, float shadowNear, float shadowFar) {
        super(shadowMapWidth, shadowMapHeight, shadowViewportWidth, shadowViewportHeight, shadowNear, shadowFar);
    }

    public DirectionalShadowLight setViewport(float width, float height, float near, float far) {
        cam.viewportWidth = width;
        cam.viewportHeight = height;
        cam.near = near;
        cam.far = far;
        halfHeight = height * 0.5f;
        halfDepth = near + 0.5f * (far - near);
        return this;
    }

    public DirectionalShadowLight setCenter(float x, float y, float z) {
        center.set(x, y, z);
        return this;
    }
}
