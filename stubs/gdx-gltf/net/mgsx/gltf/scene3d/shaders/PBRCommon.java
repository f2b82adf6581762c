/*
 * Stand-in for gdx-gltf's PBRCommon (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers and libGDX's own API: only the members the project calls.
 */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class PBRCommon {
    /** Rejects a mesh the stand-in's shaders cannot draw: one without positions. */
    public static void checkVertexAttributes(Renderable renderable) {
        if (renderable.meshPart.mesh.getVertexAttribute(VertexAttributes.Usage.Position) == null) {
            throw new GdxRuntimeException("Mesh has no position attribute");
        }
    }
}
