package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.render.Gl3PBRDepthShaderProvider;
import com.fenlavia.zombiesurvivor.core.render.PathTracedGILighting;
import com.fenlavia.zombiesurvivor.core.render.PathTracedGIPBRShaderProvider;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import com.fenlavia.zombiesurvivor.core.render.SceneDitherShader;
import com.fenlavia.zombiesurvivor.core.render.SoftShadowShader;
import com.fenlavia.zombiesurvivor.core.render.StaticGILighting;
import com.fenlavia.zombiesurvivor.core.render.StaticGIPBRShaderProvider;

import net.mgsx.gltf.loaders.glb.GLBAssetLoader;
import net.mgsx.gltf.loaders.gltf.GLTFAssetLoader;
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalShadowLight;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.shaders.PBRDepthShaderProvider;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

public class ZombieSiegeGame extends ApplicationAdapter {
    private final Player player;
    private final GameBuildProfile buildProfile;
    private final RenderFeaturePolicy.Options activeRenderFeatures = new RenderFeaturePolicy.Options();
    private RenderFeaturePolicy.Selection activeStaticGiSelection;
    private PathTracedGILighting pathTracedGILighting;
    private boolean renderShadowsEnabled;
    private StaticGILighting staticGILighting;
    private PerspectiveCamera camera;
    private OrthographicCamera hudCamera;
    private AssetManager assetManager;
    private SceneManager sceneManager;
    private Scene mainScene;
    private SceneAsset sceneAsset;
    private Environment environment;
    private DirectionalLight keyLight;
    private PointLight focusLight;
    private PointLight rimLight;
    private final BoundingBox sceneBounds = new BoundingBox();
    private final BoundingBox playerBodyBounds = new BoundingBox();
    private final Vector3 sceneCenter = new Vector3();
    private final Vector3 sceneDimensions = new Vector3();
    private final Vector3 playerBodyCenter = new Vector3();
    private final Vector3 playerBodyDimensions = new Vector3();
    private SceneAsset playerBodyAsset;
    private SceneAsset zombieAsset;
    private SceneAsset bossAsset;
    private SceneAsset runnerAsset;
    private SceneAsset mummyAsset;
    private SceneAsset vampireAsset;
    private SceneAsset devilAsset;
    private SceneAsset pistolAsset;
    private SceneAsset smgAsset;
    private SceneAsset shotgunAsset;
    private SceneAsset minigunAsset;
    private SceneAsset rocketLauncherAsset;
    private SceneAsset rifleAsset;
    private SceneAsset laserCannonAsset;
    private SceneAsset slugAsset;
    private SceneAsset plasmaAsset;
    private SceneAsset rocketProjectileAsset;
    private SceneAsset grenadeAsset;
    private SceneAsset sentryTurretAsset;
    private SceneAsset mortarTurretAsset;
    private SceneAsset rocketTurretAsset;
    private SceneAsset explosiveBarrelAsset;
    private SceneAsset maintenanceDoorLeafAsset;
    private SceneAsset brickBarricadeAsset;
    private SceneAsset healthPickupAsset;
    private SceneAsset ammoPickupAsset;
    private GameAudio audio;

    /**
     * Builds the whole 3D scene in one blocking pass. activeStaticGiSelection and player must
     * already be set, because both are dereferenced here without null checks.
     */
    private void setup3DScene() {
        boolean mobileBuild = Gdx.app.getType() == Application.ApplicationType.Android;
        camera = new PerspectiveCamera(42f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0f, 17.5f, 11.8f);
        camera.lookAt(0f, 0f, -2.8f);
        camera.up.set(Vector3.Y);
        camera.near = 0.1f;
        camera.far = 140f;
        camera.update();

        hudCamera = new OrthographicCamera();
        // hudCamera has to exist before this call, since updateUiMetrics runs right after it is
        // constructed.
        updateUiMetrics();

        assetManager = new AssetManager();
        assetManager.setLoader(SceneAsset.class, ".gltf", new GLTFAssetLoader());
        assetManager.setLoader(SceneAsset.class, ".glb", new GLBAssetLoader());
        assetManager.load("models/farmhouse-scene-v2.glb", SceneAsset.class);
        assetManager.load("models/character-freecad.glb", SceneAsset.class);
        assetManager.load("models/characters/zombie-shambler-v2.glb", SceneAsset.class);
        assetManager.load("models/characters/boss-overseer-v2.glb", SceneAsset.class);
        assetManager.load("models/characters/zombie-runner-v2.glb", SceneAsset.class);
        assetManager.load("models/characters/zombie-mummy-v2.glb", SceneAsset.class);
        assetManager.load("models/characters/vampire-stalker-v2.glb", SceneAsset.class);
        assetManager.load("models/characters/devil-brute-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/pistol-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/smg-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/shotgun-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/minigun-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/rocket-launcher-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/rifle-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/laser-cannon-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/bullet-slug-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/bullet-plasma-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/rocket-projectile-v2.glb", SceneAsset.class);
        assetManager.load("models/weapons/grenade-v2.glb", SceneAsset.class);
        assetManager.load("models/props/sentry-turret-v2.glb", SceneAsset.class);
        assetManager.load("models/props/mortar-turret-v2.glb", SceneAsset.class);
        assetManager.load("models/props/rocket-turret-v2.glb", SceneAsset.class);
        assetManager.load("models/props/explosive-barrel-v2.glb", SceneAsset.class);
        assetManager.load("models/props/maintenance-door-leaf-v2.glb", SceneAsset.class);
        assetManager.load("models/props/brick-barricade-v2.glb", SceneAsset.class);
        assetManager.load("models/props/health-pickup-v2.glb", SceneAsset.class);
        assetManager.load("models/props/ammo-pickup-v2.glb", SceneAsset.class);
        // finishLoading blocks until every queued model is loaded. The get calls below depend on
        // that, because AssetManager.get throws for an asset that has not finished loading.
        assetManager.finishLoading();

        sceneAsset = assetManager.get("models/farmhouse-scene-v2.glb", SceneAsset.class);
        playerBodyAsset = assetManager.get("models/character-freecad.glb", SceneAsset.class);
        zombieAsset = assetManager.get("models/characters/zombie-shambler-v2.glb", SceneAsset.class);
        bossAsset = assetManager.get("models/characters/boss-overseer-v2.glb", SceneAsset.class);
        runnerAsset = assetManager.get("models/characters/zombie-runner-v2.glb", SceneAsset.class);
        mummyAsset = assetManager.get("models/characters/zombie-mummy-v2.glb", SceneAsset.class);
        vampireAsset = assetManager.get("models/characters/vampire-stalker-v2.glb", SceneAsset.class);
        devilAsset = assetManager.get("models/characters/devil-brute-v2.glb", SceneAsset.class);
        pistolAsset = assetManager.get("models/weapons/pistol-v2.glb", SceneAsset.class);
        smgAsset = assetManager.get("models/weapons/smg-v2.glb", SceneAsset.class);
        shotgunAsset = assetManager.get("models/weapons/shotgun-v2.glb", SceneAsset.class);
        minigunAsset = assetManager.get("models/weapons/minigun-v2.glb", SceneAsset.class);
        rocketLauncherAsset = assetManager.get("models/weapons/rocket-launcher-v2.glb", SceneAsset.class);
        rifleAsset = assetManager.get("models/weapons/rifle-v2.glb", SceneAsset.class);
        laserCannonAsset = assetManager.get("models/weapons/laser-cannon-v2.glb", SceneAsset.class);
        slugAsset = assetManager.get("models/weapons/bullet-slug-v2.glb", SceneAsset.class);
        plasmaAsset = assetManager.get("models/weapons/bullet-plasma-v2.glb", SceneAsset.class);
        rocketProjectileAsset = assetManager.get("models/weapons/rocket-projectile-v2.glb", SceneAsset.class);
        grenadeAsset = assetManager.get("models/weapons/grenade-v2.glb", SceneAsset.class);
        sentryTurretAsset = assetManager.get("models/props/sentry-turret-v2.glb", SceneAsset.class);
        mortarTurretAsset = assetManager.get("models/props/mortar-turret-v2.glb", SceneAsset.class);
        rocketTurretAsset = assetManager.get("models/props/rocket-turret-v2.glb", SceneAsset.class);
        explosiveBarrelAsset = assetManager.get("models/props/explosive-barrel-v2.glb", SceneAsset.class);
        maintenanceDoorLeafAsset = assetManager.get("models/props/maintenance-door-leaf-v2.glb", SceneAsset.class);
        brickBarricadeAsset = assetManager.get("models/props/brick-barricade-v2.glb", SceneAsset.class);
        healthPickupAsset = assetManager.get("models/props/health-pickup-v2.glb", SceneAsset.class);
        ammoPickupAsset = assetManager.get("models/props/ammo-pickup-v2.glb", SceneAsset.class);
        // These are static fields on the enum constants, so the assignment is global and must
        // happen before any weapon or bullet scene is built from them.
        WeaponType.PISTOL.asset = pistolAsset;
        WeaponType.SMG.asset = smgAsset;
        WeaponType.SHOTGUN.asset = shotgunAsset;
        WeaponType.MINIGUN.asset = minigunAsset;
        WeaponType.ROCKET.asset = rocketLauncherAsset;
        WeaponType.RIFLE.asset = rifleAsset;
        WeaponType.LASER.asset = laserCannonAsset;
        BulletType.SLUG.asset = slugAsset;
        BulletType.PLASMA.asset = plasmaAsset;
        BulletType.ROCKET.asset = rocketProjectileAsset;

        mainScene = new Scene(sceneAsset.scene);
        // The count is read before clear() so that the later log can report how many embedded
        // lights were dropped.
        int removedLightCount = mainScene.lights.size;
        // Only the lights added to the environment below remain. This keeps the light count within
        // numPointLights and numDirectionalLights.
        mainScene.lights.clear();
        player.bodyScene = new Scene(playerBodyAsset.scene);
        player.weaponScene = new Scene(pistolAsset.scene);
        // Each lookup searches the whole node hierarchy and may return null. The weapon rig log
        // further down reports which of these nodes were found.
        player.leftUpperArm = player.bodyScene.modelInstance.getNode("LeftUpperArm", true);
        player.leftForeArm = player.bodyScene.modelInstance.getNode("LeftForeArm", true);
        player.leftHand = player.bodyScene.modelInstance.getNode("LeftHand", true);
        player.rightUpperArm = player.bodyScene.modelInstance.getNode("RightUpperArm", true);
        player.rightForeArm = player.bodyScene.modelInstance.getNode("RightForeArm", true);
        player.rightHand = player.bodyScene.modelInstance.getNode("RightHand", true);
        player.bodyAnimation = new AnimationController(player.bodyScene.modelInstance);
        player.walkAnimationId = findPlayerAnimationId("Walk_Loop_Blocky_TwoStep_RotationOnly", "walk");
        player.runAnimationId = findPlayerAnimationId("Run_Loop_Blocky_TwoStep_RotationOnly", "run");
        // walkAnimationId is null only when the body model has no animations at all. In that case
        // the controller is left without an animation.
        if (player.walkAnimationId != null) {
            // A loop count of -1 repeats forever. update(0f) applies the first frame, so the
            // paused body holds the walk cycle's starting pose.
            player.bodyAnimation.setAnimation(player.walkAnimationId, -1);
            player.bodyAnimation.update(0f);
            player.bodyAnimation.paused = true;
        }

        PBRShaderConfig shaderConfig = PBRShaderProvider.createDefaultConfig();
        // With this off, the PBR shader performs no gamma correction of its own.
        shaderConfig.manualGammaCorrection = false;
        // Soft shadows are applied first and dithering wraps that result. The chosen GI injection
        // then wraps both.
        String softShadowFragmentShader = SceneDitherShader.apply(
                SoftShadowShader.apply(shaderConfig.fragmentShader));
        // This choice must match the shader provider built below, and both read the same
        // pathShaderEnabled flag.
        shaderConfig.fragmentShader = activeStaticGiSelection.pathShaderEnabled
                ? PathTracedGIPBRShaderProvider.injectFragmentShader(softShadowFragmentShader)
                : StaticGIPBRShaderProvider.injectFragmentShader(softShadowFragmentShader);
        // Mobile is left out even when GL3 is available, because GLES needs "#version 300 es"
        // rather than 150.
        if (!mobileBuild && Gdx.graphics.isGL30Available()) {
            // Desktop GL3 uses the GLSL 150 shader path.
            shaderConfig.glslVersion = "#version 150\n#define GLSL3\n";
        }
        // This must cover the point lights added to the environment below: one on mobile (focus),
        // two on desktop (focus and rim). Adding a light means raising this count.
        shaderConfig.numPointLights = mobileBuild ? 1 : 2;
        shaderConfig.numDirectionalLights = 1;
        // The colour shader and the depth shader are both set to 32 bones, and the two values are
        // kept equal.
        shaderConfig.numBones = 32;
        DepthShader.Config depthShaderConfig = PBRShaderProvider.createDefaultDepthConfig();
        depthShaderConfig.numBones = 32;
        // The depth shaders are rewritten to GLSL3 syntax whenever GL3 exists, mobile included.
        // Gl3PBRDepthShaderProvider prepends a version header under which attribute, varying and
        // gl_FragColor are not accepted.
        if (Gdx.graphics.isGL30Available()) {
            depthShaderConfig.vertexShader = gl3DepthVertexShader();
            depthShaderConfig.fragmentShader = gl3DepthFragmentShader();
        }

        sceneManager = new SceneManager(
                activeStaticGiSelection.pathShaderEnabled
                        ? new PathTracedGIPBRShaderProvider(shaderConfig)
                        : new StaticGIPBRShaderProvider(shaderConfig),
                Gdx.graphics.isGL30Available()
                        ? new Gl3PBRDepthShaderProvider(depthShaderConfig, mobileBuild ? "#version 300 es\n" : "#version 150\n")
                        : new PBRDepthShaderProvider(depthShaderConfig));
        sceneManager.setCamera(camera);

        environment = new Environment();
        staticGILighting = new StaticGILighting(environment);
        pathTracedGILighting = new PathTracedGILighting(environment);
        String rendererName = Gdx.gl.glGetString(GL20.GL_RENDERER);
        // A null renderer string counts as hardware. On SwiftShader or the Android emulator,
        // shadows are turned off even when the shadow option is enabled.
        boolean softwareEmulator = rendererName != null
                && (rendererName.contains("SwiftShader") || rendererName.contains("Android Emulator"));
        renderShadowsEnabled = activeRenderFeatures.shadows && !softwareEmulator;
        // The shadow map is 1536x1536 texels covering a 48x48 world-unit area, with depth from 0.1
        // to 72.
        keyLight = renderShadowsEnabled
                ? new DirectionalShadowLight(1536, 1536, 48f, 48f, 0.1f, 72f)
                : new DirectionalLight();
        focusLight = new PointLight();
        environment.add(keyLight);
        environment.add(focusLight);
        if (!mobileBuild) {
            rimLight = new PointLight();
            environment.add(rimLight);
        }
        // The shadow bias is 1/256, about 0.0039.
        environment.set(new PBRFloatAttribute(PBRFloatAttribute.ShadowBias, 1f / 256f));
        configureSurvivalEnvironment();
        sceneManager.environment = environment;
        sceneManager.addScene(mainScene);
        sceneManager.addScene(player.bodyScene);
        sceneManager.addScene(player.weaponScene);

        // Bounds are measured after the scenes are created. updateShadowCoverage reads sceneCenter
        // and sceneDimensions, so it has to follow these two lines.
        mainScene.modelInstance.calculateBoundingBox(sceneBounds);
        player.bodyScene.modelInstance.calculateBoundingBox(playerBodyBounds);
        sceneBounds.getCenter(sceneCenter);
        sceneBounds.getDimensions(sceneDimensions);
        updateShadowCoverage();
        playerBodyBounds.getCenter(playerBodyCenter);
        playerBodyBounds.getDimensions(playerBodyDimensions);
        logInfo("GLTF loaded: scenes=" + sceneAsset.scenes.size
                + ", animations=" + sceneAsset.animations.size
                + ", textures=" + sceneAsset.textures.size
                + ", meshes=" + sceneAsset.meshes.size);
        logInfo("Player GLTF loaded: scenes=" + playerBodyAsset.scenes.size
                + ", animations=" + playerBodyAsset.animations.size
                + ", animationIds=" + playerAnimationIds()
                + ", meshes=" + playerBodyAsset.meshes.size
                + ", size=" + fmt2(playerBodyDimensions.x) + "," + fmt2(playerBodyDimensions.y) + "," + fmt2(playerBodyDimensions.z)
                + ", center=" + fmt2(playerBodyCenter.x) + "," + fmt2(playerBodyCenter.y) + "," + fmt2(playerBodyCenter.z));
        logInfo("Player weapon rig: twoHanded=" + (player.leftHand != null && player.rightHand != null)
                + ", arms=" + (player.leftUpperArm != null && player.leftForeArm != null && player.rightUpperArm != null && player.rightForeArm != null)
                + ", leftHand=" + (player.leftHand != null)
                + ", rightHand=" + (player.rightHand != null));
        logInfo("Enemy animations: shambler=" + zombieAsset.animations.size
                + ", runner=" + runnerAsset.animations.size
                + ", mummy=" + mummyAsset.animations.size
                + ", vampire=" + vampireAsset.animations.size
                + ", devil=" + devilAsset.animations.size
                + ", boss=" + bossAsset.animations.size);
        logInfo("Disabled embedded GLTF lights for runtime balance: removed=" + removedLightCount);
        // Post-process resources are created last, once the camera, scene manager and environment
        // all exist.
        createPostProcessResources();
    }

    /**
     * Converts the vertex stage to GLSL3 syntax: inputs become "in" and outputs become "out".
     */
    private String gl3DepthVertexShader() {
        return PBRDepthShaderProvider.getDefaultVertexShader()
                .replace("attribute ", "in ")
                .replace("varying ", "out ");
    }

    /**
     * Each replace depends on the exact default source text. A pattern that does not match is
     * silently left unchanged, for example when main is written differently than "void main() {".
     * "varying" is matched together with its MED or HIGH precision macro, and an output fragColor
     * is declared just before main.
     */
    private String gl3DepthFragmentShader() {
        return PBRDepthShaderProvider.getDefaultFragmentShader()
                .replace("varying MED ", "in MED ")
                .replace("varying HIGH ", "in HIGH ")
                .replace("texture2D(", "texture(")
                .replace("void main() {", "out vec4 fragColor;\nvoid main() {")
                .replace("gl_FragColor", "fragColor");
    }

    /**
     * Returns the exact id when it is present. Only "walk" falls back to the first animation in
     * the model. "run", or "walk" on a model with no animations, logs the miss and returns null,
     * so callers must handle null.
     */
    private String findPlayerAnimationId(String requestedId, String label) {
        for (Animation animation : player.bodyScene.modelInstance.animations) {
            if (requestedId.equals(animation.id)) {
                return animation.id;
            }
        }
        if ("walk".equals(label) && player.bodyScene.modelInstance.animations.size > 0) {
            String fallbackId = player.bodyScene.modelInstance.animations.first().id;
            logInfo("Player walk animation fallback: requested=" + requestedId + ", using=" + fallbackId);
            return fallbackId;
        }
        logInfo("Player " + label + " animation missing: " + requestedId);
        return null;
    }

    /**
     * Produces a string such as "[Walk,Run]". It returns "[]" when the body scene has not been
     * created yet.
     */
    private String playerAnimationIds() {
        if (player.bodyScene == null || player.bodyScene.modelInstance == null) {
            return "[]";
        }
        StringBuilder ids = new StringBuilder("[");
        for (int index = 0; index < player.bodyScene.modelInstance.animations.size; index++) {
            if (index > 0) {
                ids.append(",");
            }
            ids.append(player.bodyScene.modelInstance.animations.get(index).id);
        }
        return ids.append("]").toString();
    }

    /**
     * The SFX backend may be null and is handed to GameAudio as it is. resume() is only called
     * when a backend exists.
     */
    private void setupAudio() {
        audio = new GameAudio(
                Gdx.app.getPreferences("zombie-audio"),
                buildProfile.gameSfxBackend
        );
        if (buildProfile.gameSfxBackend != null) {
            buildProfile.gameSfxBackend.resume();
        }
        // Playback starts on the menu cue.
        audio.setMusicCue(GameAudio.MusicCue.MENU);
    }
}
