/*
 * Builds a small glTF binary in memory, writes it to disk and loads it back through AssetManager,
 * then checks node copies, the child transform and the scene bounds. Inside create() of a hidden
 * LWJGL3 window, so that a GL context exists, it lights the scene with a diagonal shadow-casting
 * key light. Each of the two GI shader providers then gets a shadow pass and a colour pass into a
 * frame buffer. Pixels read at projected world points must match colour bounds for the crate top,
 * the lit ground and the shadowed ground. A final draw with a uniform baked GI texture must
 * brighten the shadowed ground to a predicted value.
 */
package com.fenlavia.zombiesurvivor.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import net.mgsx.gltf.loaders.glb.GLBAssetLoader;
import net.mgsx.gltf.scene3d.attributes.FogAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalShadowLight;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.shaders.PBRDepthShaderProvider;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/**
 * A .glb (grey ground slab, red crate) loads through AssetManager, then is drawn as the game draws
 * it on desktop GL 3.2 core: the injected colour shaders and GLSL3 depth shaders, a shadow pass
 * and a colour pass into a frame buffer. Runs under Xvfb.
 */
public class PBRSceneRenderTest {
    /**
     * The path is relative, resolved by Gdx.files.local, and the file is rewritten on every run.
     */
    private static final String GLB = "target/gltf-test/crate.glb";
    /**
     * One size serves the window, the frame buffer, the read-back and the projection viewport, so
     * the pixel lookups depend on all of them matching.
     */
    private static final int SIZE = 128;

    @Test
    public void glbSceneRendersLitAndShadowedWithEitherGiShader() {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        // The request is for a GL 3.2 context, which is why the depth shaders below are rewritten
        // into GLSL 1.50 syntax.
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 2);
        config.setWindowedMode(SIZE, SIZE);
        config.setInitialVisible(false);
        config.disableAudio(true);
        new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                try {
                    check();
                } finally {
                    // The finally block asks the app to exit even when check throws, so a failed
                    // assert ends the window loop rather than leaving it running.
                    Gdx.app.exit();
                }
            }
        }, config);
    }

    private static void check() {
        // false means overwrite rather than append.
        Gdx.files.local(GLB).writeBytes(crateGlb(), false);
        AssetManager assets = new AssetManager();
        // SceneAsset is not a core libGDX type, so the .glb suffix needs this loader registered
        // before load.
        assets.setLoader(SceneAsset.class, ".glb", new GLBAssetLoader());
        assets.load(GLB, SceneAsset.class);
        // finishLoading blocks until the queue is done, so the get call below cannot find the
        // asset missing.
        assets.finishLoading();
        SceneAsset asset = assets.get(GLB, SceneAsset.class);
        Scene crate = new Scene(asset.scene);
        // Two Scenes from one asset must hold distinct node objects, so moving one instance cannot
        // move another.
        assertNotSame(crate.modelInstance.getNode("Crate"), new Scene(asset.scene).modelInstance.getNode("Crate"));
        // The Crate matrix, column-major as glTF stores it, translates by (0, 1, 0), and Lid adds
        // its own (0, 1, 0), giving (0, 2, 0).
        assertEquals(new Vector3(0f, 2f, 0f), crate.modelInstance.getNode("Lid", true).globalTransform.getTranslation(new Vector3()));
        BoundingBox bounds = crate.modelInstance.calculateBoundingBox(new BoundingBox());
        // Ground is the ±1 cube scaled (10, 0.1, 10) and lowered by 0.1, spanning y −0.2..0; the
        // crate spans y 0..2, and together they give these bounds.
        assertEquals(new Vector3(-10f, -0.2f, -10f), bounds.min);
        assertEquals(new Vector3(10f, 2f, 10f), bounds.max);

        // With pedantic off, ShaderProgram does not throw when a uniform or attribute is set that
        // a shader lacks.
        ShaderProgram.pedantic = false;
        Environment environment = new Environment();
        StaticGILighting staticGi = new StaticGILighting(environment);
        PathTracedGILighting pathGi = new PathTracedGILighting(environment);
        DirectionalShadowLight key = new DirectionalShadowLight(1024, 1024, 30f, 30f, 0.1f, 60f);
        // White light with direction (1, −1, 0) falls at 45° toward +x. The crate's top edge at x
        // = 1, y = 2 throws a shadow to x = 3, so (2, 0, 0) is shadowed and (−5, 0, 0) is lit.
        key.set(1f, 1f, 1f, 1f, -1f, 0f);
        key.setViewport(30f, 30f, 0.1f, 60f);
        key.setCenter(0f, 0f, 0f);
        environment.add(key);
        environment.add(new PointLight().set(1f, 1f, 1f, -8f, 1f, -8f, 3f));
        environment.set(new PBRFloatAttribute(PBRFloatAttribute.ShadowBias, 1f / 256f));
        // On the 0.5 grey ground, ambient 0.2 × 0.5 gives the 0.1 that the GI comment below builds
        // on.
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.2f, 0.2f, 0.2f, 1f));
        environment.set(new ColorAttribute(ColorAttribute.Fog, 0f, 0f, 0f, 1f));
        // The ground lies about 25 to 27 units from the camera, before the fog start of 60, so fog
        // should not darken the probes.
        environment.set(FogAttribute.createFog(60f, 90f, 1f));
        PerspectiveCamera camera = new PerspectiveCamera(60f, SIZE, SIZE);
        // Looking straight down from height 25 with a 60° field of view shows 25·tan 30° ≈ 14.4
        // units to each side, enough to cover the 20 × 20 slab.
        camera.position.set(0f, 25f, 0f);
        // Up is −z because the view direction is −y, and an up vector parallel to it would leave
        // the orientation undefined.
        camera.up.set(0f, 0f, -1f);
        camera.lookAt(0f, 0f, 0f);
        camera.near = 1f;
        camera.far = 100f;
        camera.update();
        // true adds a depth attachment, which the colour pass needs to resolve the crate against
        // the ground.
        FrameBuffer frame = new FrameBuffer(Pixmap.Format.RGBA8888, SIZE, SIZE, true);

        // Both GI fragment variants must pass the same colour checks.
        for (boolean pathShader : new boolean[] {false, true}) {
            SceneManager manager = sceneManager(pathShader);
            Pixmap pixels = draw(manager, environment, crate, camera, frame);
            Color top = pixel(pixels, camera, 0f, 2f, 0f);
            Color lit = pixel(pixels, camera, -5f, 0f, 0f);
            Color shadowed = pixel(pixels, camera, 2f, 0f, 0f);
            pixels.dispose();
            manager.dispose();
            // The crate's base colour is (0.8, 0.05, 0.05), so red stays high and the other
            // channels stay low.
            assertTrue("crate top " + top, top.r > 0.5f && top.g < 0.2f && top.b < 0.2f);
            // Grey ground keeps r close to b. The blue clear colour would fail this if a probe
            // missed the geometry.
            assertTrue("lit ground " + lit, lit.r > 0.3f && Math.abs(lit.r - lit.b) < 0.05f);
            assertTrue("shadowed ground " + shadowed, shadowed.r < 0.2f && Math.abs(shadowed.r - shadowed.b) < 0.05f);
        }
        // A baked GI sample of 0.25 decodes to 0.5; on the shadowed grey ground (diffuse 0.5) it
        // adds 0.25 to the ambient 0.1.
        Pixmap grey = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // A 1×1 texture makes every GI lookup return the same 0.25, whatever the position.
        grey.setColor(0.25f, 0.25f, 0.25f, 1f);
        grey.fill();
        Texture baked = new Texture(grey);
        environment.set(new StaticGIAttribute(baked, StaticGIContract.MIN_X, StaticGIContract.MIN_MAP_Y,
                StaticGIContract.MAX_X, StaticGIContract.MAX_MAP_Y, 1f, 0f));
        SceneManager manager = sceneManager(false);
        Pixmap pixels = draw(manager, environment, crate, camera, frame);
        Color shadowed = pixel(pixels, camera, 2f, 0f, 0f);
        // Expected 0.1 ambient + 0.25 GI = 0.35, within 0.04.
        assertEquals("shadowed ground with GI " + shadowed, 0.35f, shadowed.r, 0.04f);
        pixels.dispose();
        manager.dispose();
        grey.dispose();
        // All GL resources are released before create() returns and the app exits.
        baked.dispose();
        frame.dispose();
        key.dispose();
        staticGi.dispose();
        pathGi.dispose();
        assets.dispose();
    }

    /** One shadow pass and one colour pass of the crate into the frame buffer, read back. */
    private static Pixmap draw(SceneManager manager, Environment environment, Scene crate,
            PerspectiveCamera camera, FrameBuffer frame) {
        manager.setCamera(camera);
        manager.environment = environment;
        // Each call uses a new manager, so the one crate Scene is never added twice to the same
        // manager.
        manager.addScene(crate);
        manager.update(0f);
        environment.shadowMap = null;
        // The depth pass runs first so that the colour pass can sample the key light's shadow map.
        manager.renderShadows();
        frame.begin();
        // The clear is blue, so any pixel the scene does not cover reads as blue.
        ScreenUtils.clear(0f, 0f, 1f, 1f, true);
        manager.renderColors();
        // The read happens before frame.end, so it comes from the frame buffer; rows come back
        // bottom-up, as glReadPixels returns them.
        Pixmap pixels = Pixmap.createFromFrameBuffer(0, 0, SIZE, SIZE);
        frame.end();
        return pixels;
    }

    /** The providers as the game builds them on desktop GL3 (ZombieSiegeGame's GLSL3 rewrite of the depth sources). */
    private static SceneManager sceneManager(boolean pathShader) {
        PBRShaderConfig config = PBRShaderProvider.createDefaultConfig();
        // The configuration matches the desktop build: the soft-shadow, dither and GI patches all
        // edit this one fragment source.
        config.manualGammaCorrection = false;
        // The order is soft shadow, then dither, then one GI injection, the same chain
        // PBRShaderInjectionTest pins.
        String soft = SceneDitherShader.apply(SoftShadowShader.apply(config.fragmentShader));
        config.fragmentShader = pathShader
                ? PathTracedGIPBRShaderProvider.injectFragmentShader(soft)
                : StaticGIPBRShaderProvider.injectFragmentShader(soft);
        config.glslVersion = "#version 150\n#define GLSL3\n";
        // Two point-light slots are compiled even though the environment holds one point light.
        config.numPointLights = 2;
        config.numDirectionalLights = 1;
        config.numBones = 32;
        DepthShader.Config depth = PBRShaderProvider.createDefaultDepthConfig();
        depth.numBones = 32;
        // The vertex source moves to GLSL 1.50 keywords: attribute becomes in, and varying becomes
        // out.
        depth.vertexShader = PBRDepthShaderProvider.getDefaultVertexShader()
                .replace("attribute ", "in ").replace("varying ", "out ");
        // In the fragment source, varyings with the MED and HIGH precision macros become in,
        // texture2D becomes texture, and gl_FragColor becomes a declared fragColor output.
        // String.replace changes nothing if the library text differs.
        depth.fragmentShader = PBRDepthShaderProvider.getDefaultFragmentShader()
                .replace("varying MED ", "in MED ").replace("varying HIGH ", "in HIGH ")
                .replace("texture2D(", "texture(")
                .replace("void main() {", "out vec4 fragColor;\nvoid main() {")
                .replace("gl_FragColor", "fragColor");
        // Both colour providers share the same GLSL3 depth provider, whose prefix is the version
        // line alone.
        return new SceneManager(pathShader ? new PathTracedGIPBRShaderProvider(config) : new StaticGIPBRShaderProvider(config),
                new Gl3PBRDepthShaderProvider(depth, "#version 150\n"));
    }

    /** The frame buffer's pixel where the world point lands; rows are read bottom-up. */
    private static Color pixel(Pixmap pixels, PerspectiveCamera camera, float x, float y, float z) {
        // project with a viewport at the origin returns y counted from the bottom, matching the
        // bottom-up read, so no flip is needed; the cast truncates to a pixel index.
        Vector3 screen = camera.project(new Vector3(x, y, z), 0f, 0f, SIZE, SIZE);
        return new Color(pixels.getPixel((int) screen.x, (int) screen.y));
    }

    /**
     * A glTF 2.0 binary: one cube mesh (24 vertices, ushort indices) used by a grey ground slab
     * (translation and scale) and a red crate (matrix) whose child "Lid" sits on its top.
     */
    private static byte[] crateGlb() {
        // 648 bytes = 24 positions × 12 + 24 normals × 12 (576) + 36 ushort indices × 2 (72).
        ByteBuffer bin = ByteBuffer.allocate(648).order(ByteOrder.LITTLE_ENDIAN);
        float[][] corners = {{-1f, -1f}, {1f, -1f}, {1f, 1f}, {-1f, 1f}};
        // Pass 0 writes positions and pass 1 writes normals, which keep only the face axis set to
        // ±1 and leave the other two at 0.
        for (int pass = 0; pass < 2; pass++) {
            for (int face = 0; face < 6; face++) {
                // Faces 0..5 pair up per axis as x+, x−, y+, y−, z+, z−.
                int axis = face / 2;
                float sign = face % 2 == 0 ? 1f : -1f;
                for (float[] corner : corners) {
                    float[] v = new float[3];
                    v[axis] = sign;
                    if (pass == 0) {
                        // Corner coordinates go on the next two axes in cyclic order, which keeps
                        // the winding the same on every axis.
                        v[(axis + 1) % 3] = corner[0];
                        v[(axis + 2) % 3] = corner[1];
                    }
                    bin.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
                }
            }
        }
        for (int face = 0; face < 6; face++) {
            // The negative faces reverse their triangle order so that every face winds outward,
            // the same way as its positive twin.
            int[] order = face % 2 == 0 ? new int[] {0, 1, 2, 0, 2, 3} : new int[] {0, 2, 1, 0, 3, 2};
            // face × 4 offsets into that face's four vertices.
            for (int i : order) bin.putShort((short) (face * 4 + i));
        }
        String accessor = "{\"bufferView\":%d,\"componentType\":5126,\"count\":24,\"type\":\"VEC3\"}";
        String mesh = "{\"primitives\":[{\"attributes\":{\"POSITION\":0,\"NORMAL\":1},\"indices\":2,\"material\":%d}]}";
        String json = "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0,1]}],\"nodes\":["
                + "{\"name\":\"Ground\",\"mesh\":0,\"translation\":[0,-0.1,0],\"scale\":[10,0.1,10]},"
                + "{\"name\":\"Crate\",\"mesh\":1,\"matrix\":[1,0,0,0,0,1,0,0,0,0,1,0,0,1,0,1],\"children\":[2]},"
                + "{\"name\":\"Lid\",\"translation\":[0,1,0]}],"
                + "\"meshes\":[" + String.format(mesh, 0) + "," + String.format(mesh, 1) + "],"
                + "\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorFactor\":[0.5,0.5,0.5,1]}},"
                + "{\"pbrMetallicRoughness\":{\"baseColorFactor\":[0.8,0.05,0.05,1]}}],"
                + "\"accessors\":[" + String.format(accessor, 0) + "," + String.format(accessor, 1)
                + ",{\"bufferView\":2,\"componentType\":5123,\"count\":36,\"type\":\"SCALAR\"}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteLength\":288},{\"buffer\":0,\"byteOffset\":288,\"byteLength\":288},"
                + "{\"buffer\":0,\"byteOffset\":576,\"byteLength\":72}],\"buffers\":[{\"byteLength\":648}]}";
        // A GLB chunk must be 4-byte aligned and JSON is padded with spaces; a length of 4k + 1,
        // for example, gets 3 spaces.
        byte[] text = (json + "   ".substring(0, (4 - json.length() % 4) % 4)).getBytes(StandardCharsets.UTF_8);
        // Space for the 12-byte file header, then each chunk's 8-byte length-and-type header and
        // its data.
        ByteBuffer glb = ByteBuffer.allocate(12 + 8 + text.length + 8 + 648).order(ByteOrder.LITTLE_ENDIAN);
        // The file header is magic, container version 2 and total length.
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity());
        // The JSON chunk is its padded length, its chunk type, then the text; the BIN chunk
        // follows in the same layout.
        glb.putInt(text.length).putInt(0x4E4F534A).put(text);
        glb.putInt(648).putInt(0x004E4942).put(bin.array());
        return glb.array();
    }
}
