package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private SpriteBatch batch;
    private PerspectiveCamera camera;
    private Environment environment;
    private SceneManager sceneManager;
    private ShaderProgram postShader;
    private ShaderProgram bloomExtractShader;
    private ShaderProgram bloomBlurShader;
    private Texture sceneDepthTexture;
    private FrameBuffer sceneFrameBuffer;
    private FrameBuffer bloomBufferA;
    private FrameBuffer bloomBufferB;
    private final Matrix4 postProjection = new Matrix4();
    private String postSceneColorFormat = "RGBA8";
    private int postBufferWidth;
    private int postBufferHeight;
    private int bloomBufferWidth;
    private int bloomBufferHeight;
    private boolean depthAoEnabled;
    private boolean bloomEnabled;
    private boolean fxaaEnabled;
    private float postExposure = 1.0f;
    private float postContrast = 1.08f;
    private float postSaturation = 0.90f;
    private float postAoStrength = 0.34f;
    private float postBloomStrength = 0.11f;
    private final RenderFeaturePolicy.Options activeRenderFeatures = new RenderFeaturePolicy.Options();

    private final Color clearColor = new Color(0.02f, 0.02f, 0.05f, 1f);

    private static class EffectParticle {
        private final Vector3 position = new Vector3();
        private final Vector3 velocity = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float width;
        private float height;
        private float rotation;
        private float angularVelocity;
        private float life;
        private float maxLife;
        private float alpha;
        private float drag;
    }

    private static class ImpactPulse {
        private final Vector3 position = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float endRadius;
        private float thickness;
        private float life;
        private float maxLife;
    }

    private boolean renderShadowsEnabled;

    private final Array<EffectParticle> effectParticles;
    private final Array<ImpactPulse> impactPulses;

    private void addImpactPulse(Vector2 position, float height, Color color, float endRadius, float thickness, float life) {
        ImpactPulse pulse = new ImpactPulse();
        // Values are copied with set, so callers may reuse their own vectors and colors. maxLife
        // keeps the starting life alongside the current life.
        pulse.position.set(to3D(position, height));
        pulse.color.set(color);
        pulse.endRadius = endRadius;
        pulse.thickness = thickness;
        pulse.life = life;
        pulse.maxLife = life;
        impactPulses.add(pulse);
    }

    private void addEffectShape(
            Vector3 position,
            Vector3 velocity,
            Color color,
            float width,
            float height,
            float rotation,
            float angularVelocity,
            float life,
            float alpha,
            float drag
    ) {
        EffectParticle particle = new EffectParticle();
        // All inputs are copied into the new particle, and maxLife records the starting life next
        // to life.
        particle.position.set(position);
        particle.velocity.set(velocity);
        particle.color.set(color);
        particle.width = width;
        particle.height = height;
        particle.rotation = rotation;
        particle.angularVelocity = angularVelocity;
        particle.life = life;
        particle.maxLife = life;
        particle.alpha = alpha;
        particle.drag = drag;
        effectParticles.add(particle);
    }

    private boolean projectToScreen(Vector3 world, Vector3 out) {
        out.set(world);
        camera.project(out, 0f, 0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Only a window depth within 0..1 lies between the near and far planes. Otherwise this
        // returns false, though out still holds the projected values.
        return out.z >= 0f && out.z <= 1f;
    }

    /**
     * Once within maxStep, the result lands on the target snapped to 45 degrees; before that it
     * moves by exactly maxStep unsnapped. Example: current 10, target 90, step 30 gives 40, and
     * current 80 gives 90.
     */
    private static float turnTowards(float current, float target, float maxStep) {
        float delta = angleDeltaDeg(current, target);

        if (Math.abs(delta) <= maxStep) {
            return snapAngle8(target);
        }

        return current + Math.signum(delta) * maxStep;
    }

    private static Vector2 angleToDirection(float angleDeg) {
        // Snapping first means the result is always a unit vector along one of the eight compass
        // directions.
        return new Vector2(1f, 0f).setAngleDeg(snapAngle8(angleDeg));
    }

    /**
     * Math.round rounds halves up, so 22.5 becomes 45 while -22.5 becomes 0.
     */
    private static float snapAngle8(float angleDeg) {
        return Math.round(angleDeg / 45f) * 45f;
    }

    private static String directionLabel(float angleDeg) {
        // Java's % keeps the sign of the dividend, so negative angles are shifted up by 360; -45
        // becomes 315 and yields "SE".
        float normalized = snapAngle8(angleDeg) % 360f;

        if (normalized < 0f) {
            normalized += 360f;
        }

        // Labels run counterclockwise from 0 degrees as east, with 90 as north.
        int index = Math.round(normalized / 45f) % 8;
        String[] labels = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};
        return labels[index];
    }

    private Texture createPixel() {
        // A 1x1 white texture, so drawn quads take their color entirely from the batch tint.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();

        Texture texture = new Texture(pixmap);
        // The Texture has already uploaded the pixels, so the Pixmap is no longer needed.
        pixmap.dispose();
        return texture;
    }

    private Texture createVignette() {
        Pixmap pixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);

        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                float nx = ((x + 0.5f) / 64f) * 2f - 1f;
                float ny = ((y + 0.5f) / 64f) * 2f - 1f;
                // The max of |nx| and |ny| makes the falloff rectangular: zero within 0.48 of the
                // center, rising to 1 at the border. A corner pixel at nx about -0.984 gets edge
                // 0.969 and alpha about 0.45.
                float edge = MathUtils.clamp((Math.max(Math.abs(nx), Math.abs(ny)) - 0.48f) / 0.52f, 0f, 1f);
                float alpha = edge * edge * 0.48f;
                pixmap.drawPixel(x, y, Color.rgba8888(0f, 0f, 0f, alpha));
            }
        }

        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    private void createPostProcessResources() {
        // Existing buffers and shaders are released first, so calling this again replaces them
        // instead of leaking them.
        disposePostProcessResources();
        // A zero-size framebuffer cannot be created, so sizes are kept at least 1.
        int backBufferWidth = Math.max(1, Gdx.graphics.getBackBufferWidth());
        int backBufferHeight = Math.max(1, Gdx.graphics.getBackBufferHeight());
        boolean androidRuntime = Gdx.app.getType() == Application.ApplicationType.Android;
        String gpuRenderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
        boolean softwareRenderer = gpuRenderer != null
                && (gpuRenderer.contains("SwiftShader") || gpuRenderer.contains("Android Emulator"));
        // Render the scene at reduced resolution on Android, even lower on software renderers
        float sceneScale = androidRuntime ? (softwareRenderer ? 0.50f : 0.75f) : 1f;
        int bufferWidth = Math.max(1, Math.round(backBufferWidth * sceneScale));
        int bufferHeight = Math.max(1, Math.round(backBufferHeight * sceneScale));
        postBufferWidth = bufferWidth;
        postBufferHeight = bufferHeight;
        depthAoEnabled = false;
        postSceneColorFormat = "RGBA8";

        if (Gdx.graphics.isGL30Available()
                && !softwareRenderer) {
            // Setting this option to "1" skips the RGBA16F attempt. The float buffer keeps values
            // above 1 until the ACES curve in the post shader; RGBA8 clamps them earlier.
            if (!"1".equals(runtimeOption("ZOMBIE_FORCE_LDR_SCENE_BUFFER"))) {
                try {
                    GLFrameBuffer.FrameBufferBuilder hdrBuilder = new GLFrameBuffer.FrameBufferBuilder(bufferWidth, bufferHeight);
                    hdrBuilder.addFloatAttachment(GL30.GL_RGBA16F, GL30.GL_RGBA, GL30.GL_HALF_FLOAT, true);
                    hdrBuilder.addDepthTextureAttachment(GL30.GL_DEPTH_COMPONENT24, GL30.GL_UNSIGNED_INT);
                    sceneFrameBuffer = hdrBuilder.build();
                    postSceneColorFormat = "RGBA16F";
                } catch (RuntimeException exception) {
                    logInfo("RGBA16F scene buffer unavailable, falling back to RGBA8: " + exception.getMessage());
                }
            }

            if (sceneFrameBuffer == null) {
                try {
                    GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(bufferWidth, bufferHeight);
                    builder.addColorTextureAttachment(GL30.GL_RGBA8, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE);
                    builder.addDepthTextureAttachment(GL30.GL_DEPTH_COMPONENT24, GL30.GL_UNSIGNED_INT);
                    sceneFrameBuffer = builder.build();
                } catch (RuntimeException exception) {
                    logInfo("Depth AO framebuffer unavailable, using color-only post process: " + exception.getMessage());
                }
            }

            // Attachments keep the order they were added, so index 1 is the depth texture. The
            // RGBA8888 FrameBuffer fallback has only a color texture, so AO stays off with it.
            if (sceneFrameBuffer != null && sceneFrameBuffer.getTextureAttachments().size > 1) {
                sceneDepthTexture = sceneFrameBuffer.getTextureAttachments().get(1);
                // Nearest filtering keeps AO taps from blending depths across object edges.
                sceneDepthTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                depthAoEnabled = true;
            }
        }

        if (sceneFrameBuffer == null) {
            sceneFrameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, bufferWidth, bufferHeight, true);
        }

        sceneFrameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // With pedantic off, setting a uniform the GLSL compiler dropped does not throw. The flag
        // is static and applies to every ShaderProgram.
        ShaderProgram.pedantic = false;
        postShader = new ShaderProgram(postVertexShader(), postFragmentShader());

        // There is no draw path without postShader, so this failure throws, while bloom failures
        // below only disable bloom.
        if (!postShader.isCompiled()) {
            throw new IllegalStateException("Post-process shader failed: " + postShader.getLog());
        }

        fxaaEnabled = false;
        bloomEnabled = activeRenderFeatures.bloom && !softwareRenderer;

        if (bloomEnabled) {
            // Bloom runs at a quarter of the scene buffer, at least 64 pixels per side; 1440x810
            // gives 360x202.
            bloomBufferWidth = Math.max(64, bufferWidth / 4);
            bloomBufferHeight = Math.max(64, bufferHeight / 4);
            try {
                bloomBufferA = new FrameBuffer(Pixmap.Format.RGBA8888, bloomBufferWidth, bloomBufferHeight, false);
                bloomBufferB = new FrameBuffer(Pixmap.Format.RGBA8888, bloomBufferWidth, bloomBufferHeight, false);
                bloomBufferA.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                bloomBufferB.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                bloomExtractShader = new ShaderProgram(postVertexShader(), bloomExtractFragmentShader());
                bloomBlurShader = new ShaderProgram(postVertexShader(), bloomBlurFragmentShader());
                if (!bloomExtractShader.isCompiled() || !bloomBlurShader.isCompiled()) {
                    throw new IllegalStateException("Bloom shader failed: " + bloomExtractShader.getLog() + bloomBlurShader.getLog());
                }
            } catch (RuntimeException exception) {
                // Resources created before the failure are released and the game continues without
                // bloom; the exception does not propagate.
                bloomEnabled = false;
                disposeBloomResources();
                logInfo("Selective bloom unavailable; continuing without it: " + exception.getMessage());
            }
        }

        logInfo("Post process: " + bufferWidth + "x" + bufferHeight + " -> "
                + backBufferWidth + "x" + backBufferHeight
                + ", sceneColor=" + postSceneColorFormat
                + ", depthAO=" + depthAoEnabled
                + ", aoStrength=" + fmt2(postAoStrength)
                + ", bloom=" + (bloomEnabled ? bloomBufferWidth + "x" + bloomBufferHeight : "off")
                + ", shadows=" + renderShadowsEnabled
                + ", fxaa=" + fxaaEnabled
                + ", renderer=" + gpuRenderer);
    }

    private void renderSceneWithPostProcessing() {
        if (renderShadowsEnabled) {
            sceneManager.renderShadows();
        } else {
            // Clearing the shadow map leaves the color pass no shadow map to sample while shadows
            // are off.
            environment.shadowMap = null;
        }
        sceneManager.renderMirror();
        sceneManager.renderTransmission();

        sceneFrameBuffer.begin();
        ScreenUtils.clear(clearColor.r, clearColor.g, clearColor.b, 1f, true);
        sceneManager.renderColors();
        sceneFrameBuffer.end();

        // Depth is not cleared here because the post pass runs with depth testing disabled.
        ScreenUtils.clear(clearColor.r, clearColor.g, clearColor.b, 1f, false);
        Texture sceneColorTexture = sceneFrameBuffer.getColorBufferTexture();
        Texture bloomTexture = sceneColorTexture;
        if (bloomEnabled) {
            // Bright parts are extracted into A, blurred horizontally into B with a one-texel step
            // of 1/bloomBufferWidth, then vertically back into A, so the final bloom always ends
            // in A.
            renderBloomPass(bloomBufferA, sceneColorTexture, bloomExtractShader, 0f, 0f);
            renderBloomPass(bloomBufferB, bloomBufferA.getColorBufferTexture(), bloomBlurShader,
                    1f / bloomBufferWidth, 0f);
            renderBloomPass(bloomBufferA, bloomBufferB.getColorBufferTexture(), bloomBlurShader,
                    0f, 1f / bloomBufferHeight);
            bloomTexture = bloomBufferA.getColorBufferTexture();
        }

        Texture depthTexture = depthAoEnabled ? sceneDepthTexture : sceneColorTexture;
        // With AO off the scene color stands in on unit 1, so the sampler always has a texture
        // bound; the shader ignores it because u_depthAoEnabled is 0. The bloom fallback below
        // works the same way with u_bloomStrength at 0.
        depthTexture.bind(1);
        bloomTexture.bind(2);
        // Unit 0 must be active again before the batch draws, because Texture.bind() targets the
        // active unit; leaving unit 2 active would put the scene color over the bloom texture.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        batch.disableBlending();
        batch.setShader(postShader);
        int backBufferWidth = Gdx.graphics.getBackBufferWidth();
        int backBufferHeight = Gdx.graphics.getBackBufferHeight();
        postProjection.setToOrtho2D(0f, 0f, backBufferWidth, backBufferHeight);
        batch.setProjectionMatrix(postProjection);
        batch.begin();
        // Uniforms are set after batch.begin() because begin binds postShader, and setUniform only
        // reaches the bound program.
        postShader.setUniformi("u_depthTexture", 1);
        postShader.setUniformi("u_bloomTexture", 2);
        postShader.setUniformf("u_texelSize", 1f / postBufferWidth, 1f / postBufferHeight);
        postShader.setUniformf("u_nearFar", camera.near, camera.far);
        postShader.setUniformf("u_depthAoEnabled", depthAoEnabled ? 1f : 0f);
        postShader.setUniformf("u_aoStrength", postAoStrength);
        postShader.setUniformf("u_exposure", postExposure);
        postShader.setUniformf("u_contrast", postContrast);
        postShader.setUniformf("u_saturation", postSaturation);
        postShader.setUniformf("u_bloomStrength", bloomEnabled ? postBloomStrength : 0f);
        postShader.setUniformf("u_fxaaStrength", fxaaEnabled ? 1f : 0f);
        batch.setColor(Color.WHITE);
        // The flipped V undoes the upside-down orientation of framebuffer textures relative to
        // SpriteBatch coordinates.
        batch.draw(sceneColorTexture, 0f, 0f, backBufferWidth, backBufferHeight,
                0, 0, sceneColorTexture.getWidth(), sceneColorTexture.getHeight(), false, true);
        batch.end();
        batch.setShader(null);
        // Blending is turned back on so later batch draws blend normally; renderBloomPass leaves
        // it off, which this pass also needs.
        batch.enableBlending();
    }

    private void renderBloomPass(
            FrameBuffer target,
            Texture source,
            ShaderProgram shader,
            float directionX,
            float directionY
    ) {
        target.begin();
        // The bloom buffers have no depth attachment, so only color is cleared.
        ScreenUtils.clear(0f, 0f, 0f, 1f, false);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        batch.disableBlending();
        batch.setShader(shader);
        postProjection.setToOrtho2D(0f, 0f, target.getWidth(), target.getHeight());
        batch.setProjectionMatrix(postProjection);
        batch.begin();
        // Only the extract shader takes u_sourceTexel, sized to the full scene buffer it reads;
        // directionX and directionY are ignored for it.
        if (shader == bloomExtractShader) {
            shader.setUniformf("u_sourceTexel", 1f / postBufferWidth, 1f / postBufferHeight);
        } else {
            shader.setUniformf("u_direction", directionX, directionY);
        }
        batch.setColor(Color.WHITE);
        batch.draw(source, 0f, 0f, target.getWidth(), target.getHeight(),
                0, 0, source.getWidth(), source.getHeight(), false, true);
        batch.end();
        batch.setShader(null);
        target.end();
    }

    private String postVertexShader() {
        if (Gdx.graphics.isGL30Available()) {
            // The version line must be the first line of the source; GLSL ES 3.00 is used on
            // Android and GLSL 1.50 elsewhere. The GL20 fallback uses attribute/varying and
            // texture2D instead.
            String versionLine = Gdx.app.getType() == Application.ApplicationType.Android
                    ? "#version 300 es\n"
                    : "#version 150\n";
            return versionLine
                    + "in vec4 a_position;"
                    + "in vec4 a_color;"
                    + "in vec2 a_texCoord0;\n"
                    + "uniform mat4 u_projTrans;"
                    + "out vec4 v_color;"
                    + "out vec2 v_texCoords;\n"
                    + "void main(){v_color=a_color;v_texCoords=a_texCoord0;gl_Position=u_projTrans*a_position;}\n";
        }

        return "attribute vec4 a_position;\n"
                + "attribute vec4 a_color;\n"
                + "attribute vec2 a_texCoord0;\n"
                + "uniform mat4 u_projTrans;\n"
                + "varying vec4 v_color;\n"
                + "varying vec2 v_texCoords;\n"
                + "void main(){v_color=a_color;v_texCoords=a_texCoord0;gl_Position=u_projTrans*a_position;}\n";
    }

    private String postFragmentShader() {
        boolean gl30 = Gdx.graphics.isGL30Available();
        boolean android = Gdx.app.getType() == Application.ApplicationType.Android;
        String header = gl30
                ? android
                    ? "#version 300 es\nprecision highp float;\n"
                    : "#version 150\n"
                : "#ifdef GL_ES\nprecision highp float;\n#endif\n";
        String ioDeclarations = gl30
                ? "in vec4 v_color;in vec2 v_texCoords;out vec4 fragColor;\n"
                : "varying vec4 v_color;varying vec2 v_texCoords;\n";
        String sourceColor = gl30 ? "texture" : "texture2D";
        String finalColor = gl30 ? "fragColor" : "gl_FragColor";
        // These are the tap weight sums used to normalize AO: desktop has 8 full taps plus 4 at
        // 0.55, giving 10.2; Android has 4 plus 4 at 0.55, giving 6.2.
        String aoTapCount = android ? "6.2" : "10.2";

        // Order matters: AO and bloom are applied to linear color, then exposure and ACES tone
        // mapping, then gamma 1/2.2, and only then saturation and contrast in display space.
        // Dither of up to about ±0.85/255 is added before the final clamp to break up 8-bit
        // banding.
        return header
                + ioDeclarations
                + "uniform sampler2D u_texture;"
                + "uniform sampler2D u_depthTexture;"
                + "uniform sampler2D u_bloomTexture;\n"
                + "uniform vec2 u_texelSize;"
                + "uniform vec2 u_nearFar;\n"
                + "uniform float u_depthAoEnabled;"
                + "uniform float u_aoStrength;\n"
                + "uniform float u_exposure;"
                + "uniform float u_contrast;"
                + "uniform float u_saturation;\n"
                + "uniform float u_bloomStrength;"
                + "uniform float u_fxaaStrength;\n"
                + "float linearDepth(float d){float z=d*2.0-1.0;"
                + "return(2.0*u_nearFar.x*u_nearFar.y)/(u_nearFar.y+u_nearFar.x-z*(u_nearFar.y-u_nearFar.x));}\n"
                + "float occ(vec2 o,float center){"
                + "float raw=" + sourceColor + "(u_depthTexture,v_texCoords+o).r;"
                + "if(raw>0.9999)return 0.0;"
                + "float sd=linearDepth(raw);"
                + "float delta=center-sd;"
                + "float closeOcc=smoothstep(0.025,0.34,delta);"
                + "float rangeReject=1.0-smoothstep(0.85,2.8,delta);"
                + "return closeOcc*rangeReject;"
                + "}\n"
                + "float luma(vec3 c){return dot(c,vec3(0.2126,0.7152,0.0722));}\n"
                + "vec3 scene(vec2 uv){return "
                + sourceColor
                + "(u_texture,clamp(uv,vec2(0.0),vec2(1.0))).rgb;}\n"
                + "vec3 fxaa(){vec3 c=scene(v_texCoords);"
                + "vec3 n=scene(v_texCoords+vec2(0.0,u_texelSize.y));"
                + "vec3 s=scene(v_texCoords-vec2(0.0,u_texelSize.y));"
                + "vec3 e=scene(v_texCoords+vec2(u_texelSize.x,0.0));"
                + "vec3 w=scene(v_texCoords-vec2(u_texelSize.x,0.0));"
                + "float lc=luma(c),ln=luma(n),ls=luma(s),le=luma(e),lw=luma(w);"
                + "float lo=min(lc,min(min(ln,ls),min(le,lw)));"
                + "float hi=max(lc,max(max(ln,ls),max(le,lw)));"
                + "float edge=hi-lo;"
                + "vec2 dir=vec2(lw-le,ls-ln);"
                + "float m=max(abs(dir.x),abs(dir.y));"
                + "dir=m>0.0001?dir/m*u_texelSize:vec2(0.0);"
                + "vec3 aa=(scene(v_texCoords+dir*0.55)+scene(v_texCoords-dir*0.55))*0.5;"
                + "float blend=smoothstep(0.035,0.18,edge)*0.58*u_fxaaStrength;"
                + "return mix(c,aa,blend);}\n"
                + "vec3 aces(vec3 x){return clamp((x*(2.51*x+0.03))/(x*(2.43*x+0.59)+0.14),0.0,1.0);}\n"
                + "float ign(vec2 p){return fract(52.9829189*fract(dot(p,vec2(0.06711056,0.00583715))));}\n"
                + "float outputDither(vec2 p){float a=ign(floor(p));float b=ign(floor(p)+vec2(17.0,59.0));return(a+b-1.0)*0.85;}\n"
                + "void main(){vec3 color=fxaa();"
                + "float ao=1.0;"
                + "if(u_depthAoEnabled>0.5){"
                + "float d=" + sourceColor + "(u_depthTexture,v_texCoords).r;"
                + "if(d<0.9999){float c=linearDepth(d);"
                + "float ds=clamp(18.0/max(c,1.0),0.65,1.65);"
                + "vec2 r=u_texelSize*3.0*ds;"
                + "vec2 q=r*2.45;"
                + "float a=0.0;"
                + "a+=occ(vec2(r.x,0.0),c);"
                + "a+=occ(vec2(-r.x,0.0),c);"
                + "a+=occ(vec2(0.0,r.y),c);"
                + "a+=occ(vec2(0.0,-r.y),c);"
                + (android
                    ? "a+=0.55*occ(q,c);a+=0.55*occ(-q,c);a+=0.55*occ(vec2(q.x,-q.y),c);a+=0.55*occ(vec2(-q.x,q.y),c);"
                    + "ao=max(0.80,1.0-a/" + aoTapCount + "*u_aoStrength*0.82);}}"
                    : "a+=occ(r,c);a+=occ(-r,c);a+=occ(vec2(r.x,-r.y),c);a+=occ(vec2(-r.x,r.y),c);"
                    + "a+=0.55*occ(vec2(q.x,0.0),c);a+=0.55*occ(vec2(-q.x,0.0),c);"
                    + "a+=0.55*occ(vec2(0.0,q.y),c);a+=0.55*occ(vec2(0.0,-q.y),c);"
                    + "ao=max(0.80,1.0-a/" + aoTapCount + "*u_aoStrength*0.82);}}")
                + "vec3 bloom=" + sourceColor + "(u_bloomTexture,v_texCoords).rgb;"
                + "color=color*ao+bloom*u_bloomStrength;"
                + "color=aces(color*u_exposure);"
                + "color=pow(color,vec3(1.0/2.2));"
                + "float gray=luma(color);"
                + "color=mix(vec3(gray),color,u_saturation);"
                + "color=(color-0.5)*u_contrast+0.5;"
                + "color+=vec3(outputDither(gl_FragCoord.xy)/255.0);"
                + finalColor + "=vec4(clamp(color,0.0,1.0),1.0)*v_color;}\n";
    }

}
