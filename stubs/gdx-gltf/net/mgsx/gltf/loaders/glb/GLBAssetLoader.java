/*
 * Stand-in for gdx-gltf's GLBAssetLoader (net.mgsx.gltf), which no registry reachable here serves.
 * Written from the project's callers, the glTF 2.0 binary format and libGDX's own API.
 */
package net.mgsx.gltf.loaders.glb;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

/**
 * Loads a .glb file (glTF 2.0 binary: header, JSON chunk, BIN chunk) into a SceneAsset holding one
 * libGDX Model per glTF scene. It reads nodes (name, translation/rotation/scale or matrix,
 * children, mesh), triangle primitives with float POSITION and NORMAL and optional indices, and the
 * material's pbrMetallicRoughness.baseColorFactor. Textures, skins, animations and other vertex
 * attributes are not read. Anything else, or a file that is not valid GLB, fails to load.
 */
public class GLBAssetLoader extends AsynchronousAssetLoader<SceneAsset, AssetLoaderParameters<SceneAsset>> {
    private static final int MAGIC = 0x46546C67;
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;

    private JsonValue json;
    private ByteBuffer bin;

    public GLBAssetLoader() {
        super(new InternalFileHandleResolver());
    }

    /** Reads and checks the container off the GL thread. */
    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        ByteBuffer data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        if (data.remaining() < 20 || data.getInt(0) != MAGIC || data.getInt(4) != 2
                || data.getInt(8) != data.remaining()) {
            throw new GdxRuntimeException("Not a glTF 2.0 binary file: " + fileName);
        }
        json = null;
        bin = null;
        for (int offset = 12; offset < data.limit(); ) {
            if (offset + 8 > data.limit()) throw new GdxRuntimeException("Truncated GLB chunk: " + fileName);
            int length = data.getInt(offset);
            int type = data.getInt(offset + 4);
            int start = offset + 8;
            if (length < 0 || start + length > data.limit()) throw new GdxRuntimeException("Truncated GLB chunk: " + fileName);
            if (type == CHUNK_JSON && json == null) {
                json = new JsonReader().parse(new String(data.array(), start, length, StandardCharsets.UTF_8));
            } else if (type == CHUNK_BIN && bin == null) {
                bin = slice(data, start, length);
            }
            offset = start + length;
        }
        if (json == null) throw new GdxRuntimeException("GLB file without JSON chunk: " + fileName);
    }

    /** Builds the models (meshes need the GL thread). */
    @Override
    public SceneAsset loadSync(AssetManager manager, String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        SceneAsset asset = new SceneAsset();
        try {
            JsonValue scenes = json.get("scenes");
            if (scenes == null || scenes.size == 0) throw new GdxRuntimeException("No scene");
            for (JsonValue scene : scenes) buildModel(scene, asset);
            asset.scene = asset.scenes.get(json.getInt("scene", 0));
            return asset;
        } catch (RuntimeException e) {
            asset.dispose();
            throw new GdxRuntimeException("Cannot load " + fileName, e);
        } finally {
            json = null;
            bin = null;
        }
    }

    /** Added to the asset first, so that a failure part way disposes what was built. */
    private void buildModel(JsonValue scene, SceneAsset asset) {
        Model model = new Model();
        asset.scenes.add(model);
        MeshPart[][] meshParts = new MeshPart[json.get("meshes") == null ? 0 : json.get("meshes").size][];
        Material[] materials = new Material[json.get("materials") == null ? 0 : json.get("materials").size];
        JsonValue roots = scene.get("nodes");
        if (roots != null) {
            for (JsonValue root : roots) model.nodes.add(buildNode(root.asInt(), model, meshParts, materials, asset));
        }
        model.calculateTransforms();
    }

    private Node buildNode(int index, Model model, MeshPart[][] meshParts, Material[] materials, SceneAsset asset) {
        JsonValue gltfNode = json.get("nodes").get(index);
        Node node = new Node();
        node.id = gltfNode.getString("name", "node" + index);
        JsonValue matrix = gltfNode.get("matrix");
        if (matrix != null) {
            Matrix4 transform = new Matrix4(matrix.asFloatArray());
            transform.getTranslation(node.translation);
            transform.getRotation(node.rotation, true);
            transform.getScale(node.scale);
        } else {
            float[] t = floats(gltfNode, "translation", 0f, 0f, 0f);
            float[] r = floats(gltfNode, "rotation", 0f, 0f, 0f, 1f);
            float[] s = floats(gltfNode, "scale", 1f, 1f, 1f);
            node.translation.set(t[0], t[1], t[2]);
            node.rotation.set(r[0], r[1], r[2], r[3]);
            node.scale.set(s[0], s[1], s[2]);
        }
        if (gltfNode.has("mesh")) {
            int mesh = gltfNode.getInt("mesh");
            if (meshParts[mesh] == null) meshParts[mesh] = buildMesh(mesh, model, asset);
            JsonValue primitives = json.get("meshes").get(mesh).get("primitives");
            for (int i = 0; i < meshParts[mesh].length; i++) {
                node.parts.add(new NodePart(meshParts[mesh][i],
                        material(primitives.get(i).getInt("material", -1), model, materials)));
            }
        }
        JsonValue children = gltfNode.get("children");
        if (children != null) {
            for (JsonValue child : children) node.addChild(buildNode(child.asInt(), model, meshParts, materials, asset));
        }
        return node;
    }

    private MeshPart[] buildMesh(int index, Model model, SceneAsset asset) {
        JsonValue primitives = json.get("meshes").get(index).get("primitives");
        MeshPart[] parts = new MeshPart[primitives.size];
        for (int p = 0; p < parts.length; p++) {
            JsonValue primitive = primitives.get(p);
            if (primitive.getInt("mode", GL20.GL_TRIANGLES) != GL20.GL_TRIANGLES) {
                throw new GdxRuntimeException("Only triangle primitives are supported");
            }
            JsonValue attributes = primitive.get("attributes");
            float[] positions = readFloats(attributes.getInt("POSITION"), 3);
            float[] normals = attributes.has("NORMAL") ? readFloats(attributes.getInt("NORMAL"), 3) : null;
            int vertexCount = positions.length / 3;
            if (normals != null && normals.length != positions.length) throw new GdxRuntimeException("NORMAL count differs from POSITION");
            if (vertexCount > 65536) throw new GdxRuntimeException("Too many vertices for 16-bit indices");
            int stride = normals == null ? 3 : 6;
            float[] vertices = new float[vertexCount * stride];
            for (int v = 0; v < vertexCount; v++) {
                System.arraycopy(positions, v * 3, vertices, v * stride, 3);
                if (normals != null) System.arraycopy(normals, v * 3, vertices, v * stride + 3, 3);
            }
            short[] indices = primitive.has("indices") ? readIndices(primitive.getInt("indices"), vertexCount) : null;
            Mesh mesh = normals == null
                    ? new Mesh(true, vertexCount, indices == null ? 0 : indices.length, VertexAttribute.Position())
                    : new Mesh(true, vertexCount, indices == null ? 0 : indices.length, VertexAttribute.Position(), VertexAttribute.Normal());
            mesh.setVertices(vertices);
            if (indices != null) mesh.setIndices(indices);
            model.meshes.add(mesh);
            model.manageDisposable(mesh);
            asset.meshes.add(mesh);
            MeshPart part = new MeshPart("mesh" + index + "-" + p, mesh, 0,
                    indices == null ? vertexCount : indices.length, GL20.GL_TRIANGLES);
            part.update();
            model.meshParts.add(part);
            parts[p] = part;
        }
        return parts;
    }

    /** The glTF default material is white. */
    private Material material(int index, Model model, Material[] materials) {
        if (index < 0) return new Material(PBRColorAttribute.createBaseColorFactor(Color.WHITE));
        if (materials[index] == null) {
            JsonValue gltfMaterial = json.get("materials").get(index);
            JsonValue pbr = gltfMaterial.get("pbrMetallicRoughness");
            float[] c = pbr == null ? new float[] {1f, 1f, 1f, 1f} : floats(pbr, "baseColorFactor", 1f, 1f, 1f, 1f);
            materials[index] = new Material(gltfMaterial.getString("name", "material" + index),
                    PBRColorAttribute.createBaseColorFactor(new Color(c[0], c[1], c[2], c[3])));
            model.materials.add(materials[index]);
        }
        return materials[index];
    }

    private static float[] floats(JsonValue object, String name, float... defaults) {
        JsonValue value = object.get(name);
        if (value == null) return defaults;
        float[] result = value.asFloatArray();
        if (result.length != defaults.length) throw new GdxRuntimeException("Bad " + name);
        return result;
    }

    /** Reads a float accessor with the given number of components per element (e.g. VEC3). */
    private float[] readFloats(int accessorIndex, int components) {
        JsonValue accessor = json.get("accessors").get(accessorIndex);
        if (accessor.getInt("componentType") != GL20.GL_FLOAT || !accessor.getString("type").equals("VEC" + components)) {
            throw new GdxRuntimeException("Accessor " + accessorIndex + " is not float VEC" + components);
        }
        int count = accessor.getInt("count");
        ByteBuffer view = view(accessor, count, components * 4);
        int stride = byteStride(accessor, components * 4);
        float[] result = new float[count * components];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < components; c++) result[i * components + c] = view.getFloat(i * stride + c * 4);
        }
        return result;
    }

    /** Reads an unsigned byte, short or int SCALAR accessor as (unsigned) 16-bit indices. */
    private short[] readIndices(int accessorIndex, int vertexCount) {
        JsonValue accessor = json.get("accessors").get(accessorIndex);
        int componentType = accessor.getInt("componentType");
        int size = componentType == GL20.GL_UNSIGNED_BYTE ? 1
                : componentType == GL20.GL_UNSIGNED_SHORT ? 2 : componentType == GL20.GL_UNSIGNED_INT ? 4 : 0;
        if (size == 0 || !accessor.getString("type").equals("SCALAR")) {
            throw new GdxRuntimeException("Accessor " + accessorIndex + " is not an index accessor");
        }
        int count = accessor.getInt("count");
        ByteBuffer view = view(accessor, count, size);
        int stride = byteStride(accessor, size);
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            long index = size == 1 ? view.get(i * stride) & 0xFF
                    : size == 2 ? view.getShort(i * stride) & 0xFFFF : view.getInt(i * stride) & 0xFFFFFFFFL;
            if (index >= vertexCount) throw new GdxRuntimeException("Index out of range in accessor " + accessorIndex);
            result[i] = (short) index;
        }
        return result;
    }

    private int byteStride(JsonValue accessor, int elementSize) {
        return json.get("bufferViews").get(accessor.getInt("bufferView")).getInt("byteStride", elementSize);
    }

    /** The accessor's bytes within the BIN chunk, checked to hold count elements. */
    private ByteBuffer view(JsonValue accessor, int count, int elementSize) {
        if (!accessor.has("bufferView") || accessor.has("sparse")) throw new GdxRuntimeException("Unsupported accessor");
        JsonValue bufferView = json.get("bufferViews").get(accessor.getInt("bufferView"));
        if (bufferView.getInt("buffer") != 0 || bin == null || json.get("buffers").get(0).has("uri")) {
            throw new GdxRuntimeException("Only the GLB's own binary chunk is supported");
        }
        int length = bufferView.getInt("byteLength");
        int start = bufferView.getInt("byteOffset", 0);
        int offset = accessor.getInt("byteOffset", 0);
        int stride = bufferView.getInt("byteStride", elementSize);
        if (count > 0 && offset + (long) (count - 1) * stride + elementSize > length || start + length > bin.limit()) {
            throw new GdxRuntimeException("Accessor reaches beyond its buffer view");
        }
        return slice(bin, start + offset, length - offset);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int start, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(start).limit(start + length);
        return copy.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file,
            AssetLoaderParameters<SceneAsset> parameter) {
        return null;
    }
}
