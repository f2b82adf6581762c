package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.render.PathTracedGILighting;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import com.fenlavia.zombiesurvivor.core.render.StaticGILighting;
import com.fenlavia.zombiesurvivor.core.render.StoryRenderProfile;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.util.Iterator;
import net.mgsx.gltf.scene3d.attributes.FogAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalShadowLight;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private enum GameMode { SURVIVAL, STORY }

    private enum EnemyState {
        SPAWNING,
        IDLE,
        TURNING,
        MOVING,
        ATTACKING,
        STAGGERED,
        BOSS_WINDUP,
        BOSS_RECOVER,
        VAMPIRE_VANISH,
        VAMPIRE_APPEAR
    }

    private static class Destructible {
        private final Vector2 position = new Vector2();
        private final Rectangle bounds = new Rectangle();
        private DestructibleType type;
        private float health;
        private float hitFlash;
        private boolean playerPlaced;
        private float rotation;
        private GameAudio.Surface impactSurface;
        private Scene scene;
    }

    private static class SentryTurret {
        private final Vector2 position = new Vector2();
        private TurretType type;
        private float health;
        private float cooldown;
        private int ammo;
        private int shotIndex;
        private float facingAngle;
        private Scene scene;
    }

    private static class Pickup {
        private PickupType type;
        private final Vector2 position = new Vector2();
        private float age;
        private float life;
        private boolean persistent;
        private float scale = 1f;
        private int salvageAmount;
        private WeaponType weaponReward;
        private CampaignBalance.GadgetId gadgetReward;
        private boolean rewardClaim;
        private boolean criticalSupply;
        private float recoveryHealth;
        private float ammoRecoveryRatio;
        private Scene scene;
    }


    private final Array<FreeTypeFontGenerator> fontGenerators = new Array<>();
    private final Texture[] chapterCardTextures = new Texture[StoryCatalog.CHAPTERS.length];

    private float postExposure = 1.00f;
    private float postContrast = 1.08f;
    private float postSaturation = 0.90f;
    private float postAoStrength = 0.34f;
    private float uiScale = 1f;
    private float uiWidth = 1380f;
    private final RenderFeaturePolicy.Options activeRenderFeatures = new RenderFeaturePolicy.Options();
    private RenderFeaturePolicy.Selection activeStaticGiSelection;
    private StaticGILighting staticGILighting;
    private PathTracedGILighting pathTracedGILighting;
    private AssetManager assetManager;
    private GameAudio audio;
    private final Color clearColor = new Color(0.02f, 0.02f, 0.05f, 1f);
    private final Color sceneTint = new Color(0.12f, 0.16f, 0.20f, 0.035f);
    private final Color profileAccent = new Color(HUD_ACCENT);

    private final Vector2 lightTarget = new Vector2();
    private final Vector2 lightOffset = new Vector2();
    private final BoundingBox sceneBounds = new BoundingBox();
    private final Vector3 sceneCenter = new Vector3();
    private final Vector3 sceneDimensions = new Vector3();

    private GameMode gameMode;
    private float survivalTime;
    private final Array<Rectangle> collisionRects;
    private final Player player;
    private final Array<Zombie> zombies;
    private final Array<Destructible> destructibles;
    private final Array<SentryTurret> sentryTurrets;

    private Texture pixel;
    private Texture vignette;

    private final CampaignRewardClaim storyRewardClaim;

    private final PlayerAnalytics analytics;

    private PerspectiveCamera camera;
    private OrthographicCamera hudCamera;
    private Environment environment;
    private DirectionalLight keyLight;
    private PointLight focusLight;
    private PointLight rimLight;
    private BitmapFont fontSmall;
    private BitmapFont fontMedium;
    private BitmapFont fontLarge;
    private HudIconAtlas hudIcons;
    private Model bloodDecalModel;

    /**
     * Picks the GLSL dialect at runtime. Without GL3 it uses the GLSL 1.x form with precision only
     * under GL_ES; with GL3 it uses "300 es" on Android and "150" elsewhere. The in/out, texture()
     * and fragColor choices below must follow the same flag or the shader will not compile.
     */
    private String bloomExtractFragmentShader() {
        boolean gl30Available = Gdx.graphics.isGL30Available();
        boolean androidDeviceShader = Gdx.app.getType() == Application.ApplicationType.Android;
        String version;
        if (!gl30Available) {
            version = "#ifdef GL_ES\nprecision highp float;\n#endif\n";
        } else if (androidDeviceShader) {
            version = "#version 300 es\nprecision highp float;\n";
        } else {
            version = "#version 150\n";
        }
        String varyings = gl30Available
                ? "in vec4 v_color;in vec2 v_texCoords;out vec4 fragColor;\n"
                : "varying vec4 v_color;varying vec2 v_texCoords;\n";
        String sample = gl30Available ? "texture" : "texture2D";
        String output = gl30Available ? "fragColor" : "gl_FragColor";
        return version + varyings
                + "uniform sampler2D u_texture;"
                + "uniform vec2 u_sourceTexel;\nvoid main(){"
                + "vec2 h=u_sourceTexel*1.5;"
                + "vec3 c=" + sample + "(u_texture,v_texCoords).rgb*0.40;"
                + "c+=(" + sample + "(u_texture,v_texCoords+vec2(h.x,h.y)).rgb+"
                + sample + "(u_texture,v_texCoords+vec2(-h.x,h.y)).rgb+"
                + sample + "(u_texture,v_texCoords+vec2(h.x,-h.y)).rgb+"
                + sample + "(u_texture,v_texCoords-h).rgb)*0.15;"
                + "float b=max(c.r,max(c.g,c.b));float w=smoothstep(0.62,1.02,b);"
                + output + "=vec4(c*w,1.0);}\n";
    }

    /**
     * Separable Gaussian blur done in one direction per pass. u_direction sets both the axis and
     * the texel step, so the caller runs it once horizontally and once vertically.
     */
    private String bloomBlurFragmentShader() {
        boolean gl30Available = Gdx.graphics.isGL30Available();
        boolean androidDeviceShader = Gdx.app.getType() == Application.ApplicationType.Android;
        String version;
        if (!gl30Available) {
            version = "#ifdef GL_ES\nprecision highp float;\n#endif\n";
        } else if (androidDeviceShader) {
            version = "#version 300 es\nprecision highp float;\n";
        } else {
            version = "#version 150\n";
        }
        String varyings = gl30Available
                ? "in vec4 v_color;in vec2 v_texCoords;out vec4 fragColor;\n"
                : "varying vec4 v_color;varying vec2 v_texCoords;\n";
        String sample = gl30Available ? "texture" : "texture2D";
        String output = gl30Available ? "fragColor" : "gl_FragColor";
        return version + varyings
                + "uniform sampler2D u_texture;uniform vec2 u_direction;\nvoid main(){"
                + "vec3 c=" + sample + "(u_texture,v_texCoords).rgb*0.227027;"
                + "c+=(" + sample + "(u_texture,v_texCoords+u_direction*1.384615).rgb+"
                + sample + "(u_texture,v_texCoords-u_direction*1.384615).rgb)*0.316216;"
                + "c+=(" + sample + "(u_texture,v_texCoords+u_direction*3.230769).rgb+"
                + sample + "(u_texture,v_texCoords-u_direction*3.230769).rgb)*0.070270;"
                + output + "=vec4(c,1.0);}\n";
    }

    private void disposePostProcessResources() {
        if (postShader != null) {
            postShader.dispose();
            postShader = null;
        }
        disposeBloomResources();
        if (sceneFrameBuffer != null) {
            sceneFrameBuffer.dispose();
            sceneFrameBuffer = null;
        }
        sceneDepthTexture = null;
    }

    /**
     * Sets every bloom field back to its empty state even if only some were allocated. Zero sizes
     * never match a real buffer size, and bloom stays off until it is created again.
     */
    private void disposeBloomResources() {
        if (bloomExtractShader != null) {
            bloomExtractShader.dispose();
            bloomExtractShader = null;
        }
        if (bloomBlurShader != null) {
            bloomBlurShader.dispose();
            bloomBlurShader = null;
        }
        if (bloomBufferA != null) {
            bloomBufferA.dispose();
            bloomBufferA = null;
        }
        if (bloomBufferB != null) {
            bloomBufferB.dispose();
            bloomBufferB = null;
        }
        bloomEnabled = false;
        bloomBufferWidth = 0;
        bloomBufferHeight = 0;
    }

    @Override
    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        updateUiMetrics();
        sceneManager.setCamera(camera);
        updateUiLayout();
        createPostProcessResources();
    }

    private void updateUiMetrics() {
        // The HUD uses a virtual height of 628 units, and its width follows the aspect ratio. A
        // 1920x1080 window gives a scale of about 1.72 and a width of about 1116. The 0.01 floor
        // keeps the division finite when the height is 0.
        uiScale = Math.max(0.01f, Gdx.graphics.getHeight() / 628f);
        uiWidth = Gdx.graphics.getWidth() / uiScale;
        hudCamera.setToOrtho(false, uiWidth, 628f);
    }

    @Override
    public void pause() {
        // Controls are cleared on pause, and resume does not restore them. Input held when the app
        // lost focus must be pressed again.
        resetControls();
        analytics.pause();
        if (audio != null) audio.pause();
    }

    @Override
    public void resume() {
        analytics.resume();
        if (audio != null) audio.resume();
    }

    @Override
    public void dispose() {
        analytics.dispose();
        clearCampaignArrivalState();
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        if (batch != null) batch.dispose();
        if (fontSmall != null) fontSmall.dispose();
        if (fontMedium != null) fontMedium.dispose();
        if (fontLarge != null) fontLarge.dispose();
        for (FreeTypeFontGenerator generator : fontGenerators) generator.dispose();
        fontGenerators.clear();
        if (pixel != null) pixel.dispose();
        if (vignette != null) vignette.dispose();
        for (Texture chapterCardTexture : chapterCardTextures) {
            if (chapterCardTexture != null) chapterCardTexture.dispose();
        }
        if (hudIcons != null) hudIcons.dispose();
        if (bloodDecalModel != null) bloodDecalModel.dispose();
        disposePostProcessResources();
        if (staticGILighting != null) staticGILighting.dispose();
        if (pathTracedGILighting != null) pathTracedGILighting.dispose();
        if (audio != null) audio.dispose();
        if (sceneManager != null) sceneManager.dispose();
        if (assetManager != null) assetManager.dispose();
    }

    private void configureSurvivalEnvironment() {
        // Survival never uses the chapter GI data, so both GI systems are switched off before the
        // fixed survival look is applied.
        if (staticGILighting != null) {
            staticGILighting.disable();
        }
        if (pathTracedGILighting != null) {
            pathTracedGILighting.disable();
        }
        configurePostProcess(1.02f, 1.10f, 0.92f, 0.34f);
        configureEnvironment(
                Color.valueOf("202930"),
                Color.valueOf("91a7bd"),
                Color.valueOf("090d12"),
                Color.valueOf("d6aa42"),
                20f,
                50f);
    }

    private void configureStoryEnvironment(StoryCatalog.Chapter chapter) {
        // Requires activeStaticGiSelection to be set whenever either GI system exists, because
        // both read its per-chapter asset flags.
        if (staticGILighting != null) {
            staticGILighting.enableChapter(chapter.number, activeStaticGiSelection.legacyAssetEnabled);
        }
        if (pathTracedGILighting != null) {
            pathTracedGILighting.enableChapter(chapter.number, activeStaticGiSelection.pathAssetEnabled);
        }
        StoryRenderProfile profile = StoryRenderProfile.forChapter(chapter.number);
        configurePostProcess(profile.exposure, profile.contrast, profile.saturation, profile.aoStrength);
        configureEnvironment(
                profile.ambientColor(),
                profile.keyColor(),
                profile.clearColor(),
                Color.valueOf(chapter.bossAccentHex),
                profile.fogNear,
                profile.fogFar);
    }

    private void configurePostProcess(float exposure, float contrast, float saturation, float aoStrength) {
        postExposure = exposure;
        postContrast = contrast;
        postSaturation = saturation;
        // Without enhanced AO the strength drops to 45 percent. For example, the survival value of
        // 0.34 becomes 0.153.
        postAoStrength = aoStrength * (activeRenderFeatures.enhancedAo ? 1f : 0.45f);
    }

    private void configureEnvironment(Color ambient, Color key, Color fog, Color accent,
                                       float fogNear, float fogFar) {
        // Before the environment exists this returns without updating anything. The clear color,
        // accent and tint keep their previous values.
        if (environment == null) {
            return;
        }
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, ambient.r, ambient.g, ambient.b, 1f));
        // The fog attribute is 1.8 times brighter than the raw fog color. The clear color below
        // uses the raw value, so the distant fog is lighter than the background.
        environment.set(new ColorAttribute(ColorAttribute.Fog, fog.r * 1.8f, fog.g * 1.8f, fog.b * 1.8f, 1f));
        environment.set(FogAttribute.createFog(fogNear, fogFar, 1f));
        Vector3 direction = StoryRenderProfile.keyDirection();
        keyLight.set(key.r, key.g, key.b, direction.x, direction.y, direction.z);
        clearColor.set(fog);
        profileAccent.set(accent);
        // The tint follows the chapter accent but keeps a fixed low alpha of 0.026.
        sceneTint.set(accent.r, accent.g, accent.b, 0.026f);
        updateDynamicLighting();
    }

    private void updateShadowCoverage() {
        if (!(keyLight instanceof DirectionalShadowLight) || sceneBounds == null) return;
        DirectionalShadowLight shadowLight = (DirectionalShadowLight) keyLight;

        Vector3 lightDir = new Vector3(shadowLight.direction).nor();
        Vector3 axisX = new Vector3(lightDir).crs(Vector3.Y);
        // If the light points straight up or down, its cross product with Y is near zero. X is
        // then used as the fallback axis so the basis stays valid.
        if (axisX.len2() < 0.0001f) {
            axisX.set(Vector3.X);
        }
        axisX.nor();
        Vector3 axisY = new Vector3(axisX).crs(lightDir).nor();

        // The half-extent of the box along each light axis is the sum of |axis component| times
        // half the size. Doubling this and adding margin gives the full span the shadow map must
        // cover.
        float halfX = sceneDimensions.x * 0.5f;
        float halfY = sceneDimensions.y * 0.5f;
        float halfZ = sceneDimensions.z * 0.5f;
        // The shadow viewport is sized from the scene bounds projected onto the light's axes,
        // so it covers the whole scene regardless of camera position.
        float viewportX = (Math.abs(axisX.x) * halfX + Math.abs(axisX.y) * halfY + Math.abs(axisX.z) * halfZ) * 2f + 3.0f;
        float viewportY = (Math.abs(axisY.x) * halfX + Math.abs(axisY.y) * halfY + Math.abs(axisY.z) * halfZ) * 2f + 3.0f;
        // Depth gets a larger margin than the width and height, so geometry at the box edges is
        // not clipped by the near or far plane.
        float depth = (Math.abs(lightDir.x) * halfX + Math.abs(lightDir.y) * halfY + Math.abs(lightDir.z) * halfZ) * 2f + 6.0f;
        shadowLight.setViewport(viewportX, viewportY, 0.1f, depth);
        // The shadow center is kept at least 1.5 units high, even for flat scenes.
        shadowLight.setCenter(sceneCenter.x, Math.max(1.5f, sceneCenter.y), sceneCenter.z);

        logInfo("Shadow coverage: map=1536, viewport="
                + fmt2(viewportX) + "x" + fmt2(viewportY)
                + ", depth=" + fmt2(depth));
    }

    private void updateDynamicLighting() {
        // Game positions are 2D (x, y) and map to world (x, -z), which is why every light position
        // below negates y.
        if (focusLight == null) return;

        lightTarget.set(player.position);
        Zombie boss = null;
        // Only the first story boss in the list affects the lights.
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss) {
                boss = zombie;
                break;
            }
        }
        float range = 9.0f;
        if (boss != null) {
            // The focus light moves toward the boss by at most 3.2 units. Range grows 1.2 per boss
            // stage, so stage 2 gives 13.4.
            lightOffset.set(boss.position).sub(player.position).limit(3.2f);
            lightTarget.add(lightOffset);
            range = 11.0f + boss.bossStage * 1.2f;
            if (boss.state == EnemyState.BOSS_WINDUP) {
                // During a boss windup the range pulses between +0 and +4 at 18 rad/s, about 2.9
                // times per second.
                range += 4.0f * (0.5f + 0.5f * MathUtils.sin(survivalTime * 18f));
            }
        }

        focusLight.set(profileAccent.r, profileAccent.g, profileAccent.b,
                lightTarget.x, 2.2f, -lightTarget.y, range);
        if (rimLight != null) {
            // Rim light priority: the boss, then a pending reward pickup, then the current story
            // objective, then a fixed offset of (-3, +2) from the player.
            if (boss != null) {
                lightTarget.set(boss.position);
            } else if (gameMode == GameMode.STORY && storyRewardClaim.isPending()) {
                Pickup rewardPickup = nearestStoryRewardPickup();
                if (rewardPickup != null) {
                    lightTarget.set(rewardPickup.position);
                } else {
                    lightTarget.set(player.position).add(-3.0f, 2.0f);
                }
            } else if (gameMode == GameMode.STORY && currentStoryObjective() != null) {
                StoryCatalog.Objective objective = currentStoryObjective();
                lightTarget.set(objective.worldX, objective.worldY);
            } else {
                lightTarget.set(player.position).add(-3.0f, 2.0f);
            }
            rimLight.set(0.42f, 0.50f, 0.62f, lightTarget.x, 3.8f, -lightTarget.y, 5.5f);
        }
    }


    /**
     * Pushes the circle out of each obstacle in turn. A later push can move it back into an
     * earlier obstacle, so if any overlap remains it is reset to the fallback position. The return
     * value reports that a push happened, even when the position was reset.
     */
    private boolean resolveCollisions(Vector2 position, float radius, Vector2 fallbackPosition) {
        boolean movedInsideWall = false;
        for (Rectangle rect : collisionRects) {
            movedInsideWall |= pushOutOfRectangle(rect, position, radius);
        }
        for (Destructible destructible : destructibles) {
            movedInsideWall |= pushOutOfRectangle(destructible.bounds, position, radius);
        }
        for (SentryTurret turret : sentryTurrets) {
            // For the push, a turret counts as a 0.8 square. collidesWithWorld treats it as a
            // circle of radius plus 0.42.
            Rectangle bounds = new Rectangle(turret.position.x - 0.4f, turret.position.y - 0.4f, 0.8f, 0.8f);
            movedInsideWall |= pushOutOfRectangle(bounds, position, radius);
        }

        if (movedInsideWall && fallbackPosition != null && collidesWithWorld(position, radius)) {
            position.set(fallbackPosition);
        }
        return movedInsideWall;
    }

    private boolean collidesWithWorld(Vector2 position, float radius) {
        if (collidesWithStaticWorld(position, radius)) {
            return true;
        }
        for (Destructible destructible : destructibles) {
            if (overlapsCircle(destructible.bounds, position, radius)) {
                return true;
            }
        }
        for (SentryTurret turret : sentryTurrets) {
            float distance = turret.position.dst2(position);
            float limit = radius + 0.42f;
            if (distance < limit * limit) {
                return true;
            }
        }
        return false;
    }

    private boolean collidesWithStaticWorld(Vector2 position, float radius) {
        for (Rectangle rect : collisionRects) {
            if (overlapsCircle(rect, position, radius)) {
                return true;
            }
        }
        return false;
    }

    private static boolean pushOutOfRectangle(Rectangle rect, Vector2 position, float radius) {
        if (!overlapsCircle(rect, position, radius)) {
            return false;
        }

        // Push the circle out along the axis with the smallest penetration.
        float left = position.x + radius - rect.x;
        // Each value is how far the circle must move to clear that side. Example: for a rect at
        // x=0 with width 2 and a circle at x=0.3 with radius 0.5, left is 0.8 and right is 2.2, so
        // the circle is placed at x=-0.5.
        float right = (rect.x + rect.width) - (position.x - radius);
        float bottom = position.y + radius - rect.y;
        float top = (rect.y + rect.height) - (position.y - radius);
        float min = Math.min(Math.min(left, right), Math.min(bottom, top));
        // Ties are broken in the order left, right, bottom, top, because the comparisons use exact
        // equality in that order.
        if (min == left) {
            position.x = rect.x - radius;
        } else if (min == right) {
            position.x = rect.x + rect.width + radius;
        } else if (min == bottom) {
            position.y = rect.y - radius;
        } else {
            position.y = rect.y + rect.height + radius;
        }
        return true;
    }

    private SpriteBatch batch;
    private ShaderProgram postShader;
    private ShaderProgram bloomExtractShader;
    private ShaderProgram bloomBlurShader;
    private SceneManager sceneManager;
    private FrameBuffer sceneFrameBuffer;
    private FrameBuffer bloomBufferA;
    private FrameBuffer bloomBufferB;
    private Texture sceneDepthTexture;
    private boolean bloomEnabled;
    private int bloomBufferWidth;
    private int bloomBufferHeight;
}
